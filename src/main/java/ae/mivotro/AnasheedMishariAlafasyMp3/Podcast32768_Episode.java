/*
 * Runs the screen for one podcast episode. It shows the selected track of a shared playlist and
 * plays, pauses, seeks and rewinds it through AudioService. It downloads, cancels or deletes the
 * track's cached copy through AudioCacheService. onStart binds both services and registers three
 * local broadcast receivers, and onStop saves the cache, unbinds and unregisters them, so each
 * service field may be null between those calls and every use is guarded. Broadcasts are matched
 * against the shown track's URI from getCurrentFileUri before they touch the status line, seek
 * bar, download bar or option menu. loadTrack is the path that switches the shown track and
 * refills every view from playlist, cache and service state.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast32768_Episode extends AndromoActivity {

	/**
	 * Handles cache-service broadcasts. Every branch except LOADED compares the broadcast URI with
	 * the shown track, so events for other episodes are ignored. A LOADED event counts only for
	 * the two cache file names that onStart and the cache connection switch to and merge.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
				if ((cacheFileName != null) && (cacheFileName.equals("audio_cache.dat") || cacheFileName
						.equals("Podcast32768_cache.dat"))) {
					refreshMenuVisibility();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri()))) {
					refreshMenuVisibility();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri()))) {
					hideDownloadProgress();
					refreshMenuVisibility();

					setStatusText(CacheItem.CacheState.DOWNLOADED);

					if ((audioCacheService != null) && (playlist != null)) {
						int pos = -1;
						// isCurrentTrackActive is true only with a non-null audioService on the
						// shown track, so getCurrentPosition is never reached without a service.
						if (isCurrentTrackActive()) {
							pos = audioService.getCurrentPosition();
						}

						// A position of -1 means no audio service is on the shown track, so only
						// the status is stored and any saved position is kept.
						if (pos != -1) {
							audioCacheService.setItemIndexAndStatus(fileName, pos, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setItemStatus(fileName, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri()))) {
					setStatusMessage(context.getString(R.string.status_deleted));

					// The deleted message stays for 4500 ms and is then replaced by the live
					// status: PLAYING or PAUSED from the service, otherwise the cache status of
					// whatever track is shown by then.
					if (handler != null) {
						handler.postDelayed(
								new Runnable() {
									@Override
									public void run() {
										if (audioService != null) {
											if (audioService.isPlaying()) {
												setStatusText(CacheItem.CacheState.PLAYING);
											} else if (audioService.isPaused()) {
												setStatusText(CacheItem.CacheState.PAUSED);
											} else if (audioCacheService != null) {
												setStatusText(audioCacheService.getItemStatus(getCurrentFileUri()));
											}
										} else if (audioCacheService != null) {
											setStatusText(audioCacheService.getItemStatus(getCurrentFileUri()));
										}

										refreshMenuVisibility();
									}
								},
								4500);
					}

					Toast.makeText(Podcast32768_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri()))) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					refreshMenuVisibility();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri()))) {
					String message = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
					// A non-empty error text is wrapped in the error_message string; a missing or
					// empty one falls back to the generic ERROR label.
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					refreshMenuVisibility();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other branches, this one reads the URI from the FILE extra rather
				// than FROM_URI.
				String fileName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri()))) {
					String statusName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");
					if (statusName != null) {
						// The status name must match a CacheState constant exactly, as valueOf
						// requires.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						setStatusText(status);
						refreshMenuVisibility();
					}
				}
			}
		}
	}

	/**
	 * Handles playback broadcasts from AudioService: state changes, position ticks, track changes
	 * and errors. It keeps the buttons, seek bar, blinking time text and status line in step with
	 * the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
				int playerType = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM");
				// The state is applied only when the broadcast carries player type 2, the
				// playlist's current index is the shown track and the broadcast item is that same
				// item. Anything else, including playback started from another screen, resets this
				// screen to an idle play button at 0:00.
				if ((playerType == 2) && (playlist != null) && (audioItem != null)
						&& (playlist.getCurrentIndex() == trackIndex) && (audioItem.isSameItem(playlist.getCurrentItem()))) {
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

					// The pause button appears only in the Playing state; every other state shows
					// play.
					showPlayButton((playbackState == AudioService.PlaybackState.Playing));

					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBarState();

						startBlinking();

						// A cache status other than NONE, such as STREAMING or DOWNLOADED, takes
						// precedence over the plain PLAYING label through statusOrDefault.
						setStatusText(statusOrDefault(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlinking();

						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();

						startBlinking();

						setStatusText(statusOrDefault(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlinking();

						// Buffering is shown only for a remote item with no cached copy, since a
						// cached or local file needs no network wait.
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if ((item != null) && item.isRemote() && ((audioCacheService == null) || !audioCacheService
									.isCached(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// Once playback runs, the go-to-current menu item is rechecked; it hides when
					// the shown track is the playlist's current one.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentVisibility();
					}
				} else {
					resetSeekBar();
					showPlayButton(false);
					startBlinking();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Each position tick moves the bar and time text and is also stored as the cache
				// item's index, so reopening the episode resumes near the last reported point.
				String fileName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
				if (isCurrentFile(fileName)) {
					int pos = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					}
					if (audioCacheService != null) {
						audioCacheService.setItemIndex(fileName, pos);
					}
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for this broadcast
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)) {
				// This local trackIndex shadows the field, which is reached through
				// Podcast32768_Episode.this. The screen follows the service to a new track only
				// when both hold the same playlist.
				int trackIndex = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);
				if (isPlaylistActive() && (trackIndex != Podcast32768_Episode.this.trackIndex)) {
					loadTrack(trackIndex);
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
				// A player error is shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Follows a download of the shown track. Progress updates the status text and the download
	 * bar, while cancel and error hide the bar and refresh the menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri()))) {
					long downloadedBytes = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0);

					// The total size is usable only when TOTAL_BYTES is above 0. Otherwise only
					// the downloaded amount is shown and the bar is left untouched.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, downloadedBytes, totalBytes, context.getString(R
								.string.downloading_x_of_y_bytesize)));

						// Both byte counts go through the same toProgressUnits conversion so the
						// bar's max and progress share one scale. The bar stays visible while
						// current is below max and hides once they are equal, as on the final
						// progress event.
						int currPos = TimeFormatter.toProgressUnits(downloadedBytes);
						int maxPos = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxPos);
							downloadProgress.setProgress(currPos);
							downloadProgress.setVisibility((currPos < maxPos) ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, downloadedBytes, context.getString(R.string
								.downloading_x_bytesize)));
					}

					refreshMenuVisibility();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri()))) {
					setStatusText(CacheItem.CacheState.CANCELLED);

					hideDownloadProgress();
					refreshMenuVisibility();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri()))) {
					String message = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();
					refreshMenuVisibility();
				}
			}
		}
	}

	/**
	 * Attached to the pause button and, while playing, to the whole buttons layout by
	 * showPlayButton.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pause();
		}
	}

	/**
	 * Plays in playMode, which onStart reloads from the podcast preferences each time the screen
	 * starts.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			play(playMode);

			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Gates download, cancel and delete in both the options menu and the context menu; while false
	 * those items stay hidden.
	 */
	private static boolean downloadsEnabled;
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate looks it up through AppInfo; loadTrack reads it to name the podcast.
	 */
	int podcastId = -1;

	private LocalBroadcastManager localBroadcastManager;

	private AudioService audioService;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected and onStop.
	 */
	private boolean audioServiceConnected;
	/**
	 * Marks a bind already in flight, so onStart does not bind a second time before the connection
	 * arrives.
	 */
	private boolean audioServiceBinding;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Same role as audioServiceBinding for the cache service; onStop clears it together with
	 * cacheServiceBound.
	 */
	private boolean cacheBindingRequested;

	private Playlist playlist;
	/**
	 * Index of the shown track in playlist, or -1 before any track is loaded. onCreate restores it
	 * from the Track key written by onSaveInstanceState.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;

	/**
	 * STREAM until onStart overwrites it from PodcastPreferences.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	private TextView statusText;
	/**
	 * The visibility the blink runnable applies next to the current-time text; it flips after each
	 * run.
	 */
	private boolean blinkVisible;
	/**
	 * Used only to post the delayed status restore after a delete broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint for the play and pause icons and the time, status, track and date texts; applyTintColor
	 * replaces it.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Kept from onCreateOptionsMenu so visibility can change without a rebuild. They are null
	 * until the menu is first created, and every user checks for that.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private AudioServiceReceiver audioStateReceiver;
	private FileDownloaderReceiver fileDownloadReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Connects to AudioService and reconciles this screen's playlist with the one the service
	 * holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference to the service; if that is already cleared, the
			// connection is ignored and audioServiceConnected stays false.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}

			audioServiceConnected = true;

			updateSeekBarState();

			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean skip = false;

				// A service with no playlist, or an empty one, simply takes this screen's playlist
				// with player type 2.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					skip = true;
				}

				if (!skip) {
					// With the same playlist, the service's instance is adopted so both read one
					// current index and state. A different playlist replaces the service's only
					// when the service is not Preparing, Playing or Paused, so running playback is
					// left alone.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if ((servicePlaylist.state != AudioService.PlaybackState.Preparing)
							&& (servicePlaylist.state != AudioService.PlaybackState.Playing)
							&& (servicePlaylist.state != AudioService.PlaybackState.Paused)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Menu visibility depends on the playlist relation just settled, so the options
				// menu is rebuilt.
				supportInvalidateOptionsMenu();

				// When the service is paused on the shown track, stopBlinking is called, the same
				// call a Paused broadcast makes.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService
						.PlaybackState.Paused)) {
					AudioItem audioItem = playlist.getCurrentItem();
					if ((audioItem != null) && audioItem.isSameItem(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's playlist only if it
				// is non-empty, has player type 2 and names this activity, either by its full
				// class name or by containing classNameFragment.
				Playlist p = audioService.getPlaylist();
				if ((p != null) && (p.size() > 0) && (audioService.getPlayerType() == 2)) {
					String currActivityName = getClass().getName();
					if (currActivityName.equals(p.activityClassName) || currActivityName.contains(p.classNameFragment)) {
						playlist = p;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Connects to AudioCacheService, loads the cache files and fills in cache-dependent views that
	 * loadTrack could not fill while the service was unbound.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Set even when the reference is already cleared, so onStop still unbinds.
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// The shared cache is switched to first and the podcast's own file is merged into
				// it afterwards; the LOADED broadcast accepts exactly these two names.
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast32768_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// loadTrack may have run before this binding, when updateStatusFor had no
						// cache to read, so the status is set again here.
						updateStatusFor(item.uri);

						// Only synchronize the seek bar if this track is not the one being played
						boolean isActivePlaylist = ((audioService != null) && (playlist.isSamePlaylist(audioService
								.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));

						if (!isActivePlaylist) {
							restoreSeekProgress(item.uri);
						}
					}

					// Download, cancel and delete depend on cache state, which is only known from
					// this point on.
					refreshMenuVisibility();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each run shows or hides the current-time text and then flips blinkVisible, so successive
	 * runs alternate between visible and invisible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second. The position goes to the bar only when the service's track
	 * is the shown one, and the runnable reposts itself only while isPlaying, so a pause or stop
	 * ends the loop after one more run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || audioService.isPaused())) {
				boolean isActivePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
						&& (audioService.currentTrackIndex == trackIndex));

				if (isActivePlaylist) {
					int pos = audioService.getCurrentPosition();

					// A position of 0 or less, as before the player reports one, shows 0:00.
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Returns the cache status unless it is NONE or the cache is unbound, in which case
	 * defaultValue is returned. For example, a file marked STREAMING yields STREAMING, while one
	 * marked NONE with default PLAYING yields PLAYING.
	 */
	private CacheItem.CacheState statusOrDefault(final String fileName, final CacheItem.CacheState defaultValue) {
		CacheItem.CacheState cacheState;

		if (audioCacheService != null) {
			cacheState = audioCacheService.getItemStatus(fileName);
		} else {
			cacheState = CacheItem.CacheState.NONE;
		}

		if (cacheState != CacheItem.CacheState.NONE) {
			return cacheState;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Looks the bar up only when the field is null; onStop clears the field so it is found again
	 * after a restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * A color of -1 asks for the toolbar theme's text color; if no toolbar theme resolves, the
	 * previous tintColor is kept and reapplied. Any other value becomes the new tint. SRC_IN
	 * recolors the icons' drawn pixels with the tint while keeping their shape.
	 */
	private void applyTintColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				// This local shadows the field; the field is updated two lines below, and the code
				// after this block reads the field.
				int tintColor = ThemeUtils.getThemeTextColor(this, theme);
				color = tintColor;

				this.tintColor = color;
			}
		} else {
			this.tintColor = color;
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(tintColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * STOPPED and READY blank the line, so an idle track shows no status. Every other state shows
	 * its label from getLabel.
	 */
	private void setStatusText(final CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Starts the shown track in one of three ways: local files and assets at once, cached remote
	 * files from the cache, and uncached remote files by streaming or by downloading, depending on
	 * internalPlayMode. Each playing path sends a PLAY intent carrying the track index, player
	 * type 2 and the seek bar's position as the start point.
	 */
	private void play(PlayerType internalPlayMode) {
		// Nothing happens without a playlist or when the playlist rejects the index.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist and player type 2 first, so the TRACK_INDEX sent
			// below indexes into this same playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLocalFile() || audioItem.isAsset()) {
					Intent startIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					startIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);

					// The start point is also saved as the cache index, so the spot survives even
					// if playback fails to start.
					int seekPosition = getSeekProgress();
					startIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null) {
						audioCacheService.setItemIndex(audioItem.uri, seekPosition);
					}

					setStatusText(CacheItem.CacheState.PLAYING);

					startPlayback(startIntent);
				} else if ((!audioItem.isLiveStream()) && audioItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isCached(audioItem.uri)) {
							Intent startIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY",
									null, getApplicationContext(), AudioService.class);
							startIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekProgress();
							startIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);

							audioCacheService.setItemIndex(audioItem.uri, seekPosition);

							// STREAMING is shown when the service is already streaming this very
							// file; any other case shows PLAYING.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								setStatusText(CacheItem.CacheState.STREAMING);
							} else {
								setStatusText(CacheItem.CacheState.PLAYING);
							}

							startPlayback(startIntent);
						} else {
							if (internalPlayMode == PlayerType.STREAM) {
								Intent startIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY",
										null, getApplicationContext(), AudioService.class);
								startIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX",
										trackIndex);
								startIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);

								int seekPosition = getSeekProgress();
								startIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO",
										seekPosition);

								audioCacheService.setItemIndex(audioItem.uri, seekPosition);

								// PLAYING is shown when the service already plays this file from a
								// local copy; otherwise STREAMING is shown.
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingLocalFile()) {
									setStatusText(CacheItem.CacheState.PLAYING);
								} else {
									setStatusText(CacheItem.CacheState.STREAMING);
								}

								startPlayback(startIntent);
							} else if (canDownload(audioItem.uri)) {
								String fromUri = audioItem.uri;
								if ((fromUri != null) && (fromUri.length() > 0)) {
									if (NetworkPolicy.isExternalStorageAvailable()) {
										// Save the current position before starting the download
										int seekPosition = getSeekProgress();
										audioCacheService.setItemIndex(audioItem.uri, seekPosition);

										// A false result from downloadFile means the download did
										// not start, and the user is told.
										if (!audioCacheService.downloadFile(fromUri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						// Without a bound cache service a remote file can be neither checked nor
						// fetched, so only an error toast is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The service is started before binding, so as a started service it keeps running when onStop
	 * unbinds. A bind happens only when not yet connected; an existing connection just resyncs the
	 * seek bar.
	 */
	private void startPlayback(final Intent startIntent) {
		startService(startIntent);

		if (!audioServiceConnected) {
			audioServiceBinding = true;
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBarState();
		}
	}

	/**
	 * Adds the item only when no item with that id exists yet, so ids reached by several branches
	 * of onCreateContextMenu never appear twice.
	 */
	private static void addMenuItemIfMissing(final ContextMenu contextMenu, int id, int titleResourceId) {
		MenuItem menuItem = contextMenu.findItem(id);
		if (menuItem == null) {
			contextMenu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32768_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Shows exactly one of play or pause and routes taps on the buttons layout to the matching
	 * action: a tap pauses while playing and plays otherwise. Views are looked up once and then
	 * reused.
	 */
	private void showPlayButton(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			if (isPlaying) {
				buttonsLayout.setOnClickListener(pauseClickListener);
			} else {
				buttonsLayout.setOnClickListener(playClickListener);
			}
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a cache service. Otherwise a file may be downloaded unless it is QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING, so NONE, CANCELLED or ERROR all allow a new attempt.
	 */
	private boolean canDownload(final String fileName) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getItemStatus(fileName);
		return ((state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state !=
				CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING));
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the numeric ids that onCreateContextMenu adds: 15 play in the default mode, 16
	 * pause, 17 stop, 14 stream, 11 download and play, 12 download, 13 cancel, 18 rewind and 19
	 * delete. Any other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case 15:
				play(playMode);
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (isCurrentTrackActive()) {
					pause();
				}
				break;
			case 17:
				// Stop is sent only when the service holds this screen's playlist, so another
				// screen's playback is left alone.
				if (isPlaylistActive()) {
					intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case 14:
				play(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code and a play PendingIntent for this track are handed
						// to the cache service as the autoplay target. Without a bound service,
						// the same request goes out as a DOWNLOAD intent with AUTOPLAY set to
						// true.
						int requestCode = IdGenerator.nextId();
						PendingIntent pendingIntent = Podcast32768.createPlayIntent(this, playlist, trackIndex,
								audioItem.title, requestCode);

						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(getCurrentFileUri(), false, true, pendingIntent);
						} else {
							intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
							intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (audioCacheService != null) {
					// Download only, without autoplay; the unbound fallback sends AUTOPLAY false.
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				break;
			case 18:
				if (isCurrentTrackActive()) {
					// The service, the cache position and the on-screen bar are all reset to 0,
					// only if the service is on the track shown.
					audioService.seekTo(0);

					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null) {
							audioCacheService.setItemIndex(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;
			case 19:
				// Deletes through the bound service when there is one, otherwise through a DELETE
				// intent that starts the service.
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFileUri());
				} else {
					Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentFileUri());
					startService(serviceIntent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the controls and context menus. It restores the saved track index and applies the
	 * theme tint; loading the track itself is left to onStart, which fetches the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32768_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);

			// When inflating the controls yields no view, the stub is hidden.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Play, pause and the buttons layout each get a context menu, so a long press opens the
		// choices built in onCreateContextMenu.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}

		if (podcastId == -1) {
			podcastId = AppInfo.getActivityId(this, "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32768");
		}

		// The index saved under the Track key comes back here; onStart loads that track once it
		// has a playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}

		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32768_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Uses the toolbar theme's text color until onToolbarSwatchReady supplies a color.
		applyTintColor(-1);
	}

	/**
	 * The header is always set, but items are added only when both the cache service and a
	 * playlist are present. Local, non-remote or cached tracks get play, pause and stop according
	 * to the service state. Uncached remote tracks get download, cancel, stream, pause and stop.
	 * Rewind appears once the bar is past 0, and delete whenever the file is cached.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService == null) || (playlist == null)) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		if ((item == null) || !item.isRemote() || audioCacheService.isCached(getCurrentFileUri())) {
			// With no service, isCurrentTrackActive is false, so the condition short-circuits
			// before isPlaying is called and play is always added.
			if (audioService == null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		} else {
			if (downloadsEnabled && canDownload(getCurrentFileUri())) {
				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFileUri())) {
				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			// Stream is offered only when the cache does not already mark the file as streaming,
			// downloading, downloaded, playing or paused.
			boolean canStream = true;

			if (audioCacheService != null) {
				CacheItem.CacheState itemStatus = audioCacheService.getItemStatus(getCurrentFileUri());
				if ((itemStatus == CacheItem.CacheState.STREAMING) || (itemStatus == CacheItem.CacheState
						.DOWNLOADING) || (itemStatus == CacheItem.CacheState.DOWNLOADED) || (itemStatus ==
						CacheItem.CacheState.PLAYING) || (itemStatus == CacheItem.CacheState.PAUSED)) {
					canStream = false;
				}
			}

			if (canStream) {
				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
			}

			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.isCached(getCurrentFileUri())) {
			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to the items whose visibility changes later. Share is pinned as an action
	 * with its icon when shareEnabled is true and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A new launch of the already open screen takes the manager's current playlist, if there is
	 * one, and loads TRACK_INDEX; -1 keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist p = Podcast32768_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Handles the options menu. Several cases mirror the context menu items, with the same
	 * fallback of sending an intent when the cache service is unbound.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case R.id.share:
				// Without a playlist, the activity title is shared; with one, the text is built
				// from the item.
				String shareBody = "";

				String title = getTitle().toString();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						shareBody = audioItem.title;
						String description = audioItem.summary;
						String author = audioItem.author;
						String dateString = audioItem.date;

						boolean descriptionPresent = ((description != null) && (description.length() > 0));
						boolean authorPresent = ((author != null) && (author.length() > 0));
						boolean datePresent = ((dateString != null) && (dateString.length() > 0));

						// For an item titled Ep with summary Intro, no author and a readable date,
						// the result is "Ep (Intro, " plus the abbreviated date, a closing
						// parenthesis, a space and the URI. With no summary, author or date the
						// parentheses are left out.
						if (descriptionPresent || authorPresent || datePresent) {
							shareBody += " (";

							Date date;

							if (descriptionPresent) {
								shareBody += description;
								if (authorPresent) {
									shareBody += ", " + author;
								}
								if (datePresent) {
									// A date DateParser cannot read is dropped, and nothing is
									// appended for it.
									date = DateParser.parse(dateString);
									if (date != null) {
										shareBody += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (authorPresent) {
								shareBody += author;
								if (datePresent) {
									date = DateParser.parse(dateString);
									if (date != null) {
										shareBody += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (datePresent) {
								date = DateParser.parse(dateString);
								if (date != null) {
									shareBody += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							shareBody += ")";
						}

						shareBody += " ";
						shareBody += audioItem.uri;
					}

					title = shareBody;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text is wrapped in the listening_to string and offered to any app that
				// accepts plain text.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

				startActivity(intent);
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					int currIndex = playlist.getCurrentIndex();
					// A current index of -1 means the playlist has no playing track, and a toast
					// says so.
					if (currIndex != -1) {
						loadTrack(currIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.rewind:
				// Rewinds only when the service is on the shown track: the service, the saved
				// cache index and the bar all go to 0.
				if (isCurrentTrackActive()) {
					audioService.seekTo(0);

					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null) {
							audioCacheService.setItemIndex(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				break;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFileUri());
				} else {
					Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentFileUri());
					startService(serviceIntent);
				}
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is visible only when the service holds this playlist and the playlist's
		// current track is a different one from the shown track.
		if (gotoCurrentItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isActivePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				int currTrackIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isActivePlaylist && (currTrackIndex != -1) && (currTrackIndex !=
						trackIndex));
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// Download and cancel are shown only for remote tracks without a cached copy, delete only
		// for remote tracks with one, and only when downloads are enabled.
		if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);

			boolean showMore = ((item != null) && item.isRemote() && !audioCacheService.isCached(fileUri));

			if (downloadItem != null) {
				downloadItem.setVisible(showMore && canDownload(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showMore && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Fetches the playlist and loads the track, reloads the play mode, binds both services if
	 * needed and registers the receivers, then resyncs the seek bar.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The manager is asked only when no playlist is held, so one adopted from the service or
		// from onNewIntent survives a stop and start.
		if (playlist == null) {
			playlist = Podcast32768_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A restored or previously shown index takes precedence over the launch intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceConnected && !audioServiceBinding) {
			// Bind to the audio service
			audioServiceBinding = true;
			// Only binds, without calling startService; playback itself starts later through
			// startPlayback.
			Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		// When it is already bound, the cache files are switched and merged again, as the
		// connection callback does.
		if (!cacheServiceBound && !cacheBindingRequested) {
			cacheBindingRequested = true;

			Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);

			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(intent, audioCacheServiceConnection, flags);
		} else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast32768_cache.dat");
			}
		}

		// A receiver is registered only while its field is null, and onStop clears the field, so
		// each start registers exactly one of each through the in-process LocalBroadcastManager.
		if (audioStateReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioStateReceiver = new AudioServiceReceiver();
			if (audioStateReceiver != null) {
				localBroadcastManager.registerReceiver(audioStateReceiver, filter);
			}
		}

		if (fileDownloadReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloadReceiver = new FileDownloaderReceiver();
			if (fileDownloadReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		updateSeekBarState();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before unbinding because audioCacheService is set to null just below.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;

			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindingRequested = false;

			audioCacheService = null;
		}

		if (audioStateReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}

		if (fileDownloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so the next start looks these views up again instead of reusing old references.
		statusText = null;
		seekBar = null;
	}

	/**
	 * A background of -1 leaves the control and header backgrounds unchanged. A titleText of -1
	 * makes applyTintColor fall back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int titleText) {
		if (background != -1) {
			toolbarColor = background;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}

			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyTintColor(titleText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * A null or empty name never matches, so broadcasts without a URI are ignored.
	 */
	private boolean isCurrentFile(String fileName) {
		return ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri())));
	}

	private CacheItem.CacheState getCacheStatus(String fileName) {
		CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;

		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getItemStatus(fileName);
		}

		return cacheStatus;
	}

	/**
	 * Compares the playlist's own current index with the shown track, without asking the service.
	 */
	private boolean isCurrentTrack() {
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}

	/**
	 * True only when the service holds the same playlist and its current track is the shown one.
	 * This guards every direct call on audioService for the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
				&& (audioService.currentTrackIndex == trackIndex));
	}

	private boolean isPlaylistActive() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Only DOWNLOADING counts here; isQueuedOrDownloading also counts QUEUED.
	 */
	private boolean isDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}

		return (audioCacheService.getItemStatus(fileName) == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getItemStatus(fileName);
		return ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING));
	}

	/**
	 * Does nothing unless the playlist has an item at the index. Otherwise that index becomes the
	 * shown track and the texts, status, download bar, seek position, duration, menu and playback
	 * state are all refilled from it.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;

				String dateString = null;
				// A parsable date becomes a relative span with minute resolution, such as an
				// abbreviated "3 days ago"; an unparsable one is shown as given.
				if ((item.date != null) && (item.date.length() > 0)) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						dateString = (DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils
										.FORMAT_ABBREV_MONTH)).toString();
					} else {
						dateString = item.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) findViewById(R.id.track_text);

				if ((this.trackIndex != -1) && (playlist != null)) {
					// The x of y text is 1-based: index 0 in a 12-item playlist shows 1 and 12.
					String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

					if (textView != null) {
						textView.setText(trackString);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.date_text);

				if ((dateString != null) && (dateString.length() > 0)) {
					if (textView != null) {
						textView.setText(dateString);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					// A null description shows the no_description text instead of leaving the
					// previous track's text.
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}

				// Only show author if non-empty
				textView = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artist = (TextView) findViewById(R.id.artist_text);

				String authorText = "";

				if (authorText.length() > 0) {
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(authorText);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				updateStatusFor(item.uri);

				// The download bar stays only if this track is downloading right now.
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				restoreSeekProgress(item.uri);

				// The duration is in seconds and the bar is scaled by 1000, so 95 gives a max of
				// 95000. A duration of 0 leaves the previous total and max in place.
				if (item.duration > 0) {
					String durationText = TimeFormatter.formatSeconds(item.duration);
					setTotalTimeText(durationText);

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoCurrentVisibility();
				refreshMenuVisibility();

				// Runs last so button and status reflect the service after the cache-based status
				// above.
				syncPlaybackState();

				getActivityTitleForAnalytics();
				String site = "Podcast (" + AppInfo.getActivityName(this, podcastId) + ")";
			}
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at the index; isCurrentFile
	 * rejects that empty value.
	 */
	private String getCurrentFileUri() {
		String fileName = "";

		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				fileName = audioItem.uri;
			}
		}

		return fileName;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Pauses only when the service is on the shown track. The cache status is set to PAUSED first,
	 * then the PAUSE intent goes to the service.
	 */
	private void pause() {
		if ((audioService != null) && (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist()))
				&& (audioService.currentTrackIndex == trackIndex))) {
			if (audioCacheService != null) {
				audioCacheService.setItemStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			}

			Intent startIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(startIntent);
		}
	}

	/**
	 * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	private void updateStatusFor(String fileName) {
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getItemStatus(fileName);
			setStatusText(cacheState);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a saved position above 0 is applied; a saved 0 or an unbound cache leaves the bar
	 * untouched.
	 */
	private void restoreSeekProgress(String fileName) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getItemIndex(fileName);

			if (seekPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			}
		}
	}

	/**
	 * Visible when the service holds this playlist and the playlist's current track is not the
	 * shown one. The menu is rebuilt only when the visibility actually changes.
	 */
	private void updateGotoCurrentVisibility() {
		if (gotoCurrentItem != null) {
			boolean current = gotoCurrentItem.isVisible();
			boolean desired = ((audioService != null) && (trackIndex != -1) && isPlaylistActive() &&
					!isCurrentTrack());
			if (current != desired) {
				gotoCurrentItem.setVisible(desired);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

	/**
	 * Sets visibility directly on the held items and rebuilds the menu only when one of them
	 * changed. Cancel here follows isDownloading only, while onPrepareOptionsMenu also counts
	 * QUEUED.
	 */
	private void refreshMenuVisibility() {
		boolean save = false;

		if ((audioCacheService == null) || (playlist == null)) {
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				save = true;
			}

			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				save = true;
			}

			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				save = true;
			}
		} else {
			String fileName = getCurrentFileUri();

			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel need a remote item with no cached copy; delete needs a remote
			// item that is cached.
			boolean showMore = ((item != null) && item.isRemote() && !audioCacheService.isCached(fileName));
			if (downloadItem != null) {
				boolean desired = showMore && canDownload(fileName);
				if (downloadItem.isVisible() != desired) {
					downloadItem.setVisible(desired);
					save = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean desired = showMore && isDownloading(fileName);
				if (cancelDownloadItem.isVisible() != desired) {
					cancelDownloadItem.setVisible(desired);
					save = true;
				}
			}
			if (deleteItem != null) {
				boolean desired = (item != null) && item.isRemote() && audioCacheService.isCached(getCurrentFileUri());
				if (deleteItem.isVisible() != desired) {
					deleteItem.setVisible(desired);
					save = true;
				}
			}
		}

		if (save) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	/**
	 * Applies the service's current state in the same way a STATE_CHANGED broadcast does, for use
	 * right after loadTrack. With no service bound, nothing changes.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			showPlayButton((audioService.isPlaying()));

			AudioService.PlaybackState playbackState = audioService.getState();

			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBarState();

				startBlinking();

				setStatusText(statusOrDefault(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlinking();

				setStatusText(CacheItem.CacheState.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();

				startBlinking();

				setStatusText(statusOrDefault(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				startBlinking();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if ((item != null) && item.isRemote() && ((audioCacheService == null) || !audioCacheService
							.isCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Puts the bar back to 0 and the time text to 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Re-finds the bar on every call. If the service is not prepared or is on another track, the
	 * bar shows the position saved in the cache, or 0:00 when none is saved. If it is prepared on
	 * the shown track, the bar takes the service's duration and position and the one-second
	 * updater starts while playing. The change listener is installed again on each call.
	 */
	private void updateSeekBarState() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((this.seekBar != null) && (audioService != null)) {
			boolean isActivePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
					&& (audioService.currentTrackIndex == trackIndex));

			if (!audioService.isPrepared() || !isActivePlaylist) {
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

				if ((audioCacheService != null) && (item != null)) {
					int seekPosition = audioCacheService.getItemIndex(item.uri);

					String timeText;

					if (seekPosition > 0) {
						this.seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.formatTime(seekPosition);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);
				} else {
					this.seekBar.setProgress(0);
				}
			} else {
				this.seekBar.setMax(audioService.getDuration());
				int pos = audioService.getCurrentPosition();

				if (pos > 0) {
					this.seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTimeText((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

				if (audioService.isPlaying()) {
					this.seekBar.postDelayed(progressUpdater, 1000);
				}
			}

			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count. The service seeks only when it is on the shown track,
					// but the position is always saved to the cache, so a later play starts from
					// there through getSeekProgress.
					if (fromUser && (audioService != null)) {
						boolean isActivePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
								&& (audioService.currentTrackIndex == trackIndex));

						if (isActivePlaylist) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.formatTime(progress));

						if (audioCacheService != null) {
							audioCacheService.setItemIndex(getCurrentFileUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Not used
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Not used
				}
			});

			// Pause shows only while the service is playing the shown track.
			showPlayButton((audioService.isPlaying() && isActivePlaylist));
		}
	}

	/**
	 * Calls start on the blink controller built with the toggling runnable; the Paused paths reach
	 * this method.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Calls stop on the blink controller and forces the time text visible, so it is not left
	 * hidden mid-blink. It does nothing while the time text view has not yet been looked up.
	 */
	private void startBlinking() {
		if (blinker != null) {
			if (currentTimeText != null) {
				blinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}
}
