/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio service and a cache service. onStart fetches the playlist,
 * shows the track at trackIndex, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters, so the service fields are usable
 * only between those two calls. Each connection callback reconciles this screen's playlist with
 * what the service already holds, then refreshes the seek bar, status text and menu items. User
 * actions call the bound services directly, or send start intents when a service is unbound. Most
 * receiver branches act only when the URI a broadcast carries equals getCurrentFileUri(), which is
 * derived from the shared trackIndex.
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

public class Podcast32770_Episode extends AndromoActivity {
	// UI elements
	private View buttonsView = null;
	/**
	 * Looked up lazily with findViewById; updateControls keeps exactly one of the two buttons
	 * visible at a time.
	 */
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private SeekBar seekBar = null;
	/**
	 * The blink runnable toggles this view; startBlinking does nothing until a lookup such as
	 * setCurrentTime has filled this field.
	 */
	private TextView timeCurrent = null;
	private TextView timeTotal = null;
	/**
	 * onStop sets this back to null, and setStatusText and setDownloadStatus look it up again, so
	 * both tolerate a null field.
	 */
	private TextView statusText = null;
	private ProgressBar downloadProgress = null;
	/**
	 * Captured in onCreateOptionsMenu, so these stay null until the menu exists; each helper that
	 * touches them checks for null first.
	 */
	private MenuItem gotoCurrentItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager = null;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver = null;
	/**
	 * Created and registered in onStart and reset to null in onStop; the null check in onStart
	 * keeps a receiver from being registered twice.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver = null;
	private AudioCacheServiceReceiver audioCacheServiceReceiver = null;

	// Handlers
	private final Handler handler = new Handler();

	// Bound services
	private AudioService audioService = null;
	/**
	 * Filled by the connection callbacks and cleared on disconnect or in onStop, so any method may
	 * find either one null.
	 */
	private AudioCacheService audioCacheService = null;

	// Connection status variables
	private boolean audioServiceConnected = false;
	/**
	 * Each pending flag is set before bindService so that onStart does not bind a second time
	 * while a connection is still on its way. onStop clears the audio flag only when the service
	 * had connected.
	 */
	private boolean audioBindPending = false;
	private boolean cacheBound = false;
	private boolean cacheBindPending = false;

	// State variables
	int screenId = -1;
	/**
	 * A value of -1 means no track has been shown yet. showTrack changes it only after the
	 * playlist returns a non-null item for the index. onSaveInstanceState stores it under the key
	 * Track.
	 */
	private int trackIndex = -1;
	/**
	 * While this is false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean showShareOption = false;
	/**
	 * The visibility the blink runnable applies on its next tick; each tick flips it.
	 */
	private boolean blinkVisible = false;
	private int textColor = -536870913;
	private int toolbarColor = 0;
	/**
	 * Replaced in onStart by the default from PodcastPreferences. For a remote item that is not
	 * cached, STREAM plays it directly, while any other mode makes startPlayback try to download
	 * it first.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Static, so it is shared by every instance. While it is false, the context menu never offers
	 * download entries, and onPrepareOptionsMenu hides the download, cancel and delete items.
	 */
	private static boolean cacheEnabled;
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Comes from Podcast32770_PlaylistManager. It is swapped for the service's own object when the
	 * connection callback finds the same list there, so both sides then share one current index.
	 */
	private Playlist playlist = null;

	/**
	 * On connect, this callback decides whose playlist wins. An empty service list, or one that is
	 * not preparing, playing or paused, is replaced with this screen's list. A matching list is
	 * adopted. A different list that is active is left alone. With no list of its own, the screen
	 * adopts the service's list under the conditions checked below.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// If the reference yields null, the callback returns before setting any flag, so
			// audioServiceConnected stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceConnected = true;
			// Update the UI to reflect current state
			updateSeekBar();

			// Check if we have a playlist to show
			if (playlist != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					// The same value 2 goes into every PLAY intent, and the STATE_CHANGED handler
					// updates controls only for broadcasts that carry player type 2.
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(p)) {
					// If the service has the same playlist then use that instead
					playlist = p;
				} else {
					// This is the state held on the service's playlist, not the service's own
					// state field.
					AudioService.PlaybackState currentState = p.state;
					// Otherwise show our own list - unless the service is
					// playing an active playlist
					if (currentState != AudioService.PlaybackState.Preparing
							&& currentState != AudioService.PlaybackState.Playing
							&& currentState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Update menu options
				supportInvalidateOptionsMenu();

				// When the shown track is the playlist's current one and the service is paused on
				// that same item, the time display stops blinking.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null
								&& item.isSameItem(audioService
								.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
			} else {
				Playlist p = audioService.getPlaylist();
				// The service list is adopted only when it is non-empty, has player type 2, and
				// was created for this activity, matched either by its full class name or by
				// containing classNameFragment.
				if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
					String activityName = Podcast32770_Episode.this.getClass().getName();
					if (activityName.equals(p.activityClassName)
							|| activityName.contains(p.classNameFragment)) {
						playlist = p;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the references are dropped here; the pending flag is left as it is.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound is set even when the reference is null, and in that case onStop will
			// still unbind.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Check cache
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast32770_cache.dat");

				if (playlist != null) {
					// Update button status
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						// When the audio service is on the shown track of this same list, the live
						// position drives the seek bar, so the stored position must not overwrite
						// it.
						boolean isCurrentFile = (audioService != null
								&& playlist.isSamePlaylist(audioService
								.getPlaylist()) && audioService
								.currentTrackIndex == trackIndex);

						if (!isCurrentFile) {
							// Show cached index if not playing
							restoreCachedProgress(item.uri);
						}
					}
					// Activate menu options appropriately
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Reacts to progress, cancellation and error broadcasts from the file downloader, but only
	 * when FROM_URI equals the shown track's URI; a null or empty FROM_URI is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// Update status text with progress
						long progressBytes = intent.getLongExtra(
								"ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra(
								"ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0L);
						// A known total gives "x of y" text plus a progress bar. A total of 0,
						// which is also what an absent extra reads as, shows only the bytes
						// received so far.
						if (totalBytes > 0) {
							setDownloadStatus(TimeFormatter
									.formatByteProgress(context, progressBytes, totalBytes,
											context.getString(R.string.downloading_x_of_y_bytesize)));
							// ProgressBar works in ints, so both byte counts go through
							// toProgressUnits before being used as progress and max.
							int progressKbytes = TimeFormatter
									.toProgressUnits(progressBytes);
							int totalKbytes = TimeFormatter.toProgressUnits(totalBytes);
							// showDownloadProgress hides the bar once progress reaches the total.
							// For example, 500 of 500 units sets it to GONE.
							showDownloadProgress(progressKbytes, totalKbytes);
						} else {
							setDownloadStatus(TimeFormatter
									.formatBytes(context, progressBytes,
											context.getString(R.string.downloading_x_bytesize)));
						}
						// Update menu
						updateMenuItems();
					}
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// Update status text to indicate download cancelled
						setStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						// Update menu
						updateMenuItems();
					}
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// Update status text to indicate error
						String errorMessage = intent
								.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
						// A non-empty message from the sender is shown inside the error_message
						// format; otherwise the generic ERROR label for the state is used.
						if (errorMessage != null && errorMessage.length() > 0) {
							setDownloadStatus(context.getString(
									R.string.error_message,
									errorMessage));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						// Update menu
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Keeps the status text, progress bar and menu in step with the cache service. LOADED matches
	 * on the cache file name, STATUS_CHANGE on the FILE extra, and every other branch on FROM_URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
				// Cache loaded - check if this is one of our cache files
				String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
				if (filename != null) {
					// Only the two files this screen switches to and merges trigger a refresh;
					// loads of other cache files are ignored.
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast32770_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Download in progress - check if this is for the current track
				String fromUri = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						updateMenuItems();
					}
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Check if this is the current track
				String fromUri = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						hideDownloadProgress();
						updateMenuItems();
						// The status is set last, after the progress bar is hidden and the menu
						// refreshed, so DOWNLOADED replaces any "downloading x of y" text.
						setStatusText(CacheItem.CacheState.DOWNLOADED);

						// Store the current position together with the new status
						if (fromUri != null && audioCacheService != null && playlist != null) {
							// -1 stands for "no audio service on this episode". In that case only
							// the DOWNLOADED status is stored and the saved position is left
							// untouched.
							int seekTo = -1;
							// isPlayingCurrent already guarantees that audioService is non-null
							// before getCurrentPosition is read.
							if (isPlayingCurrent()) {
								seekTo = audioService.getCurrentPosition();
							}
							if (seekTo != -1) {
								audioCacheService.setItemIndexAndStatus(fromUri, seekTo, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action)) {
				// Check if this is the current track
				String fromUri = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// Shows the Deleted text right away; the delayed runnable below replaces
						// it later.
						setDownloadStatus(context
								.getString(R.string.status_deleted));
						// Show delete message for a period of time but not
						// forever
						if (handler != null) {
							// After 4500 ms the Deleted text is replaced by the state at that
							// later moment. A playing service shows PLAYING and a paused one shows
							// PAUSED; otherwise the cache status for the URI that is shown then is
							// used.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									// Restore normal text (overriding the
									// "Deleted" message)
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
									updateMenuItems();
								}

							}, 4500L);
						}
						// The toast is shown whether or not the handler delay was posted.
						Toast.makeText(
								Podcast32770_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Check if this is the current track
				String fromUri = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// Show cancellation status and update menu
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
				// Check if this is the current track
				String fromUri = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// Update status text to indicate error
						String errorMessage = intent
								.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setDownloadStatus(context.getString(
									R.string.error_message,
									errorMessage));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentFileUri())) {
						String statusName = intent
								.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");
						if (statusName != null) {
							// valueOf throws IllegalArgumentException if the STATUS extra is not
							// the exact name of a CacheState constant.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors audio service events on screen. State changes apply only to the shown track of this
	 * list; position updates are also stored in the cache; track changes make the screen follow
	 * the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
				// An absent PLAYER_TYPE reads as 0, which never equals 2, so such a broadcast
				// takes the reset branch below.
				int playerType = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra(
						"ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM"
				);
				// All five conditions must hold: player type 2, a playlist, a current item, the
				// playlist's current index equal to the shown index, and that item equal to the
				// broadcast's item.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
					// The STATE extra must name a PlaybackState constant; for any other string
					// valueOf throws.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
					updateControls(newState == AudioService.PlaybackState.Playing);
					if (newState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						// Show status
						setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					} else if (newState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						// Show status
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (newState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						// Show status
						setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					} else if (newState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							// Only show if not playing from the cache
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()
									&& (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
								setDownloadStatus(getString(R.string.buffering));
							}
						}
					}
					// Playing is the only state that recomputes whether the goto-current-track
					// item should show.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						// Update the goto menu item visibility
						updateGotoItem();
					}
				} else {
					// A broadcast about another list, item or player type puts this screen into
					// its stopped look: progress 0:00, the play button visible, and a blinking
					// time.
					resetProgress();
					updateControls(false);
					startBlinking();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
				// isCurrentFile rejects null or empty names, so a broadcast without a FILE extra
				// never updates the bar.
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra(
							"ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// getSeekBar has just filled the field, so it is non-null here.
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					// Set in cache service
					if (audioCacheService != null) {
						// The cache keeps the last position for each URI, and
						// restoreCachedProgress and updateSeekBar show it when the track is not
						// playing.
						audioCacheService.setItemIndex(file, seekPosition);
					}
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);
				// The screen follows the service to another track only while the service holds
				// this screen's playlist and the new index differs from the shown one.
				if (isPlaylistActive() && newIndex != trackIndex) {
					// Track changed
					showTrack(newIndex);
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
				// With no bound service the error is ignored.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PausePlaybackListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Kept as fields so updateControls can swap the click handler on buttonsView between play and
	 * pause.
	 */
	private View.OnClickListener playClickListener = new PlayClickListener();
	private View.OnClickListener pauseClickListener = new PausePlaybackListener();

	/**
	 * Each tick flips the visibility of the current-time label, which makes it blink; when the
	 * label has not yet been looked up, a tick changes nothing.
	 */
	private BlinkController blinkScheduler = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second. It reschedules itself only while isPlaying is true, so
	 * after a pause or stop it runs one final time and the loop ends; updateSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {

					// Check that the track displayed is the current track
					boolean isCurrentInPlaylist = (playlist != null
							&& playlist.isSamePlaylist(audioService
							.getPlaylist()) && audioService
							.currentTrackIndex == trackIndex);

					// Positions are shown only when the service is on this list and on the shown
					// track; otherwise the loop keeps running without touching the bar.
					if (isCurrentInPlaylist) {
						int currentPosition = audioService
								.getCurrentPosition();
						// A position of 0 or less shows 0:00 and leaves the bar at its start.
						if (currentPosition > 0) {
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.formatTime(currentPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Prefers a known cache state for the URI over the given default. For example, a DOWNLOADED
	 * item keeps showing DOWNLOADED while it plays; with no cache service, or a NONE state, the
	 * default such as PLAYING is returned.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getItemStatus(uri);
		}
		if (status != CacheItem.CacheState.NONE) {
			return status;
		}
		return defaultStatus;
	}

	/**
	 * Looks up the view only when the field is null, which happens before first use and after
	 * onStop.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * A value of -1 asks for the toolbar theme's text color; if the theme attribute resolves to 0,
	 * the stored textColor is kept. Any other value is stored as given. The color then tints the
	 * play and pause icons with SRC_IN and colors the time, status, track and date labels.
	 */
	private void applyTextColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getThemeTextColor(this, theme);
				textColor = color;
			}
		} else {
			textColor = color;
		}
		// Apply color to buttons etc.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(textColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(textColor);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(textColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(textColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(textColor);
		}
	}

	/**
	 * STOPPED and READY clear the label; every other state shows its own label. The status must be
	 * non-null, because getLabel is called on it.
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * The bar is visible only while progress is below the total. For example, 120 of 400 shows a
	 * bar 30 percent full, while 400 of 400 hides it.
	 */
	private void showDownloadProgress(int progress, int total) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(
					progress < total ? View.VISIBLE : View.GONE
			);
		}
	}

	/**
	 * Chooses how to play the shown track. Local files and assets start at once. A remote item
	 * that is not a live stream plays from the cache if cached, streams if the mode is STREAM, and
	 * otherwise starts a download when one is allowed. A live stream gets no play intent. Every
	 * path that plays writes the seek bar position to the cache so playback starts where the bar
	 * sits.
	 */
	private void startPlayback(PlayerType playbackMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// Hands this list to the service before sending the intent, so that TRACK_INDEX
				// refers to the list the service now holds.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent playIntent = new Intent(
							"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY",
							null,
							getApplicationContext(),
							AudioService.class
					);
					playIntent.putExtra(
							"ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX",
							trackIndex
					);
					playIntent.putExtra(
							"ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE",
							2
					);
					// The bar position becomes SEEK_TO; after a user drag or a restored position,
					// playback resumes from that spot rather than from 0.
					int seekPosition = getSeekProgress();
					playIntent.putExtra(
							"ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO",
							seekPosition
					);
					if (audioCacheService != null) {
						audioCacheService.setItemIndex(item.uri, seekPosition);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startAndBindService(playIntent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					// Playing a remote item needs the cache service; without it only a toast is
					// shown.
					if (audioCacheService != null) {
						if (audioCacheService.isCached(item.uri)) {
							// We have cached it, play the file from cache
							Intent playIntent = new Intent(
									"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY",
									null, getApplicationContext(),
									AudioService.class
							);
							playIntent.putExtra(
									"ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX",
									trackIndex
							);
							playIntent.putExtra(
									"ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE",
									2
							);
							int seekPosition = getSeekProgress();
							playIntent.putExtra(
									"ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO",
									seekPosition
							);
							audioCacheService.setItemIndex(item.uri, seekPosition);

							setStatusText(
									(audioService != null &&
											isCurrentFile(audioService.getCurrentItem().uri) &&
											audioService.isStreaming()
									) ? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING);

							startAndBindService(playIntent);
							return;
						}
						// Only reached when the item is not cached; in STREAM mode it plays
						// straight from its remote URI.
						if (playbackMode == PlayerType.STREAM) {
							Intent playIntent = new Intent(
									"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY",
									null,
									getApplicationContext(),
									AudioService.class
							);
							playIntent.putExtra(
									"ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX",
									trackIndex
							);
							playIntent.putExtra(
									"ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE",
									2
							);
							int seekPosition = getSeekProgress();
							playIntent.putExtra(
									"ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO",
									seekPosition
							);
							audioCacheService.setItemIndex(item.uri, seekPosition);

							setStatusText(
									(audioService != null &&
											isCurrentFile(audioService.getCurrentItem().uri) &&
											audioService.isPlayingLocalFile()
									) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING
							);

							startAndBindService(playIntent);
							return;
						}
						// Any other mode downloads instead of playing, unless the item is already
						// queued, downloading, downloaded or playing.
						if (isDownloadable(item.uri)) {
							String fromUri = item.uri;
							if (fromUri != null && fromUri.length() > 0) {
								// Checks external storage before asking for the download and shows
								// a toast when it is missing; a false return from downloadFile
								// also gives a toast.
								if (NetworkPolicy.isExternalStorageAvailable()) {
									audioCacheService.setItemIndex(item.uri, getSeekProgress());
									if (!audioCacheService.downloadFile(fromUri, true)) {
										// Show error message
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									// Show error message
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Show error message
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Always starts the service with the intent so that it keeps running apart from the binding.
	 * It binds only when not yet connected; if already connected, it refreshes the seek bar at
	 * once, and otherwise the connection callback does that.
	 */
	private void startAndBindService(Intent playIntent) {
		startService(playIntent);
		// Check that the service is connected
		if (!audioServiceConnected) {
			audioBindPending = true;
			bindService(
					playIntent,
					audioConnection,
					Context.BIND_AUTO_CREATE
			);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds an entry only when no item with that id exists, so repeated calls for the same id leave
	 * one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	/**
	 * Besides showing one button, this points the whole buttons area at the matching listener, so
	 * a tap anywhere in it pauses while playing and plays otherwise.
	 */
	private void updateControls(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download, for
	 * example NONE, CANCELLED or ERROR. Without the cache service nothing is downloadable.
	 */
	private boolean isDownloadable(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getItemStatus(fromUri);
		return status != CacheItem.CacheState.QUEUED
				&& status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Points trackIndex at the given item and redraws the whole screen for it; an index with no
	 * item leaves trackIndex and the screen unchanged. Order matters here: status and progress are
	 * first filled from the cache, then syncWithService overwrites them with the live service
	 * state when bound.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null) {
			// No tracks
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			// No track to show
			return;
		}

		this.trackIndex = trackIndex;

		String title = item.title;
		String description = item.description;
		String dateText = "";
		if (item.date != null && item.date.length() > 0) {
			// A parsable date becomes relative text at minute resolution with abbreviated units
			// and month; a date that DateParser cannot parse is shown as the raw string.
			Date date = DateParser.parse(item.date);
			Date now = new Date();

			if (date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = item.date;
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		String positionText = "";
		TextView trackText = (TextView) findViewById(R.id.track_text);
		// The position is 1-based: index 0 in a list of 12 passes 1 and 12 to the x_of_y format.
		if (this.trackIndex != -1 && playlist != null) {
			positionText = getString(
					R.string.x_of_y,
					this.trackIndex + 1,
					playlist.size()
			);
			if (trackText != null) {
				trackText.setText(positionText);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText(
					description == null ? getString(R.string.no_description) : description
			);
		}

		String artistHeader = "";
		TextView artistHeaderText = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if (artistHeader.length() > 0) {
			if (artistHeaderText != null) {
				artistHeaderText.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeaderText != null) {
				artistHeaderText.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(item.uri);

		// Hide progress bar only if no download in progress
		if (getCacheState(item.uri)
				!= CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		restoreCachedProgress(item.uri);

		// The item's duration is in seconds, and the seek bar max is scaled by 1000; for example,
		// 90 shows 1:30-style total text through formatSeconds and sets max 90000. A zero duration
		// leaves the old max and total in place.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		updateGotoItem();
		updateMenuItems();
		syncWithService();

		// Screen name for analytics
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppInfo.getActivityName(this, screenId)).append(")");
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist reports as this screen's list,
	 * whatever track or state it is in.
	 */
	private boolean isPlaylistActive() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getItemStatus(fromUri);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Compares against the playlist's own current index, not the service's currentTrackIndex.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getItemStatus(fromUri);
		return status == CacheItem.CacheState.QUEUED
				|| status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True when the service holds this list and its track index is the shown one, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null
				&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Null or empty names are rejected, so a broadcast with no file never matches, even while
	 * getCurrentFileUri returns an empty string.
	 */
	private boolean isCurrentFile(String file) {
		return file != null
				&& file.length() > 0
				&& file.equals(getCurrentFileUri());
	}

	/**
	 * NONE stands in for every URI while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getItemStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Acts only when the service is on the shown track of this list. It records PAUSED in the
	 * cache first, then sends the PAUSE intent through startService.
	 */
	private void pausePlayback() {
		boolean isCurrentFile = (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex);

		if (isCurrentFile) {
			if (audioCacheService != null) {
				audioCacheService.setItemStatus(
						getCurrentFileUri(),
						CacheItem.CacheState.PAUSED
				);
			}
			Intent pauseIntent = new Intent(
					"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE",
					null,
					getApplicationContext(),
					AudioService.class
			);
			startService(pauseIntent);
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Shows free text such as byte progress or error messages, as opposed to setStatusText, which
	 * maps a cache state to its label.
	 */
	private void setDownloadStatus(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; callers compare
	 * broadcast URIs against this value after rejecting empty extras.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Does nothing while the cache service is unbound, so the previous status text stays.
	 */
	private void updateCacheStatus(String fromUri) {
		// Update status text to indicate cache status
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getItemStatus(fromUri);
			setStatusText(status);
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
	 * Only positive stored positions are applied; 0 or less leaves the bar and the time label as
	 * they are.
	 */
	private void restoreCachedProgress(String fromUri) {
		if (audioCacheService != null) {
			int cachedSeekPosition = audioCacheService.getItemIndex(fromUri);
			if (cachedSeekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(cachedSeekPosition);
				setCurrentTime(TimeFormatter.formatTime(cachedSeekPosition));
			}
		}
	}

	/**
	 * The item is visible when the service plays this list and the list's current index is not the
	 * shown track. The menu is invalidated only when visibility really changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean newVisible = false;
			if (audioService != null && trackIndex != -1) {
				if (isPlaylistActive() && !isCurrentTrack()) {
					newVisible = true;
				}
			}
			if (visible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(totalTime);
		}
	}

	/**
	 * Recomputes whether the download, cancel and delete items are visible; an item counts as
	 * cacheable when it is remote and not yet cached. The options menu is invalidated once at the
	 * end, only if some item changed. Here cancel shows only while DOWNLOADING, whereas
	 * onPrepareOptionsMenu also shows it while QUEUED.
	 */
	private void updateMenuItems() {
		boolean invalidateMenu = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();

			AudioItem item = playlist.getItem(trackIndex);
			boolean isPodcastCacheable = (item != null
					&& item.isRemote()
					&& !audioCacheService.isCached(uri));

			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean newVisible = (isPodcastCacheable
						&& isDownloadable(uri));
				if (wasVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean newVisible = (isPodcastCacheable
						&& isDownloading(uri));
				if (wasVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				// Delete shows for a remote item that is in the cache, even while it plays.
				boolean newVisible = (item != null && item.isRemote()
						&& audioCacheService
						.isCached(getCurrentFileUri()));
				if (wasVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidateMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}
		if (invalidateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(currentTime);
		}
	}

	/**
	 * Applies the same state-to-screen mapping as the STATE_CHANGED handler, but reads the state
	 * from the bound service; does nothing while unbound.
	 */
	private void syncWithService() {
		// Update progress meter if needed
		if (audioService != null) {
			updateControls(audioService.isPlaying());

			AudioService.PlaybackState newState = audioService.getState();
			if (newState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				// Show status
				setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
			} else if (newState == AudioService.PlaybackState.Paused) {
				stopBlinking();
				// Show status
				setStatusText(CacheItem.CacheState.PAUSED);
			} else if (newState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				// Show status
				setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
			} else if (newState == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					// Only show if not playing from the cache
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()
							&& (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
						setDownloadStatus(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Looks up the bar again if onStop has cleared it, then puts both the bar and the time label
	 * back to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks up the bar again, since onStop clears the field. When the service is prepared
	 * on the shown track, max, position and total come from the service, and the one-second poll
	 * starts if it is playing; otherwise the position stored for this URI is shown. It then
	 * reinstalls the change listener and sets the play and pause buttons.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentFile = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && isCurrentFile) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					// Show cached index if not playing
					int cachedSeekPosition = audioCacheService.getItemIndex(item.uri);
					if (cachedSeekPosition > 0) {
						seekBar.setProgress(cachedSeekPosition);
						setCurrentTime(TimeFormatter.formatTime(cachedSeekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With no cache service or no item, the bar goes to 0 but the time label keeps
					// its text.
					seekBar.setProgress(0);
				}
			}
			// Listen for seek bar changes
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar ignored) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar ignored) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentFile = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex);

						if (isCurrentFile) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setItemIndex(getCurrentFileUri(), progress);
						}
					}
				}
			});

			// Show the play/pause control state
			updateControls(audioService.isPlaying() && isCurrentFile);
		}
	}

	private void stopBlinking() {
		if (blinkScheduler != null) {
			blinkScheduler.stop();
		}
	}

	/**
	 * Needs timeCurrent to have been looked up already, and makes the label visible as blinking
	 * starts.
	 */
	private void startBlinking() {
		if (blinkScheduler != null && timeCurrent != null) {
			blinkScheduler.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32770_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Delegates to the shared checker, passing this activity and the string material.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles ids 11 to 19 added in onCreateContextMenu. Cases that break run the common tail and
	 * return true; the others return true directly, and unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Each autoplay PendingIntent gets a fresh request id from IdGenerator.
						int requestId = IdGenerator.nextId();
						// Auto-play after download completed
						PendingIntent autoPlayIntent = Podcast32770.createAutoplayIntent(
								this,
								playlist,
								trackIndex,
								audioItem.title,
								requestId
						);

						// With the cache service bound, the download is queued directly with the
						// autoplay intent; otherwise the same request goes out as a DOWNLOAD
						// intent that starts the service.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(
									getCurrentFileUri(),
									false,
									true,
									autoPlayIntent
							);
						} else {
							// Initiate the download with autoplay option
							Intent downloadIntent = new Intent(
									"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							downloadIntent.putExtra(
									"ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
									getCurrentFileUri()
							);
							downloadIntent.putExtra(
									"ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY",
									true
							);
							downloadIntent.putExtra(
									"ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT",
									autoPlayIntent
							);
							startService(downloadIntent);
						}
						break;
					}
				}
				return true;
			}
			// Downloads without autoplay, either through the bound service or through a DOWNLOAD
			// intent with AUTOPLAY false.
			case 12: {
				if (audioCacheService != null) {
					audioCacheService.downloadFile(
							getCurrentFileUri(),
							false
					);
				} else {
					// Initiate the download without autoplay
					Intent downloadIntent = new Intent(
							"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class
					);
					downloadIntent.putExtra(
							"ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
							getCurrentFileUri()
					);
					downloadIntent.putExtra(
							"ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY",
							false
					);
					startService(downloadIntent);
				}
				return true;
			}
			// Without a bound cache service the cancel request is dropped.
			case 13: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(
							getCurrentFileUri()
					);
				}
				return true;
			}
			// Forces streaming for this one start, whatever the preferred mode is.
			case 14: {
				startPlayback(PlayerType.STREAM);
				break;
			}
			case 15: {
				startPlayback(this.playbackMode);
				break;
			}
			case 16: {
				if (isPlayingCurrent()) {
					// Pause playback
					pausePlayback();
				}
				return true;
			}
			case 17: {
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent(
							"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null,
							getApplicationContext(),
							AudioService.class
					);
					startService(stopIntent);
				}
				return true;
			}
			// Rewinds only the track the service is on: it seeks to 0, resets the stored position,
			// then redraws the bar.
			case 18: {
				if (isPlayingCurrent()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						// Reset cached position
						AudioItem cacheItem = playlist.getItem(trackIndex);
						if (cacheItem != null) {
							audioCacheService.setItemIndex(cacheItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case 19: {
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFileUri());
				} else {
					// Initiate the delete
					Intent deleteIntent = new Intent(
							"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class
					);
					deleteIntent.putExtra(
							"ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
							getCurrentFileUri()
					);
					startService(deleteIntent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Inflates the episode controls into the ViewStub, wires play and pause clicks and context
	 * menus, resolves screenId, then tries to show a track from saved state or from the launch
	 * intent. Both track-restoring blocks need a non-null playlist; onStart repeats the lookup
	 * after fetching the shared playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32770_activity_title);

		ViewStub content = (ViewStub) findViewById(R.id.music_controls);

		if (content != null) {
			content.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated root keeps the id given in its own layout.
			content.setInflatedId(View.NO_ID);
			View root = content.inflate();
			if (root == null) {
				content.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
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
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (screenId == -1) {
			screenId = AppInfo.getActivityId(this, "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770");
		}

		Intent intent;
		// Check if activity is starting or being restored
		if (savedInstanceState != null) {
			// Restoring activity
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			intent = getIntent();
			if (intent != null) {
				// An absent TRACK_INDEX reads as -1, for which the playlist has no item, so
				// showTrack returns early.
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32770_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 makes applyTextColor take the toolbar theme's text color.
		applyTextColor(-1);
	}

	/**
	 * Rebuilt from the current cache and playback state each time it opens. For an uncached remote
	 * item it offers download, cancel, stream, pause and stop as they apply; otherwise it offers
	 * play, pause and stop. Rewind and delete can be added in either case. Nothing is added while
	 * the cache service or the playlist is missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUri())) {
				// Create menu
				if (cacheEnabled) {
					if (isDownloadable(getCurrentFileUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// If the audio isn't being streamed, offer to do that
				boolean isStreaming = false;
				if (audioCacheService != null) {
					CacheItem.CacheState cacheState = audioCacheService.getItemStatus(getCurrentFileUri());
					// Any of these states counts as already streaming or fetched, so Stream is not
					// offered; NONE or ERROR, for example, leave it in.
					isStreaming = (
							cacheState == CacheItem.CacheState.STREAMING ||
							cacheState == CacheItem.CacheState.DOWNLOADING ||
							cacheState == CacheItem.CacheState.DOWNLOADED ||
							cacheState == CacheItem.CacheState.PLAYING ||
							cacheState == CacheItem.CacheState.PAUSED
					);
				}
				if (!isStreaming) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// With audioService null, isPlayingCurrent is false, so the first operand is true
				// and audioService.isPlaying is never evaluated; Play is always added.
				if (audioService == null) {
					if (!isPlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrent() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind shows only when the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// audioCacheService is non-null here because of the outer check.
			if (audioCacheService.isCached(getCurrentFileUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Inflates the menu and keeps references to the items that updateMenuItems, updateGotoItem and
	 * onPrepareOptionsMenu toggle later. Share is either pinned to the action bar with its icon or
	 * removed entirely.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Remove the share menu option
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses this activity for a new launch. It refreshes the playlist from the manager, keeping
	 * the old one when the manager returns null, and shows the requested index only when the
	 * intent carries one.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist p = Podcast32770_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}
			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newIndex != -1) {
				showTrack(newIndex);
			}
		}
	}

	/**
	 * Actions that return true are carried out in place; share and preferences break out instead
	 * and start the intent they built.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(
							getCurrentFileUri(),
							false
					);
				} else {
					// Initiate the download without autoplay
					Intent downloadIntent = new Intent(
							"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class
					);
					downloadIntent.putExtra(
							"ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
							getCurrentFileUri()
					);
					downloadIntent.putExtra(
							"ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY",
							false
					);
					startService(downloadIntent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(
							getCurrentFileUri()
					);
				}
				return true;
			case R.id.rewind:
				if (isPlayingCurrent()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						// Reset cached position
						AudioItem cacheItem = playlist.getItem(trackIndex);
						if (cacheItem != null) {
							audioCacheService.setItemIndex(cacheItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(
							getCurrentFileUri()
					);
				} else {
					// Initiate the delete
					Intent deleteIntent = new Intent(
							"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class
					);
					deleteIntent.putExtra(
							"ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
							getCurrentFileUri()
					);
					startService(deleteIntent);
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int curIndex = playlist.getCurrentIndex();
					if (curIndex != -1) {
						showTrack(curIndex);
					} else {
						// Show error that no item in playlist is active
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					// Show error that no playlist exists
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.share:
				// Builds "title (artist, album, date) uri". For example, artist A with no album
				// and a parseable date gives "T (A, date) uri". An unparseable date is skipped,
				// and with no artist, album or date the title is used bare.
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem curItem = playlist.getItem(trackIndex);
					if (curItem != null) {
						String itemTitle = curItem.title;
						String artist = curItem.artist;
						String album = curItem.album;
						String date = curItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						if (hasArtist || hasAlbum || hasDate) {
							itemTitle += " (";
							// Add to title
							if (hasArtist) {
								itemTitle += artist;
								if (hasAlbum) {
									itemTitle += ", " + album;
								}
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								itemTitle += album;
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									itemTitle += DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							itemTitle += ")";
						}
						shareText = itemTitle + " " + curItem.uri;
					}
					// Set whenever a playlist exists, so a missing item yields empty text in place
					// of the window title.
					title = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent(
							"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null,
							getApplicationContext(),
							AudioService.class
					);
					startService(stopIntent);
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sets every item's visibility outright on each preparation. Goto shows when the service holds
	 * this list and the list's current index is set and differs from the shown one; for example,
	 * shown index 3 and current index 5 make it visible.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int curIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(sameList && curIndex != -1 && curIndex != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		if (cacheEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();

			AudioItem item = playlist.getItem(trackIndex);
			boolean isPodcastCacheable = (item != null && item.isRemote() && !audioCacheService.isCached(uri));

			if (downloadItem != null) {
				downloadItem.setVisible(isPodcastCacheable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isPodcastCacheable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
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

	/**
	 * Only the track index is saved; the playlist is fetched again from the manager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters: the playlist and track are shown first, the preferred mode is read, both
	 * services are bound, receivers are registered, and the seek bar is refreshed last with
	 * whatever service reference exists by then.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			// Get the shared playlist
			playlist = Podcast32770_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			Intent intent;
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}
		// The preference is read again on every start, so a change made in PodcastPreferences
		// applies on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to Service
		if (!audioServiceConnected && !audioBindPending) {
			audioBindPending = true;
			Intent playIntent = new Intent(
					"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START",
					null,
					getApplicationContext(),
					AudioService.class
			);
			playIntent.putExtra(
					"ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE",
					2
			);
			bindService(
					playIntent,
					audioConnection,
					Context.BIND_AUTO_CREATE
			);
		}

		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent cacheIntent = new Intent(
					"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class
			);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT marks this binding as important to the system.
			startService(cacheIntent);
			bindService(
					cacheIntent,
					audioCacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
			);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast32770_cache.dat");
		}

		// Register broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		// Usually runs before either connection completes, and then finds audioService null; the
		// audio connection callback calls updateSeekBar again.
		updateSeekBar();
	}

	/**
	 * Saves cache changes while the service reference still exists. It then unbinds each service
	 * only if bound and unregisters each receiver, resetting the flags and fields so that onStart
	 * can bind and register afresh. Clearing statusText and seekBar forces new lookups.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save any cache changes
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		// Unbind from service
		if (audioServiceConnected) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * An rgb of -1 leaves both backgrounds unchanged, but the text color is still applied; a
	 * titleColor of -1 makes applyTextColor fall back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTextColor(titleColor);
	}

	/**
	 * Reloads the content ad into the same layout that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);
	}

	/**
	 * Supplies the layout that the base class uses as this screen's content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
