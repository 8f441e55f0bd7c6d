/*
 * Shows one episode from a shared playlist and lets the user play, pause, seek, rewind, stop,
 * download, cancel or delete its audio. In onStart the activity fetches the playlist, binds to the
 * playback service and the cache service, and registers three local broadcast receivers; onStop
 * saves the cache, unbinds both services and unregisters the receivers. The two connection
 * callbacks reconcile this screen's playlist with the one the playback service holds, and
 * showTrack fills the views for the index kept in currentTrack. Broadcasts then drive the seek
 * bar, status line, download bar and menu visibility, while a runnable polls the playback position
 * once a second during playback.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import ae.mivotro.AnasheedMishariAlafasyMp3.AudioService.PlaybackState;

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

/** An activity that shows and plays a podcast episode */
public class Podcast32767_Episode extends AndromoActivity {
	/**
	 * Static, so every instance of this activity shares it; it is read only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Gates every download entry. While it is false, onPrepareOptionsMenu hides download, cancel
	 * and delete, and onCreateContextMenu adds neither download item. It is private and this class
	 * never assigns it, so it keeps its default value.
	 */
	private static boolean downloadEnabled;
	/**
	 * Assigned first thing in onCreate; onStart and onStop register and unregister the receivers
	 * through it.
	 */
	private LocalBroadcastManager localBroadcast;
	/**
	 * Non-null only between onStart and onStop, like the two receivers below. The null test in
	 * onStart keeps a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Resolved once in onCreate from the activity id string; showTrack uses it only to build an
	 * analytics category name.
	 */
	int sourceId = -1;
	/**
	 * Index of the episode on screen, not necessarily the one the service is playing; -1 until
	 * showTrack accepts an index. It survives recreation through the "Track" entry written in
	 * onSaveInstanceState.
	 */
	private int currentTrack = -1;

	/**
	 * Stops onStart from issuing a second bindService while one is pending; onStop clears it
	 * together with serviceBound after unbinding.
	 */
	private boolean bindRequested;
	private boolean cacheBindRequested;

	/**
	 * Nothing in this class sets it to true, so onCreateOptionsMenu takes the branch that removes
	 * the share item.
	 */
	private boolean showShare = false;
	
	/**
	 * Play mode for the play button and context item 15; onStart overwrites it from the
	 * preferences. STREAM makes an uncached remote item stream, and any other value asks the cache
	 * service to download it instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created on the main thread with the activity, so runnables posted through it, such as the
	 * delayed status refresh after a delete, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Tint for the play and pause icons and the time, status, track and date texts. applyColor
	 * replaces it whenever it receives a title colour or the toolbar theme yields one.
	 */
	private int accentColor = -536870913;

	/**
	 * Used by the play button, and by the whole buttons area while nothing is playing;
	 * setPlayingControls swaps it with the pause listener.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playCurrentItem(playerType);
			// Used for Analytics
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Sends a pause only when the service is on this playlist and track; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	
	/**
	 * The shown playlist. It can be swapped for the service's own instance when both describe the
	 * same playlist, so that indexes and state are shared.
	 */
	private Playlist playlist;
	
	/**
	 * The four menu references are captured in onCreateOptionsMenu and remain null until the menu
	 * is first created, which is why every use tests them for null.
	 */
	private MenuItem goToCurrentItem;
	
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Flipped on every blink tick; its value decides the visibility applied on the next tick.
	 */
	private boolean cursorVisible;
	private ProgressBar downloadProgress;

	private int swatchColor;

	private AudioService audioService;
	/**
	 * True only after onServiceConnected obtained a non-null service; onStop and
	 * onServiceDisconnected reset it.
	 */
	private boolean serviceBound;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Once the playback service connects, this reconciles playlists. If the activity has a
	 * playlist, the service takes it when the service's playlist is empty or not preparing,
	 * playing or paused; if the two are the same, the activity adopts the service's copy;
	 * otherwise the busy service is left alone. Without a playlist of its own, the activity adopts
	 * the service's playlist when the player type and class name match.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// A null reference ends the callback before serviceBound is set, so the screen behaves
			// as if it were unbound.
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			// Must follow the assignment above, because setupSeekBar returns early while
			// audioService is null.
			setupSeekBar();
			if (playlist != null) {
				// Set up service with this playlist				
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Set the newly requested playlist
					audioService.setPlaylist(playlist);
					// Type 2 is written next to every setPlaylist call in this class, and the same
					// value goes into PLAYER_TYPE extras and is tested in the STATE_CHANGED
					// handler.
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Same playlist, so use the service's copy
					playlist = servicePlaylist;
				} else {
					// The state is read from the service playlist's own field, not from
					// audioService.state.
					PlaybackState playbackState = servicePlaylist.state;
					if (playbackState != PlaybackState.Preparing && playbackState != PlaybackState.Playing && playbackState != PlaybackState.Paused) {
						// Service thinks it has a playlist, but it is actually stopped
						// so just set the newly requested playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Go-to-current visibility depends on the service, so the options menu is rebuilt
				// now that the service is known.
				supportInvalidateOptionsMenu();
				// When the shown track is the playlist's current one and the service is paused on
				// that same item, blinking stops so the time display holds steady.
				if (audioService != null && playlist.getCurrentIndex() == currentTrack) {
					if (audioService.state == PlaybackState.Paused) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
			} else {
				// Set up view with current playlist				
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String className = Podcast32767_Episode.this.getClass().getName();
						// A playlist from the service is adopted when its recorded activity class
						// name equals this class's name or when this class name contains its name
						// fragment.
						if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							// Shows the track the service is on, which also sets currentTrack to
							// that index.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Once the cache service connects, this loads the cache files and then fills in status, saved
	 * position and menu items for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Initialize the cache file
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast32767_cache.dat");
				// Start out showing the current state of the audio cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null) {
						updateStatusFor(audioItem.uri);
						// A saved position is restored only when the service is not on this exact
						// playlist and track; otherwise setupSeekBar shows the service's live
						// position instead.
						if (audioService == null || (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != currentTrack)) {
							restoreSeekProgress(audioItem.uri);
						}
					}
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the index is saved; the playlist is fetched again from the shared playlist manager
		// in onStart.
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32767_activity_title);
		
		// The stub gets the episode controls layout. An inflated id of -1 leaves the inflated root
		// with its own id, so lookups by the stub's id after inflation depend on that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);			
			}
		}
		
		// Looked up after the stub is inflated, so controls that come from the inflated layout can
		// be found. Each control is also registered for the context menu, so a long press opens
		// the audio menu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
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
		
		if (sourceId == -1) {
			sourceId = AppInfo.getActivityId(this, "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32767");
		}

		// Restores the shown index after recreation; onStart shows it once the playlist has been
		// fetched.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (currentTrack != -1) {
					showTrack(currentTrack);
				}
			}
		}
		if (playlist != null) {
			if (currentTrack == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast32767_PlaylistManager.getSharedPlaylist();
					showTrack(trackIndex);
				}
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 makes applyColor fall back to the toolbar theme's text colour until a swatch arrives.
		applyColor(-1);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {

		case R.id.stop:
			// Stops only when the service holds this playlist; STOP is delivered through
			// startService rather than a direct call.
			if (isPlaylistPlaying()) {
				intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.rewind:
			if (isPlayingCurrentTrack()) {
				// Rewinding, only when the shown track is the one playing, also resets the saved
				// index, so a later play does not resume from the old position.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null) {
						audioCacheService.setItemIndex(audioItem.uri, 0);
					}
				}
				// The track is tested again after the seek before the seek bar is zeroed and
				// "0:00" is shown.
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.share:
			// Builds "title (author, subtitle, date) uri", leaving out empty parts. For example,
			// title "Ep 1", author "A", no subtitle and a parsable date give "Ep 1 (A, <formatted
			// date>) <uri>"; with none of the three, only "Ep 1 <uri>" is used.
			String text = "";
			String shareText = getTitle().toString();				
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrack);
				if (audioItem != null) {
					boolean hasAuthor = false;
					boolean hasSubtitle = false;
					boolean hasDate = false;
					String title = audioItem.title;
					String author = audioItem.author;
					String subtitle = audioItem.subtitle;
					String dateString = audioItem.date;
					if (author != null && author.length() > 0) {
						hasAuthor = true;
					}
					if (subtitle != null && subtitle.length() > 0) {
						hasSubtitle = true;
					}
					if (dateString != null && dateString.length() > 0) {
						hasDate = true;
					}
					if (hasAuthor || hasSubtitle || hasDate) {
						String details = title + " (";
						if (hasAuthor) {
							details += author;
							if (hasSubtitle) {
								details += ", " + subtitle;
							}
							if (hasDate) {
								// A date that DateParser cannot parse is dropped, so the
								// parentheses then hold only the other parts.
								Date date = DateParser.parse(dateString);
								if (date != null) {
									String s = DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									details += ", " + s;
								}
							}
						} else if (hasSubtitle) {
							details += subtitle;
							if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									String s = DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									details += ", " + s;
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(dateString);
							if (date != null) {
								String s = DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								details += s;
							}
						}
						title = details + ")";
					}
					text = title + " " + audioItem.uri;
				}
				// With a playlist the share text is replaced by the built text. Without one, the
				// activity title stays as the share text.
				shareText = text;
			}
			intent = new Intent(android.content.Intent.ACTION_SEND); 
			intent.setType("text/plain"); 
			// The text goes into the listening_to string resource and is offered to any app that
			// accepts plain text.
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(intent);
			return true;

		case R.id.goto_current_track:
			int currentIndex = -1;
			// Jumps to the playlist's current index. Without a playlist or a current index, the
			// toast tells which of the two was missing.
			if (playlist != null) {
				currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					showTrack(currentIndex);
					return true;
				}
			}
			Toast.makeText(this, (playlist != null) ? R.string.no_current_track : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return true;

		case R.id.download:
			// When bound, the cache service is called directly; otherwise a DOWNLOAD intent with
			// autoplay false starts the service, which then receives the request.
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentUri(), false);
			} else {
				intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case R.id.cancel_download:
			// Cancelling needs the bound service; without it the item does nothing.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;

		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentUri());
			} else {
				intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// Keeps references to four items so that onPrepareOptionsMenu and updateMenuItems can
		// toggle their visibility later.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToCurrentItem = menu.findItem(R.id.goto_current_track);		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}	
		} else {
			menu.removeItem(R.id.share);
		}

		// The base class receives the inflater and the menu through its own three-argument
		// overload.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentItem != null) {
			if (playlist != null && audioService != null) {
				// The index compared is the activity playlist's current index. The item shows only
				// when the service holds this playlist, that index exists and it differs from the
				// shown track.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int serviceTrackIndex = playlist.getCurrentIndex();
				goToCurrentItem.setVisible(isSamePlaylist && (serviceTrackIndex != -1) && (serviceTrackIndex != currentTrack));				
			} else {
				goToCurrentItem.setVisible(false);				
			}
		}
		// Without the download flag, the cache service or a playlist, all three download entries
		// are hidden.
		if (!downloadEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}				
		} else {
			String uri = getCurrentUri();
			boolean isDownloadable = false;
			AudioItem audioItem = playlist.getItem(currentTrack);
			if (audioItem != null) {
				// Only a remote item that is not yet cached counts as downloadable. Download also
				// needs canDownload, and cancel needs a state of QUEUED or DOWNLOADING.
				if (audioItem.isRemote()) {
					if (!audioCacheService.isCached(uri)) {
						// Current file can be downloaded
						isDownloadable = true;
					}
				}
			}
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				// Delete is offered for a remote item already in the cache, whatever the download
				// state.
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** Handle item selections on the context menu */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		PlayerType playerType;
		switch (item.getItemId()) {

		// Ids 11 to 19 match the items added in onCreateContextMenu. Each case repeats the
		// matching options-menu action or one of the play paths.
		case 11:
			// Download & Play Episode
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrack);
				if (audioItem != null) {
					// Each request gets a new id from IdGenerator, which goes into the autoplay
					// PendingIntent together with the playlist, the index and the title; the
					// intent travels with the download request.
					int autoplayId = IdGenerator.nextId();
					PendingIntent autoplayIntent = Podcast32767.createAutoplayIntent(this, playlist, currentTrack, audioItem.title, autoplayId);
					if (audioCacheService != null) {
						// The arguments false and true go to enqueueDownload together with the
						// autoplay intent; the unbound path instead sets AUTOPLAY to true and
						// attaches the same intent.
						audioCacheService.enqueueDownload(getCurrentUri(), false, true, autoplayIntent);
					} else {
						intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
						intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
						intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}
					// Used for Analytics
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case 12:
			// Download Episode
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentUri(), false);
			} else {
				intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case 13:
			// Cancel Audio Download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;

		case 14:
			// Stream Episode
			playerType = PlayerType.STREAM;
			playCurrentItem(playerType);
			// Used for Analytics
			getActivityTitleForAnalytics();
			return true;

		case 15:
			// Play Episode
			playerType = this.playerType;
			playCurrentItem(playerType);
			// Used for Analytics
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// Pause Audio
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;

		case 17:
			// Stop Audio
			if (isPlaylistPlaying()) {
				intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case 18:
			// Rewind Audio to Start
			if (isPlayingCurrentTrack()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null) {
						audioCacheService.setItemIndex(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case 19:
			// Delete Audio File
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentUri());
			} else {
				intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		// Skips ids already in the menu, so the same item is never added twice.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringId);
		}
	}

	/** Prepare for the activity to create a Context Menu */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
	    // The test comes after the super call, which has already received the menu.
	    if (menu == null) {
	    	return;
	    }
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// With the cache service or the playlist missing, only the header is set.
		if (audioCacheService != null && playlist != null) {

			AudioItem audioItem = playlist.getItem(currentTrack);

			// Three cases: a remote item that is not cached gets download and stream choices, a
			// null service gets play only, and otherwise play, pause and stop follow the service.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
				// Current file can be downloaded
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only when the cache state is none of streaming,
				// downloading, downloaded, playing or paused. For example, an item that is QUEUED
				// or CANCELLED still gets the stream entry.
				boolean enableStream = false;
				String cacheKey = getCurrentUri();
				if (audioCacheService != null) {
					CacheItem.CacheState cacheState = audioCacheService.getItemStatus(cacheKey);
					if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
							&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING
							&& cacheState != CacheItem.CacheState.PAUSED) {
						enableStream = true;
					}
				}
				if (enableStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// With audioService null, isPlayingCurrentTrack is false, so the condition holds
				// and play is always added here.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only once the seek bar has moved past zero.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			if (audioCacheService.isCached(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {
		
		// -1 is taken to mean no swatch, so the backgrounds stay unchanged, but the text and icon
		// colours are still applied.
		if (rgb != -1) {
			swatchColor = rgb;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}

		}

		applyColor(titleColor);

	}

	/** Start up */
	@Override
	public void onStart() {
		// Runs on every start, both the first and after onStop, so each step here is guarded to be
		// repeatable.
		super.onStart();
		
		// Make sure we have our playlist
		if (playlist == null) {
			// The playlist is fetched from the shared manager only when none is held yet.
			playlist = Podcast32767_PlaylistManager.getSharedPlaylist();
		}
		
		int trackIndex;
		if (playlist != null) {
			// A remembered index, from earlier in this instance or from the saved state, wins over
			// the intent's TRACK_INDEX.
			if (currentTrack != -1) {
				trackIndex = currentTrack;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start, so a change made on the preferences screen applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound) {
			// bindRequested keeps a second bind from being issued while the first is pending;
			// onStop clears both flags.
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
				// Pass the player type to the service
				intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound) {
			if (!cacheBindRequested) {
				cacheBindRequested = true;
				Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				// The cache service is started as well as bound, so it keeps running after onStop
				// unbinds it.
				startService(intent);
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		} else {
			// When already bound, the cache files are set up again, as the connection callback
			// does on first bind.
			if (audioCacheService != null) {
				// Initialize the cache file
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast32767_cache.dat");
			}
		}

		// The receivers go through the local broadcast manager, so they see only broadcasts sent
		// inside this app's process.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, intentFilter);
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
				localBroadcast.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcast.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		
		// Runs last, so that when the service is already bound the seek bar reflects it right
		// away.
		setupSeekBar();
		
	}

	/** Shut down on stop */
	@Override
	public void onStop() {
		super.onStop();
		
		// The cache is saved before audioCacheService is nulled below, since the call receives
		// that reference.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		
		if (serviceBound) {
			// Unbinding also clears the request flag, so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);			
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcast.unregisterReceiver(fileDownloaderReceiver);			
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);			
			cacheReceiver = null;
		}
		
		// Dropped with the service references; setStatusText and getSeekBar look the views up
		// again on demand.
		statusView = null;
		seekBar = null;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		// Save this new Intent
		setIntent(intent);

		int trackIndex;
		// Make sure we have our latest playlist
		Playlist intentPlaylist = Podcast32767_PlaylistManager.getSharedPlaylist();
		if (intentPlaylist != null) {
			playlist = intentPlaylist;
		}
		
		trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		// Only a valid extra changes the shown track; without one, the screen keeps its current
		// episode.
		if (trackIndex != -1) {
			showTrack(trackIndex);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Receives state, position, track and error broadcasts from the playback service and applies
	 * those that concern the shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
				int playerType = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM");
				// Applies the state only when the broadcast is for type 2 and the shown track is
				// the playlist's current one with the same item. Otherwise the screen drops to an
				// idle look: zero progress, play button and a blinking time.
				boolean showingSameItem = (playerType == 2) && (playlist != null) && (item != null)
						&& (playlist.getCurrentIndex() == currentTrack) && item.isSameItem(playlist.getCurrentItem());
				if (!showingSameItem) {
					resetSeekBar();
					setPlayingControls(false);
					startBlinking();
					return;
				}
				// The STATE extra must be an exact PlaybackState name; Enum.valueOf throws for any
				// other value.
				applyPlaybackState(PlaybackState.valueOf(state));
				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					updateMenuGoToCurrent();
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
				// Positions for other files are ignored. A matching one moves the bar and is also
				// stored in the cache as the resume index.
				if (!isCurrentFile(uri)) {
					return;
				}
				int newPosition = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null) {
					seekBar.setProgress(newPosition);
					String timeDisplay = TimeFormatter.formatTime(newPosition);
					setCurrentTimeText(timeDisplay);
				}
				if (audioCacheService != null) {
					audioCacheService.setItemIndex(uri, newPosition);
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrack = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only while it holds this playlist; otherwise
				// the screen stays on its episode.
				if (isPlaylistPlaying() && newTrack != currentTrack) {
					showTrack(newTrack);
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows byte progress, cancellation and errors from the file downloader, but only for the
	 * shown episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri == null || uri.length() == 0 || !uri.equals(getCurrentUri())) {
					return;
				}
				long progress = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0);
				// With a known total, a message of the form "x of y" is shown and the bar
				// advances; a total of 0 or less shows only the bytes so far and leaves the bar as
				// it was.
				if (total > 0) {
					String downloadMessage = TimeFormatter.formatByteProgress(context, progress, total,
							context.getString(R.string.downloading_x_of_y_bytesize));
					setStatusMessage(downloadMessage);
					updateDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
				} else {
					String downloadMessage = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
					setStatusMessage(downloadMessage);
				}
				updateMenuItems();
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri == null || uri.length() == 0 || !uri.equals(getCurrentUri())) {
					return;
				}
				setStatusText(CacheItem.CacheState.CANCELLED);
				hideDownloadProgress();
				updateMenuItems();
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri == null || uri.length() == 0 || !uri.equals(getCurrentUri())) {
					return;
				}
				String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
				// An empty or missing message falls back to the generic error label for the ERROR
				// state.
				if (errorMessage == null || errorMessage.length() <= 0) {
					setStatusText(CacheItem.CacheState.ERROR);
				} else {
					String msg = context.getString(R.string.error_message, errorMessage);
					setStatusMessage(msg);
				}
				hideDownloadProgress();
				updateMenuItems();
			}
		}
	}

	/**
	 * Keeps the status line and download menu in step with cache events for the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
				// Only the two cache files this activity loads trigger a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast32767_cache.dat"))) {
					updateMenuItems();
				}
				return;
			}
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
				return;
			}
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					// Records DOWNLOADED in the cache, together with the current playback position
					// when the service is on this track.
					updateCacheItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
				}
				return;
			}
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) {
					return;
				}
				setStatusMessage(context.getString(R.string.status_deleted));
				// The deleted message stays for 4500 ms. The status then comes from the service's
				// play or pause state, or else from the cache. The services are read when the
				// runnable runs, since either may have been unbound by then.
				if (handler != null) {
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
										setStatusText(audioCacheService.getItemStatus(getCurrentUri()));
									}
								}
							} else {
								if (audioCacheService != null) {
									setStatusText(audioCacheService.getItemStatus(getCurrentUri()));
								}
							}
							updateMenuItems();
						}
					}, 4500);
				}
				Toast.makeText(Podcast32767_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				return;
			}
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) {
					return;
				}
				setStatusText(CacheItem.CacheState.CANCELLED);
				updateMenuItems();
				return;
			}
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) {
					return;
				}
				String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
				if (errorMessage == null || errorMessage.length() <= 0) {
					setStatusText(CacheItem.CacheState.ERROR);
				} else {
					String msg = context.getString(R.string.error_message, errorMessage);
					setStatusMessage(msg);
				}
				updateMenuItems();
				return;
			}
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
				if (uri == null || uri.length() == 0 || !uri.equals(getCurrentUri())) {
					return;
				}
				String status = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be an exact CacheState name, or Enum.valueOf throws.
					CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
					setStatusText(cacheState);
					updateMenuItems();
				}
				return;
			}
		}
	}

	// Toggles the visibility of the current time display
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int newVisibility = cursorVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(newVisibility);
				cursorVisible = !cursorVisible;
			}
		}
	});

	// Used to update the seek bar
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentTrack = (isSamePlaylist && audioService.currentTrackIndex == currentTrack);
				if (isCurrentTrack) {
					int newPosition = audioService.getCurrentPosition();
					if (newPosition > 0) {
						seekBar.setProgress(newPosition);
						String timeDisplay = TimeFormatter.formatTime(newPosition);
						setCurrentTimeText(timeDisplay);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				// Reschedule the next progress update
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onBackPressed() {
		// finish is called before the superclass handles the key.
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	// Checks whether the parent activity is reachable.
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent is reachable, passing this activity and
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	// Class names of the possible parent activities.
	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Used for Analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String sourceTitle = getString(R.string.Podcast32767_activity_title);
		return sourceTitle;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at the shown index; receivers
	 * reject empty URIs before comparing.
	 */
	private String getCurrentUri() {
		String uri = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(currentTrack);
			if (audioItem != null) {
				uri = audioItem.uri;
			}
		}
		return uri;
	}

	/**
	 * Two modes. When the service is prepared on this playlist and track, the bar takes its
	 * duration and live position and the one-second updater is scheduled. Otherwise the bar shows
	 * the position saved in the cache. Both modes then install the drag listener and set the play
	 * or pause controls.
	 */
	private void setupSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean isCurrentTrack = (isSamePlaylist && audioService.currentTrackIndex == currentTrack);
		if (audioService.isPrepared() && isCurrentTrack) {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getCurrentPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				String timeDisplay = TimeFormatter.formatTime(position);
				setCurrentTimeText(timeDisplay);
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			String durationDisplay = (duration > 0) ? TimeFormatter.formatTime(duration) : "0:00";
			setTotalTimeText(durationDisplay);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem audioItem = null;
			if (playlist != null) {
				audioItem = playlist.getItem(currentTrack);
			}
			if (audioItem != null && audioCacheService != null) {
				int savedIndex = audioCacheService.getItemIndex(audioItem.uri);
				if (savedIndex > 0) {
					seekBar.setProgress(savedIndex);
					String timeDisplay = TimeFormatter.formatTime(savedIndex);
					setCurrentTimeText(timeDisplay);
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				// Without an item or a cache service, only the bar is zeroed; the time text keeps
				// its previous value.
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar currentSeekBar, int progress, boolean fromUser) {
				// Only user drags act. The service is seeked only when it is on this track, but
				// the new time is shown and saved as the resume index in any case, so the next
				// play starts there.
				if (fromUser) {
					if (audioService != null) {
						boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isCurrentTrack = (isSamePlaylist && audioService.currentTrackIndex == currentTrack);
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						String timeDisplay = TimeFormatter.formatTime(progress);
						setCurrentTimeText(timeDisplay);
						if (audioCacheService != null) {
							audioCacheService.setItemIndex(getCurrentUri(), progress);
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar currentSeekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar currentSeekBar) {
			}
		});

		// Uses the isCurrentTrack computed above, before the listener was installed.
		if (audioService.isPlaying() && isCurrentTrack) {
			setPlayingControls(true);
		} else {
			setPlayingControls(false);
		}

	}

	/**
	 * The whole buttons area takes the listener that matches the visible button, so tapping
	 * anywhere in it pauses while playing and plays otherwise.
	 */
	private void setPlayingControls(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void applyColor(int titleColor) {

		// -1 asks for the theme colour. If no toolbar theme is found, accentColor keeps its
		// previous value.
		if (titleColor == -1) {

			// Fall back to the toolbar theme's color
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				titleColor = ThemeUtils.getThemeTextColor(this, themeId);
				accentColor = titleColor;
			}

		} else {

			accentColor = titleColor;

		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * Only stops the timer; the time text keeps whatever visibility the last tick left it with.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	private void startBlinking() {
		// Does nothing until currentTimeView has been looked up, which happens through
		// setCurrentTimeText. It forces the text visible now so that blinking starts from a shown
		// state.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pulls the state from the service, whereas applyPlaybackState uses the state carried by a
	 * broadcast; the two map states to the view in the same way.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}
		setPlayingControls(audioService.isPlaying());
		PlaybackState playbackState = audioService.getState();
		if (playbackState == PlaybackState.Playing) {
			setupSeekBar();
			startBlinking();
			String uri = getCurrentUri();
			CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
			if (audioCacheService != null) {
				CacheItem.CacheState nextState = audioCacheService.getItemStatus(uri);
				// NONE means the cache has no status for the item, so the playback label stays;
				// any other status, such as DOWNLOADED, is shown instead.
				if (nextState != CacheItem.CacheState.NONE) {
					cacheState = nextState;
				}
			}
			setStatusText(cacheState);
		} else if (playbackState == PlaybackState.Paused) {
			stopBlinking();
			setStatusText(CacheItem.CacheState.PAUSED);
		} else if (playbackState == PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			String uri = getCurrentUri();
			CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
			if (audioCacheService != null) {
				CacheItem.CacheState nextState = audioCacheService.getItemStatus(uri);
				if (nextState != CacheItem.CacheState.NONE) {
					cacheState = nextState;
				}
			}
			setStatusText(cacheState);
		} else if (playbackState == PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrack);
				if (audioItem != null && audioItem.isRemote()) {
					// Current file can be cached
					if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
						// Current file is not cached, so we are buffering from
						// stream
						String bufferingMessage = getString(R.string.buffering);
						setStatusMessage(bufferingMessage);
					}
				}
			}
		}
	}

	/**
	 * Preparing and any state not handled return before setStatusText, so only playing, paused and
	 * stopped change the status line.
	 */
	private void applyPlaybackState(PlaybackState playbackState) {
		setPlayingControls(playbackState == PlaybackState.Playing);
		String uri;
		CacheItem.CacheState cacheState;
		if (playbackState == PlaybackState.Playing) {
			setupSeekBar();
			startBlinking();
			uri = getCurrentUri();
			cacheState = CacheItem.CacheState.PLAYING;
			cacheState = resolveCacheState(uri, cacheState);
		} else if (playbackState == PlaybackState.Paused) {
			stopBlinking();
			cacheState = CacheItem.CacheState.PAUSED;
		} else if (playbackState == PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			uri = getCurrentUri();
			cacheState = CacheItem.CacheState.STOPPED;
			cacheState = resolveCacheState(uri, cacheState);
		} else {
			if (playbackState == PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null && audioItem.isRemote()) {
						// Current file can be cached
						if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
							// Current file is not cached, so we are buffering from stream
							String bufferingMessage = getString(R.string.buffering);
							setStatusMessage(bufferingMessage);
						}
					}
				}
			}
			return;
		}
		setStatusText(cacheState);
	}

	/**
	 * Returns the cache's status for the URI unless it is NONE or the service is unbound, in which
	 * case the given fallback comes back; for example, PLAYING stays PLAYING when the cache
	 * reports NONE.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState cacheState) {
		CacheItem.CacheState result = cacheState;
		CacheItem.CacheState nextState = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			nextState = audioCacheService.getItemStatus(uri);
		}
		if (nextState != CacheItem.CacheState.NONE) {
			result = nextState;
		}
		return result;
	}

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
	 * True whenever the service holds this playlist, whether or not it is actually playing; stop
	 * relies on this broader test.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(servicePlaylist)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares only playlist identity and index, so it is also true when the service is paused or
	 * stopped on the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& (audioService.currentTrackIndex == currentTrack);
	}

	/**
	 * Tests the playlist's own current index, not the service's.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == currentTrack);
	}

	private boolean isCurrentFile(String uri) {
		if (uri == null || uri.length() <= 0) {
			return false;
		}
		String currentFile = getCurrentUri();
		return uri.equals(currentFile);
	}

	/**
	 * Allowed unless the item is queued, downloading, downloaded or playing; for example, NONE,
	 * CANCELLED, ERROR, STREAMING and PAUSED all allow a download.
	 */
	private boolean canDownload(String cacheKey) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getItemStatus(cacheKey);
		return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
	}

	private boolean isDownloading(String cacheKey) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getItemStatus(cacheKey);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String cacheKey) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getItemStatus(cacheKey);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Rebuilds the menu only when the visibility actually changes, so frequent calls, such as one
	 * per Playing broadcast, stay cheap.
	 */
	private void updateMenuGoToCurrent() {
		if (goToCurrentItem != null) {
			boolean oldVisible = goToCurrentItem.isVisible();
			boolean visible = (audioService != null && currentTrack != -1 && isPlaylistPlaying() && !isCurrentTrack());
			if (oldVisible != visible) {
				goToCurrentItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shows download and cancel items only for a downloadable item not yet cached, the delete item
	 * only for a cached remote item, and rebuilds the menu only if any visibility changed.
	 */
	private void updateMenuItems() {
		boolean shouldInvalidate = false;
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				shouldInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				shouldInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				shouldInvalidate = true;
			}
		} else {
			String uri = getCurrentUri();
			boolean isDownloadable = false;
			AudioItem audioItem = playlist.getItem(currentTrack);
			if (audioItem != null && audioItem.isRemote()) {
				if (!audioCacheService.isCached(uri)) {
					// Current file can be downloaded
					isDownloadable = true;
				}
			}
			if (downloadItem != null) {
				boolean visible = (isDownloadable && canDownload(uri));
				if (downloadItem.isVisible() != visible) {
					downloadItem.setVisible(visible);
					shouldInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				// Cancel is tied here to DOWNLOADING alone, while onPrepareOptionsMenu also counts
				// QUEUED; when the menu is prepared again, its own test decides.
				boolean visible = (isDownloadable && isDownloading(uri));
				if (cancelDownloadItem.isVisible() != visible) {
					cancelDownloadItem.setVisible(visible);
					shouldInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = (audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri()));
				if (deleteItem.isVisible() != visible) {
					deleteItem.setVisible(visible);
					shouldInvalidate = true;
				}
			}
		}
		if (shouldInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * An index with no item leaves everything unchanged, including currentTrack. Otherwise it
	 * fills the title, track number, date and description, then refreshes status, seek position,
	 * duration, menus and playback controls, in that order.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		currentTrack = trackIndex;
		String title = audioItem.title;
		String descriptionText = audioItem.description;
		String formattedDate = "";
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date date = DateParser.parse(audioItem.date);
			Date now = new Date();
			if (date != null) {
				// Relative to now at minute resolution with abbreviated units; a date that does
				// not parse is shown as its raw string.
				CharSequence dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				formattedDate = dateString.toString();
			} else {
				formattedDate = audioItem.date;
			}
		}
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}
		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (trackView != null) {
			if (currentTrack != -1 && playlist != null) {
				// The shown number is one-based: index 2 in a 10-item playlist reads as 3 of 10
				// through the x_of_y resource.
				String trackNumberString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
				trackView.setText(trackNumberString);
				trackView.setVisibility(View.VISIBLE);				
			} else {
				trackView.setVisibility(View.GONE);
			}
		}
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (formattedDate != null && formattedDate.length() > 0) {
			if (dateView != null) {
				dateView.setText(formattedDate);
				dateView.setVisibility(View.VISIBLE);				
			}
		} else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}
		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			String description = (descriptionText == null ? getString(R.string.no_description) : descriptionText);
			descriptionTextView.setText(description);
		}
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artistValue = "";
		if (artistValue.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artistValue);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		updateStatusFor(audioItem.uri);
		// The download bar stays only while the item is still downloading; then the progress
		// broadcasts keep updating it.
		if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreSeekProgress(audioItem.uri);
		if (audioItem.duration > 0) {
			String durationDisplay = TimeFormatter.formatSeconds(audioItem.duration);
			setTotalTimeText(durationDisplay);
			if (getSeekBar() != null) {
				// The item's duration is in seconds and the bar counts milliseconds, so 125
				// seconds gives a maximum of 125000. setupSeekBar replaces this with the service's
				// own duration once it is prepared on this track.
				int durationMs = 1000 * audioItem.duration;
				seekBar.setMax(durationMs);
			}
		}
		updateMenuGoToCurrent();
		updateMenuItems();
		// Runs last, so the service's playing, paused or stopped state overrides the plain cache
		// status set above.
		syncPlaybackState();
		// Used for Analytics
		String sourceName = getActivityTitleForAnalytics();
		String sourceCategory = "Podcast (" + AppInfo.getActivityName(this, sourceId) + ")";
	}

	private CacheItem.CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getItemStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	private int getSeekProgress() {
		if (getSeekBar() == null) {
			return 0;
		}
		return seekBar.getProgress();
	}

	/**
	 * STOPPED and READY blank the line; every other state shows its own label.
	 */
	private void setStatusText(CacheItem.CacheState cacheState) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				String statusString = cacheState.getLabel(this);
				statusView.setText(statusString);
			}
		}
	}

	private void setStatusMessage(String value) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(value);
		}
	}

	private void updateDownloadProgress(int value, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(value);
			// The bar hides once the value reaches the maximum; for example, 100 of 100 hides it
			// and 40 of 100 shows it.
			downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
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

	private void updateStatusFor(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getItemStatus(uri);
			setStatusText(cacheState);
		}
	}

	/**
	 * Stores the given status for the key. When the service is on the shown track, it stores the
	 * service's current position in the same call.
	 */
	private void updateCacheItemStatus(String cacheKey, CacheItem.CacheState cacheState) {
		if (cacheKey == null || audioCacheService == null || playlist == null) {
			return;
		}
		int position = -1;
		if (isPlayingCurrentTrack()) {
			position = audioService.getCurrentPosition();
		}
		// Position stays -1 when no audio service is on the shown track, in which case only the
		// status is stored and the saved index is left untouched.
		if (position != -1) {
			audioCacheService.setItemIndexAndStatus(cacheKey, position, cacheState);
		} else {
			audioCacheService.setItemStatus(cacheKey, cacheState);
		}
	}

	/**
	 * A saved index of 0 leaves the bar untouched, unlike setupSeekBar, which resets it to zero.
	 */
	private void restoreSeekProgress(String uri) {
		if (audioCacheService != null) {
			int savedIndex = audioCacheService.getItemIndex(uri);
			if (savedIndex > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedIndex);
				String timeDisplay = TimeFormatter.formatTime(savedIndex);
				setCurrentTimeText(timeDisplay);
			}
		}
	}

	/**
	 * Returns silently without a playlist or a valid index. The service is first given this
	 * playlist and marked active, so the PLAY intent's TRACK_INDEX refers to it. The seek bar's
	 * position goes out as SEEK_TO and is saved as the resume index.
	 */
	private void playCurrentItem(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}
		if (audioService != null) {
			// Set up the service with this playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		Intent playIntent;
		int seekProgress;
		AudioItem audioItem = playlist.getItem(currentTrack);
		if (audioItem != null) {
			// Local files and assets play straight from their URI. Remote items that are not live
			// streams depend on the cache, and any other item gets no action.
			if (audioItem.isLocalFile() || audioItem.isAsset()) {
				// Play URI directly
				playIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", currentTrack);
				playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
				seekProgress = getSeekProgress();
				playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekProgress);
				if (audioCacheService != null) {
					audioCacheService.setItemIndex(audioItem.uri, seekProgress);
				}
				setStatusText(CacheItem.CacheState.PLAYING);
				startPlayback(playIntent);
			} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
				if (audioCacheService != null) {
					// Current file can be cached
					if (audioCacheService.isCached(audioItem.uri)) {
						// Current file is already cached so request playback, which will play from the cache
						playIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", currentTrack);
						playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
						seekProgress = getSeekProgress();
						playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekProgress);
						audioCacheService.setItemIndex(audioItem.uri, seekProgress);
						// STREAMING is shown only when the service is already streaming this same
						// file; otherwise the cached copy is reported as PLAYING.
						CacheItem.CacheState cacheState = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService
								.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
						setStatusText(cacheState);
						startPlayback(playIntent);
					} else if (playerType == PlayerType.STREAM) {
						// Current file is not cached, so request streaming, which will play directly from the URI
						playIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", currentTrack);
						playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
						seekProgress = getSeekProgress();
						playIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekProgress);
						audioCacheService.setItemIndex(audioItem.uri, seekProgress);
						// The reverse test: PLAYING only when the service is already playing this
						// file locally, otherwise STREAMING.
						CacheItem.CacheState cacheState = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService
								.isPlayingLocalFile()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
						setStatusText(cacheState);
						startPlayback(playIntent);
					} else if (canDownload(audioItem.uri)) {
						String uri = audioItem.uri;
						if (uri == null || uri.length() <= 0) {
							return;
						}
						// Current file is not cached, so request that it be downloaded
						if (NetworkPolicy.isExternalStorageAvailable()) {
							// Save the seekbar progress position for the downloaded file
							audioCacheService.setItemIndex(audioItem.uri, getSeekProgress());
							boolean reportUsage = true;
							if (!audioCacheService.downloadFile(uri, reportUsage)) {
								Toast.makeText(Podcast32767_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Podcast32767_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Podcast32767_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}

			}
		}
	}

	/**
	 * The cache is marked PAUSED before the PAUSE intent is sent, and only when the service is on
	 * this playlist and track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = (isSamePlaylist && audioService.currentTrackIndex == currentTrack);
			if (isCurrentTrack) {
				if (audioCacheService != null) {
					audioCacheService.setItemStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * The PLAY intent is delivered first. If not yet bound, the same intent is used to bind, and
	 * the connection callback later sets up the seek bar; if bound, the bar is refreshed at once.
	 */
	private void startPlayback(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Looks the bar up again after onStop has cleared it, and returns null when the layout has
	 * none.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

}
