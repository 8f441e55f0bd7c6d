/*
 * An Android screen that shows one episode of a podcast playlist and controls its playback, seek
 * position, download and cache state. onStart binds to AudioService for playback and
 * AudioCacheService for downloaded files, and registers local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters them. Either service can be unbound at any moment, so most
 * actions call the bound service directly when they can and otherwise send a start-service intent.
 * The fields playlist and trackIndex hold the shown episode and are read by nearly every method.
 * showTrack is the main refresh path, while the three receivers and the progress runnable update
 * single views as events arrive.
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

public class Podcast32769_Episode extends AndromoActivity {

	/**
	 * Gates the download entries in both the context menu and the options menu. Being static, it
	 * is shared by every instance of this screen.
	 */
	private static boolean downloadEnabled;

	/**
	 * Set from the binder in audioConnection and cleared in onStop or on disconnect, so every use
	 * must allow for null.
	 */
	private AudioService audioService;
	/**
	 * True only once onServiceConnected has obtained a non-null service. onStop unbinds only when
	 * this is set.
	 */
	private boolean audioBound;
	/**
	 * Set before bindService is called, so a second onStart or startAudioIntent does not bind
	 * again while the first connection is still pending.
	 */
	private boolean audioBindPending;
	private AudioServiceReceiver audioReceiver;

	private AudioCacheService audioCacheService;
	/**
	 * True once cacheConnection has connected. In onStart it picks between binding the cache
	 * service and just switching its cache files.
	 */
	private boolean cacheBound;
	/**
	 * Stops onStart from issuing a second bind while the cache connection is still in flight.
	 */
	private boolean cacheBindPending;
	private AudioCacheServiceReceiver cacheReceiver;

	private FileDownloaderReceiver downloaderReceiver;
	private int textColor = -536870913;

	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means the id has not been looked up yet. onCreate resolves it through
	 * AppInfo.getActivityId.
	 */
	int playlistId = -1;
	private Playlist playlist;
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown. Only showTrack assigns it
	 * from a valid item, and onCreate may restore it from saved state. It is saved under the
	 * "Track" key.
	 */
	private int trackIndex = -1;

	/**
	 * Phase of the blink on the current-time label, flipped on every run of the blinker runnable.
	 */
	private boolean blinkOn;

	private TextView timeTotal;
	private TextView timeCurrent;
	private TextView statusText;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Holds STREAM only until onStart replaces it with the user's default from PodcastPreferences.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Runs the delayed status refresh that follows a deleted download.
	 */
	private final Handler handler = new Handler();

	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the options
	 * menu is inflated, so each use checks for null.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * While false, onCreateOptionsMenu removes the share entry.
	 */
	private boolean shareEnabled = false;

	private int toolbarColor;

	private ProgressBar downloadProgress;

	private View buttonsView;

	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/**
	 * Handles the numeric ids 11 to 19 that onCreateContextMenu adds. Cache actions go straight to
	 * AudioCacheService when it is bound. Otherwise the same request is sent as a start-service
	 * intent carrying the file URI, so the service can carry it out on its own.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		PendingIntent pendingIntent;
		switch (menuItem.getItemId()) {

		// Downloads the episode and asks for playback when it finishes. The PendingIntent reopens
		// this playlist and track once the file is cached.
		case 11: // DownloadAndPlay

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {

					// A fresh request code keeps this PendingIntent separate from earlier ones
					// that have the same target.
					int playIntentRequestCode = IdGenerator.nextId();
					pendingIntent = Podcast32769.createPlayPendingIntent(this, playlist,
							trackIndex, audioItem.title, playIntentRequestCode);
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(getCurrentFile(),
								false, true, pendingIntent);
					} else {
						// Fallback while the cache service is unbound: the DOWNLOAD action with
						// AUTOPLAY true and the play PendingIntent as extras.
						Intent intent = new Intent(
								"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
								getCurrentFile());
						intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
						intent.putExtra(
								"ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT",
								pendingIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;

		// Download only. AUTOPLAY false means no playback follows.
		case 12: // Download
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFile(), false);
			} else {
				Intent intent = new Intent(
						"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		// With no bound cache service there is nothing to cancel, so this is a no-op.
		case 13: // CancelDownload
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;

		case 14: // Stream
			playItem(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;

		// Uses the default play mode, so playItem may stream or start a download depending on the
		// preference and cache state.
		case 15: // Play
			playItem(playMode);
			getActivityTitleForAnalytics();
			return true;

		case 16: // Pause
			if (isPlayingCurrent()) {
				pausePlayback();
			}
			return true;

		case 17: // Stop
			// STOP is sent whenever the service holds this playlist, even if it is playing a
			// different track of it.
			if (isPlayingPlaylistCurrent()) {
				Intent intent = new Intent(
						"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		// Rewinds the shown item in the service and clears its saved position, only when the
		// service is on that item.
		case 18: // Rewind
			if (isPlayingCurrent()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
						audioCacheService.setItemIndex(audioItem.uri, 0);
				}
				// getSeekBar is used because onStop nulls seekBar, so the view may need to be
				// found again.
				if (getSeekBar() != null && isPlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case 19: // Delete
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFile());
			} else {
				Intent intent = new Intent(
						"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
						getCurrentFile());
				startService(intent);
			}
			return true;

		default:
			return super.onContextItemSelected(menuItem);

		}
	}

	/**
	 * Inflates the episode controls, wires the play, pause and buttons views to the click
	 * listeners and context menu, and resolves the playlist id. The playlist itself is usually
	 * filled in later by onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32769_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// setInflatedId(-1) passes View.NO_ID, so the inflated layout keeps the id given in
			// its own XML.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The null checks let this code keep any button already found by updatePlayPauseButtons.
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

		if (playlistId == -1) {
			playlistId = AppInfo.getActivityId(this,
					"ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32769");
		}

		// Restores the track that onSaveInstanceState stored. If the playlist is not loaded yet,
		// only trackIndex is set, and onStart shows the track once the playlist arrives.
		if (savedInstanceState != null) {
			int prevTrackIndex = savedInstanceState
					.getInt("Track");
			trackIndex = prevTrackIndex;
			if (playlist != null && prevTrackIndex != -1) {
				showTrack(prevTrackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32769_PlaylistManager
						.getLastPlaylist();
				showTrack(trackIndex);
			}
		}

		// Show the advertisement content
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the text color of the toolbar theme
		applyTextColor(-1);

	}

	/**
	 * Builds the long-press menu for the shown episode. With no menu, no bound cache service or no
	 * playlist, only the header (or nothing) is set. Local or cached items get Play, Pause and
	 * Stop. Remote uncached items get Download, Cancel, Stream, Pause and Stop. Rewind and Delete
	 * are then added under their own conditions. addMenuItem skips ids that are already present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null)
			return;

		if (playlist == null)
			return;

		AudioItem audioItem = playlist.getItem(trackIndex);
		// A missing item, a non-remote item or a cached file all lead to the playback-control
		// branch.
		if (audioItem == null || audioItem.isRemote() == false
				|| audioCacheService.isCached(getCurrentFile())) {

			// With no audio service, isPlayingCurrent is false, so the condition holds on its
			// first operand and Play is always offered.
			if (audioService == null) {
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {

				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Pause
				if (isPlayingCurrent()
						&& audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				// Stop
				if (isPlayingCurrent()
						&& (audioService.isPlaying()
								|| audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}

			}
		} else {

			// Download options appear only when downloads are enabled and the cache state is not
			// queued, downloading, downloaded or playing.
			if (downloadEnabled && canDownload(getCurrentFile())) {
				addMenuItem(menu, 11,
						R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			String file = getCurrentFile();

			boolean canStream;
			if (audioCacheService != null) {
				CacheItem.CacheState status = audioCacheService
						.getItemStatus(file);
				// Stream is offered only when the cache reports none of these five states. For
				// example, NONE or QUEUED shows Stream, while DOWNLOADING hides it.
				canStream = status != CacheItem.CacheState.STREAMING
						&& status != CacheItem.CacheState.DOWNLOADING
						&& status != CacheItem.CacheState.DOWNLOADED
						&& status != CacheItem.CacheState.PLAYING
						&& status != CacheItem.CacheState.PAUSED;
			} else {
				canStream = false;
			}

			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			// Pause
			if (isPlayingCurrent()
					&& audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}

			// Stop
			if (isPlayingCurrent()
					&& (audioService.isPlaying()
							|| audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered whenever the seek bar is past zero, whether or not this track is
		// playing. The handler only acts when it is.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// audioCacheService is known to be non-null here because of the early return above.
		if (audioCacheService.isCached(getCurrentFile())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Inflates the options menu, keeps references to the items that updateMenuItems and
	 * onPrepareOptionsMenu toggle later, and either pins Share to the toolbar with an icon or
	 * removes it.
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
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}

			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super
				.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Options-menu versions of the context actions, keyed by resource id. Each handled case
	 * returns true, and anything else goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {

		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;

		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFile());
			} else {
				Intent intent = new Intent(
						"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
						getCurrentFile());
				startService(intent);
			}
			return true;

		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFile(), false);
			} else {
				Intent intent = new Intent(
						"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		// Jumps to the playlist's own current index. A toast explains why nothing happened when
		// there is no playlist or no current track.
		case R.id.goto_current_track: {
			int messageId;
			if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					showTrack(currentTrack);
					return true;
				}
				messageId = R.string.no_current_track;
			} else {
				messageId = R.string.error_no_playlist;
			}
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return true;
		}

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;

		// Same as the context-menu Rewind: the service seeks to 0, the saved cache position is
		// reset, and the bar and label return to zero.
		case R.id.rewind:
			if (isPlayingCurrent()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
						audioCacheService.setItemIndex(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		// Builds share text as the title, then an optional parenthesised list of author, category
		// and publication date, then the episode URI. For author "A", category "C" and a date
		// DateParser cannot read, the subject is "T (A, C) uri". With only a readable date it is
		// "T (date) uri", with no leading comma.
		case R.id.share: {
			String subject = "";
			String topic = getTitle().toString();

			if (playlist != null) {
				AudioItem audioItem = playlist
						.getItem(trackIndex);
				if (audioItem != null) {

					String title = audioItem.title;
					String reporter = audioItem.author;
					String category = audioItem.category;
					String pubDate = audioItem.date;

					boolean haveReporter = reporter != null
							&& reporter.length() > 0;
					boolean haveCategory = category != null
							&& category.length() > 0;
					boolean havePubDate = pubDate != null
							&& pubDate.length() > 0;

					subject = title;
					// The parentheses are opened whenever any of the three fields is non-empty. An
					// unparsable date as the only field gives "T () uri".
					if (haveReporter || haveCategory || havePubDate) {
						subject += " (";
						if (haveReporter) {
							subject += reporter;
							if (haveCategory) {
								subject += ", " + category;
							}
							if (havePubDate) {
								Date date = DateParser
										.parse(pubDate);
								if (date != null) {
									subject += ", "
											+ DateUtils
													.formatDateTime(
															this,
															date.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (haveCategory) {
							subject += category;
							if (havePubDate) {
								Date date = DateParser
										.parse(pubDate);
								if (date != null) {
									subject += ", "
											+ DateUtils
													.formatDateTime(
															this,
															date.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (havePubDate) {
							Date date = DateParser
									.parse(pubDate);
							if (date != null) {
								subject += DateUtils
										.formatDateTime(
												this,
												date.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						subject += ")";
					}

					subject += " ";
					subject += audioItem.uri;
				}
				// With a playlist, the built subject replaces the screen title as the shared
				// topic.
				topic = subject;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The topic is inserted into the listening_to string resource, not sent as it is.
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, topic));
			startActivity(shareIntent);
			return true;
		}

		case R.id.stop:
			if (isPlayingPlaylistCurrent()) {
				startService(new Intent(
						"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			return true;

		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The check is delegated to the shared static ParentChecker with the "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * finish is called before the superclass handler, so the screen closes even if the back
	 * handling above it does something else.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32769_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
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
	 * Adopts a newly delivered intent. setIntent makes later onStart calls read it. The playlist
	 * is replaced only when the manager has one, and a track is shown only when TRACK_INDEX is
	 * present.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist lastPlaylist = Podcast32769_PlaylistManager
					.getLastPlaylist();
			if (lastPlaylist != null) {
				playlist = lastPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sets menu visibility just before display. Go-to-current shows only when the service holds
	 * this playlist and its current index is set and differs from the shown track. The download
	 * items depend on the shown item being remote and on its cache state. Everything
	 * download-related is hidden when downloads are off, the cache is unbound or there is no
	 * playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isPlayingPlaylist
						&& currentTrack != -1
						&& currentTrack != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {

			String file = getCurrentFile();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null
					&& audioItem.isRemote()
					&& !audioCacheService.isCached(file);

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(file));
			}

			if (cancelDownloadItem != null) {
				// Here Cancel is shown for queued items as well as ones already downloading.
				cancelDownloadItem.setVisible(isDownloadable
						&& isQueuedOrDownloading(file));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote()
						&& audioCacheService.isCached(getCurrentFile()));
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
		// The superclass saves first. The track index is then added under the "Track" key that
		// onCreate reads back.
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist, shows the track from saved state or the intent, and reads the play mode.
	 * It then starts binding both services and registers the three local receivers. Binding
	 * finishes asynchronously, so the final updateSeekBar does nothing until audioConnection has
	 * set audioService. Its own callback then refreshes the view.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast32769_PlaylistManager
					.getLastPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra(
							"TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with the START action and player type 2. BIND_AUTO_CREATE creates the service if
		// it is not running.
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent(
					"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent(
					"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START",
					null, getApplicationContext(),
					AudioCacheService.class);
			// Starting the cache service as well as binding it keeps it running after this screen
			// unbinds in onStop.
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE
					| BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService
					.switchCache("audio_cache.dat");
			audioCacheService
					.mergeCacheFile("Podcast32769_cache.dat");
		}

		// Each receiver is registered only when its field is null. onStop clears the fields, so
		// each start/stop cycle registers each receiver once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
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
			IntentFilter filter = new IntentFilter(
					"ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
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

		// This only takes effect if the audio service is already bound, for example when it was
		// not unbound in between.
		updateSeekBar();
	}

	/**
	 * Saves the cache while the service reference is still set, then unbinds both services and
	 * resets their flags so the next onStart binds again. It also unregisters the receivers and
	 * drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// This must run before audioCacheService is nulled below.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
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

		// Nulling seekBar also ends the progressUpdater loop, which stops reposting itself when
		// the field is null.
		statusText = null;
		seekBar = null;

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A background colour of -1 leaves the controls and header untouched. The text colour is
	 * always passed on, and applyTextColor treats -1 as "use the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchBodyTextColor) {
		if (swatchBackgroundColor != -1) {
			toolbarColor = swatchBackgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyTextColor(swatchBodyTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Adds an item in group 0 with order 0 unless an item with that id already exists, so the
	 * branches above can offer the same entry without duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textResourceId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, textResourceId);
		}
	}

	/**
	 * Returns false while the cache is unbound. Otherwise it returns true unless the file is
	 * queued, downloading, downloaded or playing. For example, NONE, STREAMING or PAUSED all allow
	 * a download.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState status = audioCacheService
				.getItemStatus(file);
		boolean canDownload = status != CacheItem.CacheState.QUEUED
				&& status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
		return canDownload;
	}

	/**
	 * URI of the shown episode, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}

	/**
	 * Finds the seek bar lazily because onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Progress of the seek bar, or 0 when no bar is found. playItem uses it as the start position.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheStatus(String file) {
		if (audioCacheService != null) {
			return audioCacheService.getItemStatus(file);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Null and empty names never match, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * Compares against the playlist's own current index, not the audio service's track.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isDownloading(String file) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState state = audioCacheService.getItemStatus(file);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState state = audioCacheService.getItemStatus(file);
		return state == CacheItem.CacheState.QUEUED
				|| state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True only when the service holds this playlist and is on the shown track.
	 * isPlayingPlaylistCurrent drops the track check.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	private boolean isPlayingPlaylistCurrent() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Acts only when the service is on the shown track. The cache entry is marked PAUSED before
	 * the PAUSE intent is sent, so the cache status agrees once the service reacts.
	 */
	private void pausePlayback() {
		String file;
		if (audioService != null && playlist != null
				&& (playlist.isSamePlaylist(audioService.getPlaylist()))
				&& audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				file = getCurrentFile();
				audioCacheService.setItemStatus(file,
						CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent(
					"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Starts the shown episode, checking sources in order: a local file or asset plays at once.
	 * Live or non-remote items do nothing. A missing cache shows an error. A cached file plays
	 * from disk. STREAM mode plays from the network. Any other mode downloads the file first. Each
	 * play path sends the seek bar position as SEEK_TO and stores it in the cache. For example, a
	 * bar at 90000 sends SEEK_TO 90000 and calls setItemIndex(uri, 90000).
	 */
	private void playItem(PlayerType mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// The playlist is set on the service before the PLAY intent, so the TRACK_INDEX extra
		// refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return;

		if (audioItem.isLocalFile() || audioItem.isAsset()) {
			Intent intent = new Intent(
					"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setItemIndex(audioItem.uri, seekPosition);
			}
			setStatusText(CacheItem.CacheState.PLAYING);
			startAudioIntent(intent);
			return;
		}

		if (audioItem.isLiveStream() || !audioItem.isRemote())
			return;

		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isCached(audioItem.uri)) {
			Intent intent = new Intent(
					"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
			audioCacheService.setItemIndex(audioItem.uri, seekPosition);
			// STREAMING is shown only if the service is already on this file and streaming it.
			// Otherwise PLAYING is shown.
			setStatusText(audioService != null
					&& isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING
					: CacheItem.CacheState.PLAYING);
			startAudioIntent(intent);
			return;
		}

		if (mode == PlayerType.STREAM) {
			Intent intent = new Intent(
					"ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
			audioCacheService.setItemIndex(audioItem.uri, seekPosition);
			// STREAMING is the default here. PLAYING is shown only when the service is on this
			// file and reports it is playing a local file.
			setStatusText(audioService != null
					&& isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING
					: CacheItem.CacheState.STREAMING);
			startAudioIntent(intent);
			return;
		}

		// Otherwise download the file first
		if (canDownload(audioItem.uri)) {
			String file = audioItem.uri;
			if (file != null && file.length() > 0) {
				// The download needs external storage. Without it a toast is shown and nothing is
				// queued.
				if (NetworkPolicy.isExternalStorageAvailable()) {
					// The current position is saved before downloading, so playback can resume
					// from it.
					audioCacheService.setItemIndex(audioItem.uri, getSeekPosition());
					if (!audioCacheService.downloadFile(file, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download,
								Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Clears the bar and the current-time label together, including after a Stopped state.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Only positive saved positions are applied. A saved 0 leaves the bar unchanged.
	 */
	private void restoreSeekProgress(String file) {
		if (audioCacheService != null) {
			int savedIndex = audioCacheService.getItemIndex(file);
			if (savedIndex > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedIndex);
				setCurrentTime(TimeFormatter.formatTime(savedIndex));
			}
		}
	}

	/**
	 * Shows the episode at the given index and refreshes everything that depends on it: header
	 * texts, cache status, download progress, seek position and duration, menu items, and playback
	 * state. An index with no item returns before trackIndex changes, so the screen stays as it
	 * was.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null)
			return;

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return;

		this.trackIndex = trackIndex;

		String title = audioItem.title;
		String description = audioItem.description;
		String pubDate = "";
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date date = DateParser
					.parse(audioItem.date);
			Date currentTime = new Date();
			if (date != null) {
				// A parsed date is shown relative to now in abbreviated form. A date string that
				// cannot be parsed is shown as it stands.
				pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
						currentTime.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE
								| DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				pubDate = audioItem.date;
			}
		}

		TextView view = (TextView) findViewById(R.id.title_text);
		if (view != null) {
			view.setText(title);
		}

		view = (TextView) findViewById(R.id.track_text);
		String text = null;
		if (this.trackIndex != -1 && playlist != null) {
			// Numbering is 1-based. Index 0 in a 12-item playlist shows as "1" of "12".
			text = getString(R.string.x_of_y, Integer
					.valueOf(this.trackIndex + 1), Integer.valueOf(playlist
					.size()));
		}
		if (text != null) {
			if (view != null) {
				view.setText(text);
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (view != null)
				view.setVisibility(View.GONE);
		}

		view = (TextView) findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0) {
			if (view != null) {
				view.setText(pubDate);
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}

		view = (TextView) findViewById(R.id.description_text);
		if (view != null) {
			if (description != null) {
				view.setText(description);
			} else {
				view.setText(getString(R.string.no_description));
			}
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artist = (TextView) findViewById(R.id.artist_text);

		String artistName = "";
		if (artistName.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artist != null) {
				artist.setText(artistName);
				artist.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artist != null) {
				artist.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(audioItem.uri);
		CacheItem.CacheState state = getCacheStatus(audioItem.uri);
		// The download progress bar stays visible only while this file is downloading.
		if (state != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreSeekProgress(audioItem.uri);

		// The duration is in seconds and the bar's max is 1000 times that. A 245 s episode gives a
		// max of 245000 and a total label from formatSeconds(245).
		if (audioItem.duration > 0) {
			String duration = TimeFormatter.formatSeconds(audioItem.duration);
			setTotalTime(duration);
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}

		updateGotoItem();

		updateMenuItems();

		// The sync runs last, so a playing or stopped service can override the cached status and
		// seek position set above.
		syncWithService();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppInfo.getActivityName(this, playlistId))
				.append(")");

	}

	/**
	 * Shows exactly one of play and pause. The wider buttons area also gets the listener for the
	 * action that is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener
					: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTime(String timeText) {
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setText(timeText);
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
	 * STOPPED and READY show no label. Any other state shows its label.
	 */
	private void setStatusText(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED
					|| state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void setTotalTime(String timeText) {
		if (timeTotal == null)
			timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setText(timeText);
		}
	}

	/**
	 * Applies the bound service's current state to the buttons, seek bar, blink and status. It
	 * uses the same mapping as the STATE_CHANGED broadcast, but pulls the state from the service.
	 * Preparing shows "buffering" only for a remote file that is not cached.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				String file = getCurrentFile();
				CacheItem.CacheState status = resolveCacheState(file,
						CacheItem.CacheState.PLAYING);
				setStatusText(status);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlink();
				setStatusText(CacheItem.CacheState.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				String file = getCurrentFile();
				CacheItem.CacheState status = resolveCacheState(file,
						CacheItem.CacheState.STOPPED);
				setStatusText(status);
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote()) {

						if (audioCacheService == null
								|| !audioCacheService.isCached(audioItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing while the cache is unbound, so the previous status text remains.
	 */
	private void updateCacheStatus(String file) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService
					.getItemStatus(file);
			setStatusText(status);
		}
	}

	// Cache status of the file, or the given status when the cache has none
	private CacheItem.CacheState resolveCacheState(String file,
			CacheItem.CacheState status) {
		CacheItem.CacheState result;
		if (audioCacheService != null) {
			result = audioCacheService.getItemStatus(file);
		} else {
			result = CacheItem.CacheState.NONE;
		}
		// For example, a cache status of DOWNLOADED with a fallback of PLAYING returns DOWNLOADED,
		// while NONE returns PLAYING.
		return result != CacheItem.CacheState.NONE ? result : status;
	}

	/**
	 * Shows go-to-current when the service holds this playlist and the shown track is not the
	 * playlist's current one. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean enable = audioService != null
					&& trackIndex != -1
					&& isPlayingPlaylistCurrent()
					&& !isCurrentTrack();
			if (visible != enable) {
				gotoCurrentItem.setVisible(enable);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Keeps the options menu in step with cache events. Everything is hidden when the cache is
	 * unbound or there is no playlist. Otherwise visibility is computed per item, and the menu is
	 * redrawn only when something changed.
	 */
	private void updateMenuItems() {
		if (audioCacheService == null) {
			boolean menuVisiblityChanged = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuVisiblityChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuVisiblityChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuVisiblityChanged = true;
			}
			if (menuVisiblityChanged) {
				supportInvalidateOptionsMenu();
			}
			return;
		}

		if (playlist == null) {
			boolean menuVisiblityChanged = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuVisiblityChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuVisiblityChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuVisiblityChanged = true;
			}
			if (menuVisiblityChanged) {
				supportInvalidateOptionsMenu();
			}
			return;
		}

		String file = getCurrentFile();
		boolean menuVisiblityChanged = false;

		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean isDownloadable = audioItem != null
				&& audioItem.isRemote()
				&& !audioCacheService.isCached(file);

		if (downloadItem != null) {
			boolean visible = downloadItem.isVisible();
			boolean enable = isDownloadable && canDownload(file);
			if (visible != enable) {
				downloadItem.setVisible(enable);
				menuVisiblityChanged = true;
			}
		}

		if (cancelDownloadItem != null) {
			boolean visible = cancelDownloadItem.isVisible();
			// Unlike onPrepareOptionsMenu, this check shows Cancel only while the file is actually
			// downloading.
			boolean enable = isDownloadable && isDownloading(file);
			if (visible != enable) {
				cancelDownloadItem.setVisible(enable);
				menuVisiblityChanged = true;
			}
		}

		if (deleteItem != null) {
			boolean visible = deleteItem.isVisible();
			boolean enable = audioItem != null && audioItem.isRemote()
					&& audioCacheService.isCached(getCurrentFile());
			if (visible != enable) {
				deleteItem.setVisible(enable);
				menuVisiblityChanged = true;
			}
		}

		if (menuVisiblityChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Refreshes the seek bar from one of two sources. When the service is prepared on the shown
	 * track, the live duration and position are used, and polling starts if it is playing.
	 * Otherwise the position saved in the cache is shown. Each call installs a new change listener
	 * that replaces the previous one and sets the play/pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			AudioItem audioItem = null;

			boolean isPlayingPlaylist = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isPlayingCurrent = isPlayingPlaylist
					&& audioService.currentTrackIndex == trackIndex;

			// Playback mode
			if (audioService.isPrepared() && isPlayingCurrent) {
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalPosition = audioService.getDuration();
				if (totalPosition > 0) {
					setTotalTime(TimeFormatter.formatTime(totalPosition));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the one-second polling loop. progressUpdater reposts itself while
					// playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else { // Static mode

				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && audioItem != null) {
					int savedIndex = audioCacheService
							.getItemIndex(audioItem.uri);
					if (savedIndex > 0) {
						seekBar.setProgress(savedIndex);
						setCurrentTime(TimeFormatter.formatTime(savedIndex));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekbar, int progress,
						boolean fromUser) {

					// Only user drags act, so setProgress calls from the updater and receivers do
					// not cause a seek.
					if (fromUser && audioService != null) {

						boolean isPlayingPlaylist = playlist != null
								&& playlist
										.isSamePlaylist(audioService.getPlaylist());
						boolean isPlayingCurrent = isPlayingPlaylist
								&& audioService.currentTrackIndex == trackIndex;

						// Dragging the bar of a track that is not playing only stores the new
						// position in the cache for the next start.
						if (isPlayingCurrent) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));

						if (audioCacheService != null) {
							audioCacheService.setItemIndex(
									getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekbar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekbar) {

				}
			});

			// Pause is shown only when the service is playing this exact track.
			boolean playTimeVisible = audioService.isPlaying() && isPlayingCurrent;
			updatePlayPauseButtons(playTimeVisible);
		}
	}

	/**
	 * -1 selects the toolbar theme's text colour converted to an icon colour. If the theme id is
	 * 0, the previous colour is kept. The colour is then applied to the play and pause icons and
	 * to the time, status, track and date labels.
	 */
	private void applyTextColor(int textColor) {

		if (textColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				int color = ThemeUtils.getThemeTextColor(this,
						themeId);
				color = ThemeUtils.toIconColor(color);
				this.textColor = color;
			}
		} else {
			this.textColor = textColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Forces the label visible because a blink may have stopped while it was hidden.
	 */
	private void stopBlink() {
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the service with the intent. If not yet bound, it binds too, and the connection
	 * callback refreshes the view. If already bound, the seek bar is refreshed directly.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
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

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}

	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playItem(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handles playback broadcasts: state changes, position updates, track changes and errors. The
	 * now-playing-text action is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
				int playerType = intent
						.getIntExtra(
								"ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE",
								0);

				AudioItem audioItem = (AudioItem) intent
						.getParcelableExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM");

				// State changes apply only for player type 2, and only when the broadcast item is
				// the playlist's current item and that item is the shown track. Any other state
				// resets the controls here.
				if (playerType == 2 && playlist != null
						&& audioItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioItem
								.isSameItem(playlist.getCurrentItem())) {

					// Enum.valueOf throws if the state extra is null or names no PlaybackState
					// constant.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						String file = getCurrentFile();
						CacheItem.CacheState status = resolveCacheState(file,
								CacheItem.CacheState.PLAYING);
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						String file = getCurrentFile();
						CacheItem.CacheState status = resolveCacheState(file,
								CacheItem.CacheState.STOPPED);
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem currentItem = playlist
									.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote()) {
								if (audioCacheService == null
										|| !audioCacheService
												.isCached(currentItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					AudioService.PlaybackState particularPlaybackState = AudioService.PlaybackState.valueOf(state);

					if (particularPlaybackState == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED"
					.equals(action)) {

				String file = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
				// Positions for the shown file move the bar and are also saved as the cache's
				// resume index.
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra(
							"ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setItemIndex(file, seekPosition);
					}
				}

			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Do nothing

			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent
						.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);
				// Follows the service to its new track of this playlist. An index with no item
				// leaves the screen unchanged.
				if (isPlayingPlaylistCurrent() && trackIndex != Podcast32769_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// The error status is shown only while a service is bound.
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}

		}

	}

	/**
	 * Connects to AudioService and reconciles playlists. If the service already has this playlist,
	 * its instance is adopted. A different playlist is replaced only when the service is not
	 * preparing, playing or paused. An empty service playlist always receives ours. With no local
	 * playlist, the service's playlist is adopted when it uses player type 2 and names this
	 * activity class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			// A cleared service reference returns early without marking the connection bound.
			if (audioService == null)
				return;
			Podcast32769_Episode.this.audioBound = true;

			updateSeekBar();

			if (playlist != null) {

				Playlist service_playlist = audioService.getPlaylist();
				if (service_playlist != null && service_playlist.size() != 0) {
					if (playlist.isSamePlaylist(service_playlist)) {
						// Using the service's instance means both read the same current index.
						playlist = service_playlist;
					} else {

						if (service_playlist
								.state != AudioService.PlaybackState.Preparing
								&& service_playlist
										.state != AudioService.PlaybackState.Playing
								&& service_playlist
										.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {

					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// A paused service on this track restarts the time blink that a fresh screen would
				// not show.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {

					AudioItem playlistTrackItem = playlist.getCurrentItem();
					if (playlistTrackItem != null && playlistTrackItem.isSameItem(audioService.getCurrentItem())) {
						startBlink();
					}
				}

			} else {
				Playlist service_playlist = audioService.getPlaylist();
				if (service_playlist != null && service_playlist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String activityName = Podcast32769_Episode.this.getClass().getName();
						// Matches either the full class name or a class-name fragment stored in
						// the service's playlist.
						if (activityName.equals(service_playlist.activityClassName)
								|| activityName.contains(service_playlist.classNameFragment)) {
							playlist = service_playlist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clears only the bound flag and reference. audioBindPending stays as it was.
			Podcast32769_Episode.this.audioBound = false;
			Podcast32769_Episode.this.audioService = null;
		}
	};

	/**
	 * Connects to AudioCacheService, switches to the shared cache file and merges this podcast's
	 * cache file into it, then refreshes status and menus for the shown item.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			Podcast32769_Episode.this.cacheBound = true;

			if (audioCacheService != null) {
				audioCacheService
						.switchCache("audio_cache.dat");
				audioCacheService
						.mergeCacheFile("Podcast32769_cache.dat");

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);

						boolean fileMatch = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;

						// When the service is on this track, updateSeekBar shows the live
						// position, so the saved one is restored only otherwise.
						if (!fileMatch) {
							restoreSeekProgress(audioItem.uri);
						}

					}
					updateMenuItems();
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Podcast32769_Episode.this.cacheBound = false;
			Podcast32769_Episode.this.audioCacheService = null;
		}

	};

	// Toggles the current time display on and off
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkOn ? View.VISIBLE
						: View.INVISIBLE);
				// The flag flips after each run, so the label alternates between visible and
				// invisible on every tick of BlinkController.
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It updates the bar only when the shown track
	 * is the one playing, and stops rescheduling once playback pauses or stops or onStop nulls the
	 * bar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying()
							|| audioService.isPaused())) {
				boolean isPlayingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingCurrent = isPlayingPlaylist && audioService.currentTrackIndex == trackIndex;

				if (isPlayingCurrent) {
					int pos = audioService.getCurrentPosition();
					if (pos > 0) {

						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));

					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(Podcast32769_Episode.this.progressUpdater, 1000);
				}

			}
		}

	};

	/**
	 * Handles cache broadcasts for the shown file: loading, downloading, completion, deletion,
	 * cancellation, errors and status changes. Each branch ignores other files by comparing
	 * against getCurrentFile.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename
								.equals("Podcast32769_cache.dat"))) {
					updateMenuItems();
				}

			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {

				String path = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (path != null && path.length() > 0
						&& path.equals(getCurrentFile())) {
					updateMenuItems();
				}

			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {

				String path = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (path != null && path.length() > 0
						&& path.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					if (path != null && audioCacheService != null
							&& playlist != null) {
						// -1 means no service position is known for this track, so only the status
						// is updated and the saved seek position is kept.
						int index = isPlayingCurrent() ? audioService.getCurrentPosition() : -1;
						// A known live position is saved along with the DOWNLOADED status.
						// Otherwise only the status changes.
						if (index != -1) {
							audioCacheService.setItemIndexAndStatus(path,
									index, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setItemStatus(path, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}

			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED"
					.equals(action)) {

				String path = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (path != null && path.length() > 0
						&& path.equals(getCurrentFile())) {

					setStatusMessage(context
							.getString(R.string.status_deleted));

					if (handler != null) {
						// After 4500 ms the deleted message is replaced by the real state. A
						// playing or paused service wins, and otherwise the cache status is shown.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {

								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService
													.getItemStatus(getCurrentFile()));
										}
									}
								} else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService
												.getItemStatus(getCurrentFile()));
									}
								}
								updateMenuItems();
							}

						}, 4500L);
					}

					Toast.makeText(
							Podcast32769_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}

			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED"
					.equals(action)) {

				String path = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (path != null && path.length() > 0
						&& path.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}

			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {

				String path = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (path != null && path.length() > 0
						&& path.equals(getCurrentFile())) {
					String message = intent
							.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
					// A non-empty message from the service is shown in the error_message template.
					// Otherwise the generic ERROR label is used.
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					updateMenuItems();
				}

			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {

				String file = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
				if (file != null && file.length() > 0
						&& file.equals(getCurrentFile())) {
					String statusString = intent
							.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");
					if (statusString != null) {
						// The status extra must be the exact name of a CacheState constant, or
						// valueOf throws.
						CacheItem.CacheState status = CacheItem.CacheState
								.valueOf(statusString);
						setStatusText(status);
						updateMenuItems();
					}
				}

			}

		}
	}

	/**
	 * Handles download progress, cancellation and errors for the shown file, updating the status
	 * text, the download progress bar and the menus.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS"
					.equals(action)) {

				String path = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (path != null && path.length() > 0
						&& path.equals(getCurrentFile())) {
					long currentBytes = intent
							.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES",
									0L);
					long totalBytes = intent
							.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES",
									0L);
					// With a known total, a text like "x of y" and a progress bar are shown. Both
					// byte counts are converted with toProgressUnits, so the bar's max and
					// progress use the same scale.
					if (totalBytes > 0) {
						String message = TimeFormatter
								.formatByteProgress(context, currentBytes, totalBytes, context
										.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(message);

						int progress = TimeFormatter
								.toProgressUnits(currentBytes);
						int max = TimeFormatter
								.toProgressUnits(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches max.
							downloadProgress
									.setVisibility(progress < max ? View.VISIBLE
											: View.GONE);
						}

					} else {
						// With an unknown total, only the byte count received so far is shown, and
						// the bar is left as it is.
						String message = TimeFormatter
								.formatBytes(context, currentBytes, context
										.getString(R.string.downloading_x_bytesize));
						setStatusMessage(message);
					}
					updateMenuItems();
				}

			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {

				String path = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (path != null && path.length() > 0
						&& path.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}

			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action)) {

				String path = intent
						.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (path != null && path.length() > 0
						&& path.equals(getCurrentFile())) {
					String message = intent
							.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					// Hides the progress bar after an error so a half-filled bar does not remain.
					hideDownloadProgress();
					updateMenuItems();
				}

			}

		}

	}
}
