/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar, a
 * status line and a download, cache and share menu. onStart binds to an audio playback service and
 * an audio cache service and registers three local broadcast receivers; onStop saves the cache,
 * unbinds and unregisters them. Each receiver callback checks that its broadcast concerns the
 * track at trackIndex and then refreshes the buttons, seek bar, time labels, status text or menu
 * items. Play and pause send intents to the playback service, while download, cancel and delete go
 * to the cache service directly or, when it is not bound, by intent. The playlist comes from
 * Podcast32771_PlaylistManager, or from the playback service when that service already holds this
 * podcast's playlist.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import ae.mivotro.AnasheedMishariAlafasyMp3.AudioService.PlaybackState;
import ae.mivotro.AnasheedMishariAlafasyMp3.CacheItem.CacheState;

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

/**
 * Detail screen built on AndromoActivity hooks: the base class calls setContentView(),
 * onToolbarSwatchReady and the analytics getters, while this class supplies the episode layout and
 * colors.
 */
public class Podcast32771_Episode extends AndromoActivity {
	/**
	 * Resolved once in onCreate through AppInfo and read afterwards only to build the screen name
	 * in loadTrack.
	 */
	int listId = -1;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable delegates to
	 * it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static flag read by onCreateContextMenu and onPrepareOptionsMenu; while it is false, the
	 * download context entries are not added and the download, cancel and delete options stay
	 * hidden.
	 */
	private static boolean downloadEnabled;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * May be replaced by the service's own Playlist object when isSamePlaylist matches, so that
	 * getCurrentIndex here follows the service's track changes.
	 */
	private Playlist playlist = null;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * audioBindPending is set before bindService and audioConnected in the connection callback;
	 * onStart binds only when both are false, which prevents a second bind while the first is in
	 * flight, and onStop clears both.
	 */
	private boolean audioConnected;
	private boolean audioBindPending;
	/**
	 * Same pair of flags for the cache service; cacheBound is set by the connection callback and
	 * both are cleared in onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * Index of the displayed item; it stays -1 until loadTrack finds an item. It is saved under
	 * TRACK_INDEX and compared against the service's current index throughout.
	 */
	private int trackIndex = -1;

	/**
	 * Replaced in onStart by the preference value, so the initial STREAM only applies until the
	 * first start.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Created with the activity, so its delayed runnables run on the same thread as the view code;
	 * the DELETED handler uses it to restore the status text later.
	 */
	private final Handler handler = new Handler();

	/**
	 * Toggled on each blink tick; stopBlinking does not reset it, so the next blink run may begin
	 * in either phase.
	 */
	private boolean blinkVisible;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private MenuItem goToTrackItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;


	/**
	 * Tint for the control icons and texts until applyColors replaces it with a theme-derived or
	 * swatch color.
	 */
	private int statusColor = -536870913;
	private int toolbarColor;

	/**
	 * Both listeners are created once so that updateButtons can swap them on the shared buttons
	 * area without allocating new ones.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();


	/**
	 * Receives playback-service broadcasts. Only STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED
	 * and ERROR change anything here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// State changes are applied only when the broadcast is for player type 2 (the value
			// this screen also sends in its service intents), carries an item matching the
			// playlist's current item, and the playlist's current index equals trackIndex.
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
				int playerType = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
				AudioItem item =
						(AudioItem) intent.getParcelableExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM");

				// Example: viewing track 3 while the service plays track 5 of the same playlist
				// makes getCurrentIndex 5, which is not 3, so the else branch shows 0:00 and the
				// play button instead of track 5's progress.
				if (playerType == 2 && playlist != null && item != null &&
						(playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem()))) {
					// Check state
					PlaybackState state = PlaybackState.valueOf(stateName);

					updateButtons(state == PlaybackState.Playing);
					// While preparing, "buffering" is shown only for a remote item that the cache
					// does not hold; a cached or local item keeps its previous status text.
					if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote() &&
									(audioCacheService == null ||
											!audioCacheService.isCached(audioItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					} else if (state == PlaybackState.Playing) {
						// Start monitoring progress
						updateSeekBar();
						// Stop blinking "current" text
						stopBlinking();

						// Get cache status
						String uri = getCurrentUri();
						// A known cache state such as DOWNLOADED wins over the generic PLAYING
						// label; see resolveCacheStatus.
						CacheState cacheState = resolveCacheStatus(uri, CacheState.PLAYING);

						updateStatusText(cacheState);
					} else if (state == PlaybackState.Paused) {
						// A paused track makes the current time blink and shows the paused label.
						startBlinking();
						updateStatusText(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						// Stopping clears the bar to 0 and 0:00, then the status falls back to the
						// cache state or STOPPED, which updateStatusText renders as empty text.
						resetProgress();
						stopBlinking();

						// Get cache status
						String uri = getCurrentUri();
						CacheState cacheState = resolveCacheStatus(uri, CacheState.STOPPED);

						updateStatusText(cacheState);
					}

					// The go-to-current-track option is only re-evaluated when playback starts,
					// since that is when the service's current index moves.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				} else {
					// Don't monitor progress of playlist different from ours
					resetProgress();
					updateButtons(false);
					stopBlinking();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are filtered by file URI rather than by track index, so a seek
				// on another track never moves this bar.
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
				if (isCurrentFile(uri)) {
					// The position uses the seek bar's units; loadTrack sets the bar's max to the
					// duration in seconds times 1000.
					int position = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					// Remember the position in the audio cache
					if (audioCacheService != null) {
						// Each reported position is stored in the cache, which is how
						// restoreProgress and updateSeekBar can show it after the service moves
						// on.
						audioCacheService.setItemIndex(uri, position);
					}
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)) {
				// This local trackIndex shadows the field. The view reloads only when the service
				// moved to a different track of this playlist, which avoids redrawing on repeats.
				int trackIndex = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);
				if (isPlaylistActive() && trackIndex != Podcast32771_Episode.this.trackIndex) {
					loadTrack(trackIndex);
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the playback service is bound.
				if (audioService != null) {
					updateStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives file-downloader broadcasts. Every handled action carries FROM_URI and is ignored
	 * unless that URI is non-empty and equals the displayed item's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();

			if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					long downloaded = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0L);
					// With a known total the status reads "x of y" and the bar shows progress.
					// Example: 2 MB of 5 MB keeps the bar visible, while 5 of 5 makes progress
					// equal max and hides it.
					if (total > 0) {
						setStatusMessage(
								TimeFormatter.formatByteProgress(context, downloaded, total,
										context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both byte counts go through the same conversion, so the bar's ratio
						// matches downloaded over total while fitting the ProgressBar's int range.
						int progress = TimeFormatter.toProgressUnits(downloaded);
						int max = TimeFormatter.toProgressUnits(total);
						// The progress bar is looked up lazily because this receiver may fire
						// before any other code has found it.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(
								TimeFormatter.formatBytes(context, downloaded,
										context.getString(R.string.downloading_x_bytesize)));
					}
					// Called after each progress tick; updateMenuItems invalidates the menu only
					// when a visibility actually changes, so frequent ticks stay cheap.
					updateMenuItems();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
					// A non-empty error text from the downloader is preferred over the generic
					// error label.
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						updateStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Starts playback in the preferred mode. The same instance is attached to the play button and,
	 * when not playing, to the buttons area.
	 */
	final class PlayClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playMode);

			String analyticsName = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is on this playlist and track; see pausePlayback.
	 */
	final class PauseClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Receives audio-cache broadcasts. Apart from LOADED, each branch acts only when the
	 * broadcast's URI equals the displayed item's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();

			if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
				// Only the two cache files this screen selects in its connection callback and
				// onStart trigger a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast32771_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {

					updateMenuItems();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {


					hideDownloadProgress();
					updateMenuItems();

					updateStatusText(CacheState.DOWNLOADED);


					// The playback position is saved together with DOWNLOADED so a later play
					// resumes where listening stopped. The position is -1 while the audio service
					// is not on this track, and then only the state is written.
					if (audioCacheService != null && playlist != null) {
						// Get playback position
						int position = -1;
						// isPlayingCurrentTrack checks that audioService is non-null, so the
						// dereference below is guarded.
						if (isPlayingCurrentTrack()) {
							position = audioService.getCurrentPosition();
						}
						if (position != -1) {
							audioCacheService.setItemIndexAndStatus(uri, position, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setItemStatus(uri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action)) {
				// After a delete the message stays for 4.5 s, then the runnable restores a status
				// that matches the current playback or cache state.
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The runnable reads the fields when it runs, so it uses whichever
						// services are bound 4.5 s later; with neither service bound it only
						// refreshes the menu.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											CacheState state =
													audioCacheService.getItemStatus(getCurrentUri());
											updateStatusText(state);
										}
									}
								} else {
									if (audioCacheService != null) {
										CacheState state = audioCacheService.getItemStatus(getCurrentUri());
										updateStatusText(state);
									}
								}

								updateMenuItems();
							}
						}, 4500L);
					}
					// A long toast also confirms the deletion, since the status text is replaced
					// after the delay.
					Toast.makeText(Podcast32771_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
							.show();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						updateStatusText(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries its URI in the FILE extra, not FROM_URI like the other
				// cache actions.
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String statusName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");
					if (statusName != null) {
						// CacheState.valueOf throws on a name that is not a constant, so only
						// valid names may be sent here.
						CacheState state = CacheState.valueOf(statusName);
						updateStatusText(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Playback service binding. On connect it reconciles this screen's playlist with the service's
	 * playlist, and on disconnect it drops the reference.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds the service through a reference that can yield null. In that case
			// audioConnected stays false and nothing else is touched.
			audioService = (AudioService) binder.serviceReference.get();

			if (audioService == null) {
				return;
			}

			audioConnected = true;

			// Refreshes the bar at once so a track already playing shows its live position and
			// restarts the one-second refresh loop.
			updateSeekBar();

			// Four cases: an empty service gets our playlist; the same playlist makes us adopt the
			// service's instance; a different idle playlist is replaced by ours; a different
			// playlist that is preparing, playing or paused is left untouched, so another
			// podcast's playback is not interrupted.
			if (playlist != null) {
				// Check that service playlist is the same as ours
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// Load this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Same playlist
					playlist = currentPlaylist;
				} else if (currentPlaylist.state != PlaybackState.Preparing &&
						currentPlaylist.state != PlaybackState.Playing &&
						currentPlaylist.state != PlaybackState.Paused) {
					// Load this playlist while the other one is idle
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so onPrepareOptionsMenu recomputes the go-to-track
				// item with the service now bound.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// If the requested track is paused, check if we have the correct playing file
					if (playlist != null && playlist.getCurrentIndex() == trackIndex &&
							audioService.state == PlaybackState.Paused) {
						AudioItem playingItem = playlist.getCurrentItem();
						if (playingItem != null && playingItem.isSameItem(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}
			} else {
				// Get/load playlist from the service if it is the same podcast
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					int currentPlayerType = audioService.getPlayerType();
					if (currentPlayerType == 2) {
						String className = Podcast32771_Episode.this.getClass().getName();
						if (className.equals(currentPlaylist.activityClassName) ||
								className.contains(currentPlaylist.classNameFragment)) {
							playlist = currentPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioConnected = false;
			audioService = null;
		}
	};

	/**
	 * Cache service binding. On connect it selects the cache files, shows the item's cache status
	 * and restores its saved position.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;

			if (audioCacheService != null) {
				// Order matters: the shared cache file is selected first, then this podcast's own
				// cache file is merged into it. Status lookups below depend on both.
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast32771_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Update status
						updateCacheStatus(item.uri);

						// Restore saved position only if this track is not the one playing
						boolean playing = false;
						// When the playback service is on this track, updateSeekBar already shows
						// the live position, so the saved position is skipped to avoid jumping the
						// bar backwards.
						if (audioService != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.currentTrackIndex == trackIndex) {
								playing = true;
							}
						}
						if (!playing) {
							restoreProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Blinks the current-time text by flipping its visibility on each tick; stopBlinking forces it
	 * visible so it never stays hidden.
	 */
	private BlinkController blinkHelper =
			new BlinkController(new Runnable() {
				@Override
				public void run() {
					if (timeCurrentText != null) {
						timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * One-second refresh loop for the seek bar. It updates the views only while the service is on
	 * this playlist and track, and it reposts itself only while the service is playing, so a pause
	 * or stop ends the chain until updateSeekBar starts it again.
	 */
	private Runnable progressUpdater =
			new Runnable() {
				@Override
				public void run() {
					if (seekBar != null && audioService != null) {
						if (audioService.isPlaying() || audioService.isPaused()) {
							boolean playing = false;
							if (playlist != null) {
								if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
										audioService.currentTrackIndex == trackIndex) {
									playing = true;
								}
							}

							if (playing) {
								int position = audioService.getCurrentPosition();

								// Zero or negative positions are shown as 0:00. Example: 65000 is
								// formatted by TimeFormatter, while -1 shows 0:00.
								if (position > 0) {
									seekBar.setProgress(position);
									setCurrentTime(TimeFormatter.formatTime(position));
								} else {
									seekBar.setProgress(0);
									setCurrentTime("0:00");
								}
							}

							// Keep refreshing progress while audioService is still playing
							if (audioService.isPlaying()) {
								// Posting on the seek bar ties the callback to that view; onStop
								// sets seekBar to null so a later run skips the update.
								seekBar.postDelayed(progressUpdater, 1000);
							}
						}
					}
				}
			};

	/**
	 * Swatch callback from the base class. A statusBarColor of -1 leaves the backgrounds
	 * unchanged, and the text color is always passed on to applyColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarTextColor) {
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;

			// Update Now Playing controls
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}

			// Update header
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(toolbarTextColor);
	}

	/**
	 * Tints the play and pause icons and five text views with statusColor. With -1, the color is
	 * derived from the theme's toolbar text color; if the theme has no toolbar theme (id 0),
	 * statusColor keeps its previous value.
	 */
	private void applyColors(int statusbarTextColor) {
		if (statusbarTextColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int textColorId = ThemeUtils.getThemeTextColor(this, toolbarTheme);
				int iconsBrightness = ThemeUtils.toIconColor(textColorId);
				statusbarTextColor = iconsBrightness;
				statusColor = statusbarTextColor;
			}
		} else {
			statusColor = statusbarTextColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(statusColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(statusColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(statusColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(statusColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(statusColor);
		}
	}

	/**
	 * Inflates the controls into the stub, wires the play and pause listeners, registers the
	 * controls for the context menu and resolves the list id. Loading the track itself is left to
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32771_activity_title);

		// Inflate the audio controls, hide the stub if nothing was inflated
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is swapped for the episode_controls layout; if nothing is inflated the stub
			// is hidden so it takes no space.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(STUB_ID);

			View inflatedStub = stub.inflate();
			if (inflatedStub == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);

			// Registering the controls for the context menu means a long press opens
			// onCreateContextMenu with the play, download and delete actions.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);

			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Get list ID
		if (listId == -1) {
			listId = AppInfo.getActivityId(this, "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771");
		}

		// Restore instance state
		if (savedInstanceState != null) {
			// Restore current track index
			trackIndex = savedInstanceState.getInt(TRACK_INDEX);
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Load track from Intent parameter
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// Update playlist from singleton
				playlist = Podcast32771_PlaylistManager.getCurrentPlaylist();

				loadTrack(trackIndex);
			}
		}

		// Load ads into the content ad section
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Colors the controls from the theme first; onToolbarSwatchReady may recolor them later.
		applyColors(-1);
	}

	/**
	 * Fills every episode view for the given index and makes it the current trackIndex. An index
	 * for which getItem returns null leaves both the views and trackIndex unchanged.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;

				String trackTitle = item.title;
				String desc = item.description;
				String date = "";
				// A parseable date becomes a relative span at minute resolution with abbreviated
				// month; an unparseable string is shown as given; a missing date hides the date
				// view.
				if (item.date != null && item.date.length() > 0) {
					Date dt = DateParser.parse(item.date);
					Date now = new Date();
					if (dt != null) {
						CharSequence dateText = DateUtils.getRelativeTimeSpanString(dt.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
						date = dateText.toString();
					} else {
						date = item.date;
					}
				}

				// Set title
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackTitle);
				}

				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The display is one-based: index 0 in a playlist of 12 gives the arguments 1
					// and 12 to the x_of_y string.
					String trackText =
							getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.date_text);
				if (date == null || date.length() <= 0) {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}

				// Set description
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					textView.setText(
							desc != null ? desc : getString(R.string.no_description));
				}

				View artistHeadingDivider = findViewById(R.id.artist_heading);
				View artistDivider = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				// HARD-CODING ARTIST
				String artist = "";
				if (artist != null && artist.length() > 0) {
					if (artistHeadingDivider != null) {
						artistHeadingDivider.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingDivider != null) {
						artistHeadingDivider.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Update status
				updateCacheStatus(item.uri);

				// Hide download progress
				CacheState state = getCacheState(item.uri);
				// A download in progress keeps its bar visible; any other state hides a bar left
				// over from a previous track.
				if (state != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Restore saved playback position
				restoreProgress(item.uri);

				// Set duration according to the item
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGoToTrackItem();
				updateMenuItems();

				updateFromService();

				getActivityTitleForAnalytics();
				String screenName = "Podcast (" + AppInfo.getActivityName(this, listId) + ")";
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Call superclass so view hierarchy can be saved.
		super.onSaveInstanceState(outState);

		// Save current track index
		outState.putInt(TRACK_INDEX, trackIndex);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Class names for the parent lookup come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		// This activity includes toolbar in its layout
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Bundle key for instance state only; the launch intents use the separate "TRACK_INDEX" extra.
	 */
	private static final String TRACK_INDEX = "Track";

	private final static int STUB_ID = -1;

	/**
	 * Start-up order: take the playlist, reload the track view, read the play mode preference,
	 * bind both services, register the receivers, then refresh the seek bar. The services bind
	 * asynchronously, so loadTrack here usually runs without them and the connection callbacks
	 * fill in status later.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Check global playlist
		if (playlist == null) {
			// Update playlist from singleton
			playlist = Podcast32771_PlaylistManager.getCurrentPlaylist();
		}

		// Reload track view
		if (playlist != null) {
			// A kept trackIndex wins over the intent. An intent without TRACK_INDEX (-1) loads
			// nothing, and the view keeps its layout defaults.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				// Load track from Intent parameter
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Check preferences for default playback mode
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the playback service
		if (!audioConnected && !audioBindPending) {
			// The pending flag is set before binding so that a second onStart before the callback
			// does not bind twice.
			audioBindPending = true;
			Intent serviceIntent =
					new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null, getApplicationContext(),
							AudioService.class);
			// Player type 2 is the value the receivers and connection callback compare against
			// when deciding whether the service's state belongs to this screen.
			serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Start the audio cache service and bind to it
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent serviceIntent =
					new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null,
							getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(serviceIntent);

			bindService(serviceIntent, audioCacheConnection,
					BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			// Already bound, set the cache filenames
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast32771_cache.dat");
		}

		// Attach broadcast receiver
		if (audioReceiver == null) {
			IntentFilter filter =
					new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter filter =
					new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter =
					new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// A no-op until the playback service is bound; the connection callback calls it again at
		// that point.
		updateSeekBar();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Reverses onStart: saves the cache, unbinds both services, unregisters the receivers and
	 * forgets views that are looked up again on demand.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before the unbinding below sets audioCacheService to null, so it must
		// stay first.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		// Unbind from the audio service
		if (audioConnected) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindPending = false;
			audioService = null;
		}

		// Unbind from the cache service
		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these references forces a fresh findViewById on the next use, and stops
		// progressUpdater from touching the old bar.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses this screen for a new launch intent. The playlist is replaced only when the manager
	 * has one, and the track changes only when the intent carries TRACK_INDEX.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// Update playlist from singleton
			Playlist playlist = Podcast32771_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Returns the cache's status for the URI unless it is NONE or the cache is unbound. Example:
	 * while playing a downloaded file it returns DOWNLOADED, and for an uncached file it returns
	 * the given PLAYING.
	 */
	private CacheState resolveCacheStatus(String uri, CacheState currentStatus) {
		CacheState status;
		if (audioCacheService != null) {
			status = audioCacheService.getItemStatus(uri);
		} else {
			status = CacheState.NONE;
		}
		if (status != CacheState.NONE) {
			return status;
		} else {
			return currentStatus;
		}
	}

	/**
	 * Chooses between the live service position and the cached position, reattaches the drag
	 * listener and sets the play or pause button. Nothing happens until both the bar exists and
	 * the playback service is bound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(
				R.id.seekbar);

		if (seekBar != null && audioService != null) {
			// Show the service position only when it has prepared this track,
			// otherwise show the position saved in the audio cache

			// Check audioService playlist
			boolean sameList = false;
			boolean sameTrack = false;
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					sameList = true;
				}
			}
			if (sameList) {
				if (audioService.currentTrackIndex == trackIndex) {
					sameTrack = true;
				}
			}

			// The live position is used only when the service has prepared media and is on this
			// playlist and track; otherwise the bar would show another track's progress.
			if (audioService.isPrepared() && sameTrack) {
				// Calculate seek bar indicator position
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getCurrentPosition();

				// Update seekbar position and current time
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				if (totalTime > 0) {
					setTotalTime(TimeFormatter.formatTime(totalTime));
				} else {
					setTotalTime("0:00");
				}

				// Keep refreshing progress while audioService is still playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Check cache states
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getItemIndex(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the old one on every call, so only one is ever attached to
			// the bar.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. They seek the service only when it is on this track,
					// but the position is always shown and saved to the cache, so a later play
					// starts from the dragged point through getSeekPosition.
					if (fromUser && audioService != null) {
						boolean playing = false;
						boolean sameList = false;
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								sameList = true;
							}
						}
						if (sameList && audioService.currentTrackIndex == trackIndex) {
							playing = true;
						}

						if (playing) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));

						// Remember the new position in the audio cache
						if (audioCacheService != null) {
							audioCacheService.setItemIndex(getCurrentUri(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Check if playback is started from this playlist
			boolean playing = false;
			// The pause button appears only when the service is playing this exact track, not
			// merely any track.
			if (audioService.isPlaying() && sameTrack) {
				playing = true;
			}
			updateButtons(playing);
		}
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Requires timeCurrentText to be found; before setCurrentTime has looked it up, the blinker is
	 * not stopped here.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && timeCurrentText != null) {
			blinkHelper.stop();

			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the service's current state to the views directly instead of waiting for a
	 * broadcast. Unlike STATE_CHANGED, it does not check that the service is on this track.
	 */
	private void updateFromService() {
		if (audioService != null) {
			updateButtons(audioService.isPlaying());

			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();

				String uri = getCurrentUri();
				CacheState cacheState = resolveCacheStatus(uri, CacheState.PLAYING);

				updateStatusText(cacheState);
			} else if (state == PlaybackState.Paused) {
				startBlinking();
				updateStatusText(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();

				String uri = getCurrentUri();
				CacheState cacheState = resolveCacheStatus(uri, CacheState.STOPPED);

				updateStatusText(cacheState);
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() &&
							(audioCacheService == null ||
									!audioCacheService.isCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Plays the displayed track. Local and asset items are played directly. For remote, non-live
	 * items: a cached file is played, STREAM mode streams, and otherwise a download is started if
	 * canDownload allows it. Every play request carries the seek bar position.
	 */
	private void startPlayback(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The playlist is handed to the service and made active before any intent, so the
				// TRACK_INDEX extra indexes into this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							if (audioCacheService.isCached(item.uri)) {
								// Play the cached file
								Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY",
										null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
								// The start position is the seek bar's progress, which may be the
								// restored or dragged position; it is also saved to the cache.
								int seekPosition = getSeekPosition();
								serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
								audioCacheService.setItemIndex(item.uri, seekPosition);
								// Shows STREAMING only if the service is already streaming this
								// same file, otherwise PLAYING.
								updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								startAudioService(serviceIntent);
								return;
							}
							if (mode == PlayerType.STREAM) {
								// Stream the file
								Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY",
										null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
								audioCacheService.setItemIndex(item.uri, seekPosition);
								// Mirror of the cached case: shows PLAYING only if the service is
								// already playing this file locally, otherwise STREAMING.
								updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
								startAudioService(serviceIntent);
								return;
							}
							if (canDownload(item.uri)) {
								// Download the file before playing it
								String uri = item.uri;
								if (uri != null && uri.length() > 0) {
									// Downloads need external storage; without it a toast is shown
									// and nothing starts.
									if (NetworkPolicy.isExternalStorageAvailable()) {
										audioCacheService.setItemIndex(item.uri, getSeekPosition());
										// Passes true here, while the Download menu entries pass
										// false; a false return from downloadFile shows a toast.
										if (!audioCacheService.downloadFile(uri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// Remote items need the cache service to choose between cached,
							// streamed and downloaded playback, so nothing plays while it is
							// unbound.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Play the file directly
					Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setItemIndex(item.uri, seekPosition);
					}
					updateStatusText(CacheState.PLAYING);
					startAudioService(serviceIntent);
				}
			}
		}
	}

	/**
	 * Sends the play intent, then either binds (the connection callback refreshes the bar later)
	 * or, if already bound, refreshes the bar now.
	 */
	private void startAudioService(Intent serviceIntent) {
		startService(serviceIntent);
		if (!audioConnected) {
			audioBindPending = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	/**
	 * Shows exactly one of the play and pause buttons, and points the surrounding buttons area at
	 * the opposite action: pause while playing, play otherwise.
	 */
	private void updateButtons(boolean playing) {
		// Get the button views if not set
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		// Attach appropriate listener to "music controls" button area
		View parentView = buttonsView;
		if (parentView != null) {
			parentView.setOnClickListener(playing ? pauseListener : playListener);
		}

		// Update button visibility
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Check cache states
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, CONTEXT_MENU_ITEM_ID_DOWNLOAD_AND_PLAY,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_ITEM_ID_DOWNLOAD,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, CONTEXT_MENU_ITEM_ID_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}
				if (canStream(getCurrentUri())) {
					addMenuItem(menu, CONTEXT_MENU_ITEM_ID_STREAM,
							R.string.audio_context_menu_stream);
				}

				// Pause and stop apply only when the service is on this track;
				// isPlayingCurrentTrack is false when audioService is null, which guards the calls
				// after it.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_ITEM_ID_PAUSE,
							R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_MENU_ITEM_ID_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					// audioService is null here, so isPlayingCurrentTrack is false and the ||
					// stops before audioService is used; Play is always added.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_ITEM_ID_PLAY,
								R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_ITEM_ID_PLAY,
								R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_ITEM_ID_PAUSE,
								R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_MENU_ITEM_ID_STOP,
								R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only when the bar shows a position past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CONTEXT_MENU_ITEM_ID_REWIND,
						R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentUri())) {
				addMenuItem(menu, CONTEXT_MENU_ITEM_ID_DELETE,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item unless one with the same id is already present, so a menu built twice has no
	 * duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resourceId);
		}
	}

	/**
	 * Context item ids dispatched by onContextItemSelected. They must stay distinct from one
	 * another.
	 */
	private final static int CONTEXT_MENU_ITEM_ID_PLAY = 15;
	private final static int CONTEXT_MENU_ITEM_ID_PAUSE = 16;
	private final static int CONTEXT_MENU_ITEM_ID_STOP = 17;
	private final static int CONTEXT_MENU_ITEM_ID_REWIND = 18;
	private final static int CONTEXT_MENU_ITEM_ID_DOWNLOAD = 12;
	private final static int CONTEXT_MENU_ITEM_ID_DOWNLOAD_AND_PLAY = 11;
	private final static int CONTEXT_MENU_ITEM_ID_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXT_MENU_ITEM_ID_DELETE = 19;
	private final static int CONTEXT_MENU_ITEM_ID_STREAM = 14;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case CONTEXT_MENU_ITEM_ID_DOWNLOAD:
				// Bound: the cache service downloads directly. Unbound: the same request goes out
				// as a DOWNLOAD intent with AUTOPLAY false.
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUri(), false);
				} else {
					Intent serviceIntent =
							new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
					serviceIntent
							.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);

					startService(serviceIntent);
				}
				return true;
			case CONTEXT_MENU_ITEM_ID_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						// A fresh request code keeps this PendingIntent from replacing an earlier
						// one for another track, since PendingIntents that differ only in extras
						// are otherwise matched.
						int requestCode = IdGenerator.nextId();
						PendingIntent autoplayIntent =
								Podcast32771.createPlayPendingIntent(this,
										playlist, trackIndex, item1.title,
										requestCode);
						if (audioCacheService != null) {
							// The play-on-completion intent goes with the request either to
							// enqueueDownload or in the intent extras when the cache service is
							// unbound.
							audioCacheService.enqueueDownload(getCurrentUri(), false, true, autoplayIntent);
						} else {
							Intent serviceIntent =
									new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
							serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
									getCurrentUri());
							serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
							serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT",
									autoplayIntent);

							startService(serviceIntent);
						}
						break;
					}
				}
				return true;
			case CONTEXT_MENU_ITEM_ID_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case CONTEXT_MENU_ITEM_ID_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					Intent serviceIntent =
							new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
				return true;
			case CONTEXT_MENU_ITEM_ID_PLAY:
				startPlayback(playMode);
				break;
			case CONTEXT_MENU_ITEM_ID_STREAM:
				startPlayback(PlayerType.STREAM);
				break;
			case CONTEXT_MENU_ITEM_ID_PAUSE:
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case CONTEXT_MENU_ITEM_ID_STOP:
				// Stop is sent only while the service holds this playlist, so another podcast's
				// playback is not stopped from here.
				if (isPlaylistActive()) {
					Intent intent1 = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent1);
				}
				return true;
			case CONTEXT_MENU_ITEM_ID_REWIND:
				// Rewind acts only on the track the service is on: it seeks to 0, clears the
				// cached position, then resets the bar and time text.
				if (isPlayingCurrentTrack()) {
					audioService.seekTo(0);

					// Reset listened position in audio cache
					if (audioCacheService != null && playlist != null) {
						AudioItem item3 = playlist.getItem(trackIndex);
						if (item3 != null) {
							audioCacheService.setItemIndex(item3.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		String analyticsName = getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Get menu items
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		// Check if sharing is allowed/enabled
		if (shareEnabled) {
			// If share item is visible, set as action and icon
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Disable sharing
			menu.removeItem(R.id.share);
		}

		// The base class's three-argument variant finishes menu creation.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" item
		if (goToTrackItem != null) {
			if (playlist == null || audioService == null) {
				goToTrackItem.setVisible(false);
			} else {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();

				goToTrackItem
						.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
			}
		}

		// Download options are shown only for remote items not in the cache. Here cancel is shown
		// while queued or downloading.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean streamableNotCached = audioItem != null && audioItem.isRemote()
					&& !audioCacheService.isCached(uri);

			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(streamableNotCached && canDownload(uri));
			}

			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(streamableNotCached && isQueuedOrDownloading(uri));
			}

			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(audioCacheService.isCached(getCurrentUri()));
			}
		} else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}

			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}

			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Brings the download, cancel and delete items up to date and invalidates the options menu
	 * only when a visibility actually changed. Cancel here is shown only while downloading, not
	 * while queued.
	 */
	private void updateMenuItems() {
		boolean changed = false;

		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean streamableNotCached = audioItem != null && audioItem.isRemote()
					&& !audioCacheService.isCached(uri);

			if (downloadMenuItem != null) {
				boolean visible = downloadMenuItem.isVisible();
				boolean newVisible = streamableNotCached && canDownload(uri);
				if (visible != newVisible) {
					downloadMenuItem.setVisible(newVisible);

					changed = true;
				}
			}

			if (cancelDownloadMenuItem != null) {
				boolean visible = cancelDownloadMenuItem.isVisible();
				// Uses isDownloading here, while onPrepareOptionsMenu uses isQueuedOrDownloading;
				// the next menu preparation can therefore show cancel for a queued item as well.
				boolean newVisible = streamableNotCached && isDownloading(uri);
				if (visible != newVisible) {
					cancelDownloadMenuItem.setVisible(newVisible);

					changed = true;
				}
			}

			if (deleteMenuItem != null) {
				boolean visible = deleteMenuItem.isVisible();
				boolean newVisible = audioCacheService.isCached(getCurrentUri());
				if (visible != newVisible) {
					deleteMenuItem.setVisible(newVisible);

					changed = true;
				}
			}
		} else {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);

				changed = true;
			}

			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);

				changed = true;
			}

			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);

				changed = true;
			}
		}

		if (changed) {
			// If items were changed, force options menu refresh
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.rewind:
				if (isPlayingCurrentTrack()) {
					audioService.seekTo(0);

					// Reset listened position in audio cache
					if (audioCacheService != null && playlist != null) {
						AudioItem item3 = playlist.getItem(trackIndex);
						if (item3 != null) {
							audioCacheService.setItemIndex(item3.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUri(), false);
				} else {
					Intent serviceIntent =
							new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
					serviceIntent
							.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					Intent serviceIntent =
							new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.share:
				// Builds the text to share. Example: title "Ep", author "A", artist "B" and a
				// parseable date give "Ep (A, B, <short date>) <uri>". A date that cannot be
				// parsed is left out, so only a date that fails to parse gives "Ep () <uri>".
				String subject = "";

				// Get title
				String name = getTitle().toString();

				// Get current podcast details
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String author = audioItem.author;
						String artist = audioItem.artist;
						String date = audioItem.date;

						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if (hasAuthor || hasArtist || hasDate) {
							String namePart = title + " (";
							if (hasAuthor) {
								namePart += author;
								if (hasArtist) {
									namePart += ", " + artist;
								}
								if (hasDate) {
									Date dt = DateParser.parse(date);
									if (dt != null) {
										namePart += ", " + DateUtils.formatDateTime(this,
												dt.getTime(), DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasArtist) {
								namePart += artist;
								if (hasDate) {
									Date dt = DateParser.parse(date);
									if (dt != null) {
										namePart += ", " + DateUtils.formatDateTime(this,
												dt.getTime(), DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date dt = DateParser.parse(date);
								if (dt != null) {
									namePart += DateUtils.formatDateTime(this, dt.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							namePart += ")";

							title = namePart;
						}

						subject = title + " ";
						subject += audioItem.uri;
					}

					// With a playlist, name becomes the subject, which is empty when no item is
					// loaded. Without a playlist it keeps the screen title.
					name = subject;
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, name));
				startActivity(sendIntent);
				return true;
			case R.id.preferences:
				Intent intent1 = new Intent(this, PodcastPreferences.class);
				startActivity(intent1);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True when the bound service holds the same playlist, on any track.
	 */
	private boolean isPlaylistActive() {
		boolean playlistActive = false;
		if (audioService != null && playlist != null) {
			playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return playlistActive;
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the displayed track, whether
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Example: NONE, ERROR or CANCELLED allow a download, while QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING refuse it. An unbound cache always refuses.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {

			return false;
		}

		CacheState status = audioCacheService.getItemStatus(uri);

		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING &&
				status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}

	/**
	 * Returns NONE while the cache service is unbound, which loadTrack treats as not downloading.
	 */
	private CacheState getCacheState(String uri) {
		CacheState status = CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getItemStatus(uri);
		}

		return status;
	}

	/**
	 * Streaming is offered unless the item is already streaming, downloading, downloaded, playing
	 * or paused, or the cache is unbound.
	 */
	private boolean canStream(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState status = audioCacheService.getItemStatus(uri);

		return status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
				status != CacheState.DOWNLOADED &&
				status != CacheState.PLAYING && status != CacheState.PAUSED;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState status = audioCacheService.getItemStatus(uri);

		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState status = audioCacheService.getItemStatus(uri);

		return status == CacheState.DOWNLOADING;
	}

	/**
	 * Marks the item PAUSED in the cache before sending PAUSE, and does both only when the service
	 * is on this playlist and track.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			boolean playing = false;
			boolean sameList = false;
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					sameList = true;
				}
			}
			if (sameList && audioService.currentTrackIndex == trackIndex) {
				playing = true;
			}

			if (playing) {
				// Mark the file as paused in the audio cache
				if (audioCacheService != null) {
					audioCacheService.setItemStatus(getCurrentUri(), CacheState.PAUSED);
				}

				// Pause playback
				Intent serviceIntent =
						new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE", null,
								getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Finds the bar if needed, then sets it to 0 and the time text to 0:00; the text is set even
	 * when no bar is found.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(
					R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Compares against the playlist's current index, which follows the service only when the
	 * playlist object is shared with it.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Returns 0 when no seek bar is found.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Returns an empty string when there is no playlist or item. URI checks such as isCurrentFile
	 * reject empty strings, so no broadcast can match an unloaded screen.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Does nothing while the cache is unbound; the cache connection callback calls it again once
	 * bound.
	 */
	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getItemStatus(uri);
			updateStatusText(status);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its own label from getLabel.
	 */
	private void updateStatusText(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Only positions above 0 move the bar, so a saved 0 or a missing entry leaves the current bar
	 * value as it is.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int position = audioCacheService.getItemIndex(uri);
			if (position > 0) {
				// Update seek position indicator
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			}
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

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Shows go-to-track when a track is loaded and the service holds this playlist on a different
	 * index. The menu is invalidated only when the visibility flips.
	 */
	private void updateGoToTrackItem() {
		// "Go to current track" title
		if (goToTrackItem != null) {
			boolean goToVisible = goToTrackItem.isVisible();
			boolean goToNeedVisible = false;
			if (audioService != null && trackIndex != -1) {
				if (isPlaylistActive()) {
					if (!isCurrentTrack()) {
						goToNeedVisible = true;
					}
				}
			}
			if (goToVisible != goToNeedVisible) {
				// Show or hide that menu item
				goToTrackItem.setVisible(goToNeedVisible);

				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Both time setters find their view lazily and do nothing if the layout lacks it.
	 */
	private void setTotalTime(String totalTime) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalText != null) {
			timeTotalText.setText(totalTime);
		}
	}

	private void setCurrentTime(String seekPosition) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentText != null) {
			timeCurrentText.setText(seekPosition);
		}
	}

	/**
	 * Lazy accessor; callers check it for null before using the seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Fixed type and title strings for the base class's analytics reporting.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32771_activity_title);
	}

}
