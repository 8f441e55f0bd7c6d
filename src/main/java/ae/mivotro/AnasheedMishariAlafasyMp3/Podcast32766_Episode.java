/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through a bound audio service and a bound cache service. onStart resolves the playlist and
 * track, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds and unregisters them, so service references are null between those two calls.
 * Menu entries and click listeners call a bound service directly or, when it is not bound, send
 * the same request as a started-service intent. Incoming broadcasts are matched against the
 * current track's uri or state and refresh the seek bar, status text, play/pause buttons and menu
 * visibility.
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

/**
 * The pair playlist and trackIndex picks the episode on screen; most helpers read the current item
 * through playlist.getItem(trackIndex), so both must be set before a service call can act on the
 * right track.
 */
public class Podcast32766_Episode extends AndromoActivity
{
	/**
	 * Filled in onCreate from AppInfo only while it still holds -1, then read when loadTrack
	 * builds its analytics name.
	 */
	int sourceId = -1;
	/**
	 * -1 means no track is loaded; loadTrack assigns it only after getItem returns an item, and
	 * onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share entry instead of pinning it to the
	 * toolbar.
	 */
	private boolean shareEnabled = false;
	/**
	 * Replaced on every onStart by the stored preference; playTrack compares it only against
	 * STREAM, so any other value takes the download-then-play path for uncached remote files.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Together with cacheBindPending this guards the cache bind: pending is set when bindService
	 * is requested, bound when the connection arrives, and onStart binds only when both are false,
	 * so a second onStart cannot bind twice; onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * Same guard as the cache flags, for the audio service; audioConnected is set only once the
	 * binder yields a non-null service.
	 */
	private boolean audioBindPending;
	private boolean audioConnected;
	private AudioService audioService;
	/**
	 * Flipped by every run of blinkStep, so the elapsed-time text alternates between visible and
	 * invisible while paused.
	 */
	private boolean timeBlinkOn;
	private ProgressBar downloadProgress;
	private TextView statusText;

	private MenuItem gotoCurrentTrackItem;
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;

	private AudioCacheService cacheService;

	private LocalBroadcastManager broadcastManager;
	private TextView timeTotalText;
	/**
	 * Created with the activity's thread, so the delayed status restore after a delete runs on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	private TextView timeCurrentText;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Alpha 0xDF over white; it stays in effect until applyTintColor receives a swatch color or
	 * finds a theme color.
	 */
	private int tintColor = 0xDfffffff; //used for the buttons and text of the controls

	private int toolbarColor; //background color of the controls and the header

	/**
	 * Single shared instances, so updatePlayPauseButtons can swap the container's click listener
	 * between them without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Static, so the value is shared by every instance; it gates the download entries in both the
	 * context menu and the options menu.
	 */
	private static boolean downloadsEnabled = false;
	private SeekBar seekBar;
	/**
	 * Static helper shared by every instance and queried in isParentReachable.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast32766_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		// The activity is finished first, then the default back handling runs.
		finish();
		super.onBackPressed();
	}


	/**
	 * Adds the entry only when its id is absent, so a menu never lists the same action twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int labelId)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, labelId);
	}


	/**
	 * Inflates the control stub, wires the buttons and their context menus, and restores a saved
	 * track index; when playlist is still null here, the track is loaded later by onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32766_activity_title);

		ViewStub contentView = (ViewStub)findViewById(R.id.music_controls);
		if (contentView != null)
		{
			contentView.setLayoutResource(R.layout.episode_controls);
			// An inflated id of -1 lets the inflated root keep the id from its own layout instead
			// of taking a new one.
			contentView.setInflatedId(-1);
			View infatedView = contentView.inflate();
			// When inflation yields no view the stub is hidden so it takes no space.
			if (infatedView == null)
				contentView.setVisibility(View.GONE);
		}


		//hook up the play button and register for context menu
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Play, pause and the button container are all registered, so a long press on any of
			// them opens the menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		//hook up the pause button and register for context menu
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		//register the buttons view for context menu
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// The id is looked up only once per instance, keyed by the podcast activity's class name.
		if (sourceId == -1)
			sourceId = AppInfo.getActivityId(this, "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32766");

		if (savedInstanceState != null)
		{
			//recover saved state such as track index
			trackIndex = savedInstanceState.getInt("Track");
			// The saved index is loaded only when a playlist is already present; otherwise onStart
			// loads it once the playlist is fetched.
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			//open from an extras data bundle
			Intent intent = getIntent();
			if (intent != null)
			{
				// A missing extra yields -1, and loadTrack returns without changes whenever
				// getItem gives no item for the index.
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32766_PlaylistManager.getLastPlaylist();
				loadTrack(intentTrackIndex);
			}
		}

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyTintColor to take the toolbar theme's text color instead of a swatch color.
		applyTintColor(-1); //set default text color (match toolbar)
	}

	/**
	 * Entry ids 11 to 19 here must match the cases in onContextItemSelected; without both a bound
	 * cache and a playlist the menu shows only its header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			// A remote item not yet cached gets download, cancel and stream choices; a local or
			// already cached item gets play, pause and stop.
			if (currentItem != null && currentItem.isRemote() && !cacheService.isCached(getCurrentUri()))
			{
				// Download entries appear only when downloads are enabled and canDownload reports
				// the uri is not queued, downloading, downloaded or playing.
				if (downloadsEnabled && canDownload(getCurrentUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				CacheItem.CacheState currentState = getCacheStatus(getCurrentUri());
				// Streaming is offered only when the cache is not already streaming, downloading,
				// holding or playing the file; for example QUEUED or NONE allows it, DOWNLOADING
				// does not.
				boolean canStream = (currentState != CacheItem.CacheState.STREAMING &&
						currentState != CacheItem.CacheState.DOWNLOADING &&
						currentState != CacheItem.CacheState.DOWNLOADED &&
						currentState != CacheItem.CacheState.PLAYING &&
						currentState != CacheItem.CacheState.PAUSED);
				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				// Pause and stop need the audio service to hold this playlist at this track index;
				// pause also needs it to be playing.
				if (isCurrentItemPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentItemPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService == null)
				{
					// Play is offered unless the service is already playing this very track.
					if (!(isCurrentItemPlaying() && audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if (!(isCurrentItemPlaying() && audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentItemPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentItemPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only once the seek bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// Delete is checked outside both branches, so a cached file offers it whether or not
			// other entries appeared.
			if (cacheService.isCached(getCurrentUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Cases that return true end here; case 11 after its break, and cases 14 and 15, leave the
		// switch and reach the trailing lines.
		switch (item.getItemId())
		{
			case 11: {
				//download and play
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// A fresh request code keeps this PendingIntent distinct from ones built
						// earlier with the same intent, so its extras are not reused.
						int requestCode = IdGenerator.nextId();
						PendingIntent playIntent = Podcast32766.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

						// When bound, the download is queued directly with the play intent;
						// otherwise the same request goes as a DOWNLOAD intent with AUTOPLAY true
						// and the pending intent, so the service can start playback once the file
						// is stored.
						if (cacheService != null)
							cacheService.enqueueDownload(getCurrentUri(), false, true, playIntent);
						else
						{
							Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
							serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
							serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", playIntent);
							startService(serviceIntent);
						}
						break;
					}
				}
				// Reached when there is no playlist or no item at trackIndex, in which case
				// nothing is queued.
				return true;
			}
			case 12: {
				//download only
				if (cacheService != null)
					cacheService.downloadFile(getCurrentUri(), false);
				else
				{
					// Same DOWNLOAD action as download-and-play but with AUTOPLAY false and no
					// play intent.
					Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			}
			case 13: {
				//cancel download
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentUri());
				return true;
			}
			case 14: {
				//stream only
				playTrack(PlayerType.STREAM);
				break;
			}
			case 15: {
				//default play
				playTrack(playMode);
				break;
			}
			case 16: {
				//pause
				if (isCurrentItemPlaying())
					pausePlayback();
				return true;
			}
			case 17: {
				//stop
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
					return true;
				}
				return true;
			}
			case 18: {
				//rewind to start
				if (isCurrentItemPlaying())
				{
					// Rewind, only when this track is the loaded one, resets the service, the saved
					// cache position and the displayed time.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null)
							cacheService.setItemIndex(currentItem.uri, 0);
					}
					if (getSeekBar() != null)
					{
						if (isCurrentItemPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case 19: {
				//delete downloaded file
				if (cacheService != null)
					cacheService.deleteItem(getCurrentUri());
				else
				{
					Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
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
	 * Returns the cache's stored status unless the cache is unbound or reports NONE, in which case
	 * the fallback is used; for example a DOWNLOADED file keeps showing DOWNLOADED during
	 * playback, while an unknown one shows the fallback PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallback)
	{
		CacheItem.CacheState status = cacheService != null ? cacheService.getItemStatus(uri) : CacheItem.CacheState.NONE;
		if (status == CacheItem.CacheState.NONE)
			status = fallback;
		return status;
	}

	/**
	 * Handles a new launch of an already running instance: the playlist is replaced only when the
	 * manager has one, and an index of -1 leaves the shown track as it is.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent); //set the received intent as the activity intent (specifies the current track)
			Playlist newPlaylist = Podcast32766_PlaylistManager.getLastPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				loadTrack(newTrackIndex);
		}
	}

	/**
	 * Keeps references to the download, cancel, delete and go-to items; they stay null until the
	 * menu is built, which is why every helper that touches them checks for null first.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Same stop handling as the context menu: only while the service holds this playlist.
			case R.id.stop: {
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
					return true;
				}
				return true;
			}
			case R.id.download: {
				//download only
				if (cacheService != null)
					cacheService.downloadFile(getCurrentUri(), false);
				else
				{
					Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			}
			case R.id.cancel_download: {
				//cancel download
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentUri());
				return true;
			}
			case R.id.delete: {
				//delete downloaded file
				if (cacheService != null)
					cacheService.deleteItem(getCurrentUri());
				else
				{
					Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
				return true;
			}
			// Loads the playlist's current index, the track the player is on, instead of the one
			// on screen; -1 or a missing playlist produces a toast.
			case R.id.goto_current_track: {
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						loadTrack(currentIndex);
						return true;
					}
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.rewind: {
				// Rewind acts only when the service holds this track; it seeks the player, clears
				// the saved cache position and resets the shown time together.
				if (isCurrentItemPlaying())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null)
							cacheService.setItemIndex(currentItem.uri, 0);
					}
					if (getSeekBar() != null)
					{
						if (isCurrentItemPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			// Builds a text such as title plus "(location, address, date)" and the uri, then hands
			// it to any app that accepts plain text.
			case R.id.share: {
				String shareTitle = "";
				String activityTitle = getTitle().toString();

				//replace the activity title with the current episode text and link
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						shareTitle = currentItem.title;

						//add extra track attributes if available
						String location = currentItem.location;
						String address = currentItem.address;
						String date = currentItem.date;
						boolean hasLocation = (location != null && location.length() > 0);
						boolean hasAddress = (address != null && address.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						// With location, address and a parsable date the text becomes "Title
						// (Hall, Main St, <date>)"; with address and date only "Title (Main St,
						// <date>)"; with a date alone "Title (<date>)".
						if (hasLocation || hasAddress || hasDate)
						{
							shareTitle += " (";
							if (hasLocation)
							{
								shareTitle += location;
								if (hasAddress)
									shareTitle += ", " + address;
								if (hasDate)
								{
									// An unparsable date is dropped, so a track whose only extra
									// field is an unparsable date ends up with an empty "()".
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
										shareTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else //no location
							{
								if (hasAddress)
								{
									shareTitle += address;
									if (hasDate)
									{
										Date parsedDate = DateParser.parse(date);
										if (parsedDate != null)
											shareTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								else if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
										shareTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							shareTitle += ")";
						}
						// The uri is appended after a single space, following the parenthesised
						// details when present.
						shareTitle += " ";
						shareTitle += currentItem.uri;
					}
					// When the playlist exists but has no item at trackIndex, the shared title
					// becomes the empty string rather than the activity title.
					activityTitle = shareTitle;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The listening_to string resource formats the final title into the shared text.
				String shareText = getString(R.string.listening_to, activityTitle);
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				return true;
			}
			case R.id.preferences: {
				// Opens the podcast settings; the chosen play mode takes effect on the next
				// onStart.
				Intent i = new Intent(Podcast32766_Episode.this, PodcastPreferences.class);
				startActivity(i);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Go-to-current is visible only when the service holds this playlist and its current index is
	 * neither -1 nor the shown track; for example player on 4 and screen on 2 shows it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				int currentIndex = playlist.getCurrentIndex();
				boolean enabled = (currentIndex != -1 && currentIndex != trackIndex);
				gotoCurrentTrackItem.setVisible(enabled);
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}
		// Download entries need downloads enabled, a bound cache and a remote file that is not yet
		// cached; delete needs a cached remote file.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Download and cancel share this precondition: the item is remote and not cached;
			// cancel then needs a queued or downloading state.
			boolean visible = (currentItem != null && currentItem.isRemote() && !cacheService.isCached(uri));
			if (downloadItem != null)
				downloadItem.setVisible(visible && canDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentUri()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Save the current track index
		super.onSaveInstanceState(savedInstanceState);
		// Saved after the superclass state so onCreate can read it back under "Track".
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}


	/**
	 * Resolves the playlist and track before binding so the connection callbacks find trackIndex
	 * set; the final updateSeekBar returns early while the audio bind is still in flight, and the
	 * connection callback repeats it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (playlist == null)
			playlist = Podcast32766_PlaylistManager.getLastPlaylist();
		if (playlist != null)
		{
			//open from an extras data bundle
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1)
						loadTrack(intentTrackIndex);
				}
			}
		}

		// Re-read on each start so a change made on the preferences screen applies when returning
		// here.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioConnected && !audioBindPending)
		{
			audioBindPending = true;
			Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the same value this screen sets on the service and requires in
			// STATE_CHANGED broadcasts and when adopting the service's playlist.
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// Starting before binding keeps the cache service running after onStop unbinds it; a
			// started service stays alive until it is stopped.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// When the cache is still bound, the two cache files are reloaded in the same order as
			// in cacheConnection: primary file first, then the podcast file merged into it.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeCacheFile("Podcast32766_cache.dat");
		}

		// Each receiver is created and registered only when null; onStop unregisters and nulls
		// them, so a start/stop cycle registers each exactly once.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, filter);
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Shows either the live player position or the saved cache position for the loaded track.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Saved before the cache reference is cleared below.
		AudioCacheService.saveCacheIfChanged(this, cacheService);
		if (audioConnected)
		{
			unbindService(audioConnection);
			audioConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound)
		{
			// The cache service was also started in onStart, so unbinding here does not by itself
			// stop it.
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		//make sure views are not leaked
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor)
	{
		// A background of -1 leaves the control and header backgrounds unchanged; the foreground
		// color is applied either way.
		if (bgColor != -1) //-1 => no background color
		{
			toolbarColor = bgColor;

			//set control container background
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(toolbarColor);

			//set header container background
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null)
				headerLayout.setBackgroundColor(toolbarColor);
		}

		//set foreground (text and button tint) color
		applyTintColor(fgColor);
	}

	/**
	 * The field is cleared in onStop, so the view is looked up again after a restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * -1 means take the toolbar theme's text color converted to an icon color; if no toolbar theme
	 * is set, the previous tintColor is kept. SRC_IN replaces each icon pixel's color with the
	 * tint while keeping the icon's shape.
	 */
	private void applyTintColor(int newTintColor)
	{
		if (newTintColor == -1)
		{
			//get custom theme color override if one is set
			int toolbarTheme;
			toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				int themeColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
				newTintColor = ThemeUtils.toIconColor(themeColor);
				tintColor = newTintColor;
			}
		}
		else
			tintColor = newTintColor;

		//set tint colors for controls that must use the code-specified tint color
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView textView;
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}

	/**
	 * Fills the episode views, then refreshes cache status, download bar, saved position,
	 * duration, menus and play state in that order; nothing changes when the playlist is null or
	 * has no item at the index.
	 */
	private void loadTrack(int index)
	{
		if (playlist == null)
			return;
		AudioItem track = playlist.getItem(index);
		if (track == null)
			return;
		trackIndex = index;

		String title = track.title;
		String description = track.description;

		String date = "";
		String artist = "";
		if (track.date != null && track.date.length() > 0)
		{
			Date parsedDate = DateParser.parse(track.date);
			Date nowDate = new Date();
			// Relative time with minute granularity and abbreviated units, measured from now; a
			// date that cannot be parsed is shown as the raw string.
			if (parsedDate != null)
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = track.date;
		}
		TextView titleTextView = (TextView)findViewById(R.id.title_text);
		if (titleTextView != null)
			titleTextView.setText(title);

		//set the track text (x of y)
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The index is zero-based, so trackIndex 0 in a 12-item playlist passes 1 and 12 to
			// the x_of_y format.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null)
			{
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackTextView != null)
				trackTextView.setVisibility(View.GONE);
		}

		//set the date text
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (dateTextView != null)
			{
				dateTextView.setText(date);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateTextView != null)
				dateTextView.setVisibility(View.GONE);
		}

		//set the description
		TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		if (descriptionTextView != null)
			descriptionTextView.setText(description != null ? description : getString(R.string.no_description));

		//set the artist
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		if (artist != null && artist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistTextView != null)
			{
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistTextView != null)
				artistTextView.setVisibility(View.GONE);
		}

		updateCacheStatus(track.uri);
		// The progress bar stays only while this uri is DOWNLOADING, so a bar left from another
		// track is hidden.
		if (getCacheStatus(track.uri) != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();
		restoreCachedProgress(track.uri);
		if (track.duration > 0)
		{
			// track.duration is in seconds while the seek bar works in milliseconds: 300 seconds
			// gives a maximum of 300000; tracks with a duration of 0 keep the previous maximum and
			// total time.
			setTotalTime(TimeFormatter.formatSeconds(track.duration));
			if (getSeekBar() != null)
				seekBar.setMax(track.duration * 1000);
		}
		// Menus and buttons depend on the new trackIndex, so they are refreshed after it is
		// assigned.
		updateGotoTrackItem();
		updateMenuItems();
		syncPlaybackState();


		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppInfo.getActivityName(this, sourceId)).append(")");
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * The options menu is rebuilt only when the visibility actually flips, which avoids a rebuild
	 * on every track load or broadcast.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean oldVisible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = (audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack());
			if (oldVisible != newVisible)
			{
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Only a saved position above zero moves the seek bar; zero, negative or an unbound cache
	 * leaves it as it is.
	 */
	private void restoreCachedProgress(String uri)
	{
		int position;
		if (cacheService != null)
		{
			position = cacheService.getItemIndex(uri);
			if (position > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			}
		}
	}

	/**
	 * False whenever the cache is unbound; otherwise QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
	 * block a new download, while NONE, CANCELLED or ERROR allow one.
	 */
	private boolean canDownload(String uri)
	{
		if (cacheService == null)
			return false;
		CacheItem.CacheState cacheStatus = cacheService.getItemStatus(uri);
		return cacheStatus != CacheItem.CacheState.QUEUED &&
				cacheStatus != CacheItem.CacheState.DOWNLOADING &&
				cacheStatus != CacheItem.CacheState.DOWNLOADED &&
				cacheStatus != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Used by the context and prepare menus for the cancel entry; updateMenuItems uses
	 * isDownloading instead, which excludes QUEUED.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (cacheService == null)
			return false;
		CacheItem.CacheState cacheStatus = cacheService.getItemStatus(uri);
		return cacheStatus == CacheItem.CacheState.QUEUED ||
				cacheStatus == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String uri)
	{
		if (cacheService == null)
			return false;
		CacheItem.CacheState cacheStatus = cacheService.getItemStatus(uri);
		return cacheStatus == CacheItem.CacheState.DOWNLOADING;
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * NONE stands in when the cache is unbound, the same value resolveCacheStatus treats as
	 * unknown.
	 */
	private CacheItem.CacheState getCacheStatus(String uri)
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (cacheService != null)
			status = cacheService.getItemStatus(uri);
		return status;
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its own label from the enum.
	 */
	private void showCacheStatus(CacheItem.CacheState status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	private void setCurrentTime(String time)
	{
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (timeTotalText == null)
			timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(time);
	}

	/**
	 * Re-finds the seek bar each call and returns before attaching a listener when the audio
	 * service is unbound. When the service has this track prepared, the bar shows the live
	 * position and duration in milliseconds; otherwise it shows the position saved in the cache.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		int totalTime;
		int currentTime;
		// The same track means the service holds an equal playlist and its currentTrackIndex
		// equals the shown index.
		boolean sameTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
		if (audioService.isPrepared() && sameTrack)
		{
			seekBar.setMax(audioService.getDuration());
			currentTime = audioService.getCurrentPosition();
			if (currentTime > 0)
			{
				seekBar.setProgress(currentTime);
				setCurrentTime(TimeFormatter.formatTime(currentTime));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			totalTime = audioService.getDuration();
			if (totalTime > 0)
				setTotalTime(TimeFormatter.formatTime(totalTime));
			else
				setTotalTime("0:00");
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000); //keep the position updated while playing
		}
		else
		{
			AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && currentItem != null)
			{
				int position = cacheService.getItemIndex(currentItem.uri);
				if (position > 0)
				{
					//restore last track position
					seekBar.setProgress(position);
					currentTime = position;
					setCurrentTime(TimeFormatter.formatTime(currentTime));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
				seekBar.setProgress(0);
		}

		// A new listener replaces any previous one on each call.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar arg0, int percent, boolean changed)
			{
				// Only user drags act here; calls to setProgress made by this class report changed
				// as false, so they do not seek the player or rewrite the cache.
				if (changed && audioService != null)
				{
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
						audioService.seekTo(percent);
					setCurrentTime(TimeFormatter.formatTime(percent));
					if (cacheService != null)
						cacheService.setItemIndex(getCurrentUri(), percent);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0)
			{
			}
		});

		// Play/pause show the pause button only when the service is playing this same track.
		boolean playing = (audioService.isPlaying() && sameTrack);
		updatePlayPauseButtons(playing);

	}

	/**
	 * Runs every 1000 ms while the service plays; it stops rescheduling once playback pauses or
	 * stops, and ends when onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// The bar moves only for the loaded track, but the loop keeps running while the
				// service plays any track.
				boolean sameTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
				if (sameTrack)
				{
					//update the seek bar position only if the current track is loaded (paused or playing)
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				//update the seek bar 1 second later if we are still playing
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * The container's click acts as the visible button: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each run toggles the elapsed-time view, so the text blinks at the rate the controller calls
	 * it.
	 */
	private Runnable blinkStep = new Runnable()
	{

		@Override
		public void run()
		{
			if (timeCurrentText != null)
			{
				//perform blink
				timeCurrentText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	};

	private BlinkController blinkTimer = new BlinkController(blinkStep);

	/**
	 * Visibility is forced back on after stopping, so the time is never left hidden mid-blink.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && timeCurrentText != null)
		{
			blinkTimer.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void updateCacheStatus(String uri)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState cacheState = cacheService.getItemStatus(uri);
			showCacheStatus(cacheState);
		}
	}

	/**
	 * Compares each item's old and new visibility and invalidates the options menu only if at
	 * least one changed; an unbound cache or missing playlist hides all three.
	 */
	private void updateMenuItems()
	{
		boolean menuChanged = false;

		if (cacheService == null || playlist == null)
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		else
		{
			String uri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean visible = (currentItem != null && currentItem.isRemote() && !cacheService.isCached(uri));
			if (downloadItem != null)
			{
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = (visible && canDownload(uri));
				if (oldVisible != newVisible)
				{
					menuChanged = true;
					downloadItem.setVisible(newVisible);
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = (visible && isDownloading(uri));
				if (oldVisible != newVisible)
				{
					menuChanged = true;
					cancelDownloadItem.setVisible(newVisible);
				}
			}
			if (deleteItem != null)
			{
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = (currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentUri()));
				if (oldVisible != newVisible)
				{
					menuChanged = true;
					deleteItem.setVisible(newVisible);
				}
			}
		}
		if (menuChanged)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Maps the service state to the same UI changes as the STATE_CHANGED broadcast: playing
	 * refreshes the bar, paused blinks, stopped resets, preparing shows buffering for uncached
	 * remote items.
	 */
	private void syncPlaybackState()
	{
		if (audioService == null)
			return;
		updatePlayPauseButtons(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlinking();
			showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startBlinking();
			showCacheStatus(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			stopBlinking();
			showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopBlinking();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri)))
					setStatusMessage(getString(R.string.buffering));
			}
		}
	}

	/**
	 * Local and asset files play at once; a remote file plays from the cache when stored, streams
	 * when the mode is STREAM, and otherwise is downloaded and played when done. Live streams and
	 * anything else neither local nor remote do nothing.
	 */
	private void playTrack(PlayerType playerType)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		if (audioService != null)
		{
			// The service receives this playlist before the PLAY intent so the TRACK_INDEX extra
			// indexes into it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem nowPlaying = playlist.getItem(trackIndex);
		if (nowPlaying == null)
			return;
		if (nowPlaying.isLocalFile() || nowPlaying.isAsset())
		{
			//local file - play it directly
			Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
			// The current seek bar position, in milliseconds, is both sent as the start point and
			// stored as the cache position.
			int seekTo = getSeekProgress();
			intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekTo);
			if (cacheService != null)
				cacheService.setItemIndex(nowPlaying.uri, seekTo);
			showCacheStatus(CacheItem.CacheState.PLAYING);
			startPlaybackService(intent);
			return;
		}
		if (!nowPlaying.isLiveStream() && nowPlaying.isRemote())
		{
			//remote file - play from the cache, stream or download it
			if (cacheService != null)
			{
				if (cacheService.isCached(nowPlaying.uri))
				{
					//already cached - play the local file
					Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekTo);
					cacheService.setItemIndex(nowPlaying.uri, seekTo);
					// Shows STREAMING when the service is already streaming this same file,
					// otherwise PLAYING.
					CacheItem.CacheState cacheStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
					showCacheStatus(cacheStatus);
					startPlaybackService(intent);
					return;
				}
				else if (playerType == PlayerType.STREAM)
				{
					//just start streaming now
					Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekTo);
					cacheService.setItemIndex(nowPlaying.uri, seekTo);
					// Shows PLAYING when the service already plays this same file from local
					// storage, otherwise STREAMING.
					CacheItem.CacheState cacheStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
					showCacheStatus(cacheStatus);
					startPlaybackService(intent);
					return;
				}
				else //download the file and play it when done
				{
					if (canDownload(nowPlaying.uri))
					{
						String uri = nowPlaying.uri;
						if (uri != null && uri.length() > 0)
						{
							if (NetworkPolicy.isExternalStorageAvailable())
							{
								//start the download
								cacheService.setItemIndex(nowPlaying.uri, getSeekProgress());
								// A false result from the cache means the download could not start
								// and is reported by a toast.
								if (!cacheService.downloadFile(uri, true))
								{
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
						// Returns after the attempt; when canDownload is false, for example
						// already QUEUED, nothing is started.
						return;
					}
				}
			}
			else
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Pausing acts only on the service's own track; the cache is marked PAUSED before the PAUSE
	 * intent goes out.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
			{
				if (cacheService != null)
				{
					String uri = getCurrentUri();
					cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Starting keeps the player alive apart from this binding; when not connected a bind is
	 * requested and its callback refreshes the seek bar, otherwise the bar is refreshed now.
	 */
	private void startPlaybackService(Intent intent)
	{
		startService(intent);
		if (!audioConnected)
		{
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	/**
	 * True when the service holds this playlist at this index, whether it is playing, paused or
	 * idle.
	 */
	private boolean isCurrentItemPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * An empty or null uri never matches, so the empty string from getCurrentUri cannot count as
	 * the current file.
	 */
	private boolean isCurrentFile(String uri)
	{
		if (uri != null && uri.length() > 0)
			return uri.equals(getCurrentUri());
		return false;
	}

	/**
	 * Returns the empty string when there is no playlist or no item at trackIndex; cache calls
	 * then receive that empty uri.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * Compares against the playlist's own current index, not the service's, unlike
	 * isCurrentItemPlaying.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Milliseconds, matching the seek bar maximum set from the track duration or the service.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * Reconciles playlists once bound: an empty service receives this playlist, an equal one is
	 * adopted from the service, and a different one replaces the service's only while it is not
	 * preparing, playing or paused.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			// A null reference leaves audioConnected false, so the next onStart or playTrack binds
			// again.
			if (audioService == null)
				return;

			audioConnected = true;
			updateSeekBar();
			if (playlist != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					//service has no playlist and we have a playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						//we have the same playlist - switch to the service one
						playlist = audioServicePlaylist;
					}
					else
					{
						//we have a different playlist than the one in the service - don't change the service playlist if it is playing.
						if (!(audioServicePlaylist.state == AudioService.PlaybackState.Preparing || audioServicePlaylist.state == AudioService.PlaybackState.Playing || audioServicePlaylist.state == AudioService.PlaybackState.Paused))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				supportInvalidateOptionsMenu();
				if (audioService != null)
				{
					// Resumes the blink when the service is paused on the item shown here.
					if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem()))
							startBlinking();
					}
				}
			}
			else
			{
				//no playlist - take it from the audio service if present (or else it will not be playable)
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0)
				{
					// Without a playlist of its own, the screen adopts the service's only when the
					// service runs player type 2. Its owner must also match this class: an exact
					// class name or a name containing classNameFragment. Otherwise the episode cannot be
					// played.
					if (audioService.getPlayerType() == 2)
					{
						String thisClassName = Podcast32766_Episode.this.getClass().getName();
						if (thisClassName.equals(audioServicePlaylist.activityClassName) || thisClassName.contains(audioServicePlaylist.classNameFragment))
						{
							playlist = audioServicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioConnected = false;
			audioService = null;
		}
	};

	/**
	 * On connect, loads the primary cache, merges the podcast cache into it, then shows the status
	 * and saved position of the loaded track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			// Marked bound before the null check so onStop still unbinds even when the binder
			// yields no service.
			cacheBound = true;
			if (cacheService == null)
				return;

			//load the primary cache with both the audio and podcast cache merged together
			cacheService.switchCache("audio_cache.dat"); //first load the primary audio cache
			cacheService.mergeCacheFile("Podcast32766_cache.dat"); //then load and merge the podcast cache

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					updateCacheStatus(item.uri);
					// While the service holds this track its live position is shown by
					// updateSeekBar, so the saved position is restored only for other tracks.
					boolean isPlayingFile = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

					//restore the saved position only if this file is not the one being played
					if (!isPlayingFile)
						restoreCachedProgress(item.uri);
				}
				updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Each branch acts only when the broadcast's uri (or file name) matches the shown episode, so
	 * events for other files are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
				if (filename != null)
				{
					// Only the two cache files this screen loads trigger a menu refresh.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast32766_cache.dat"))
						updateMenuItems();
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						hideDownloadProgress();
						updateMenuItems();
						// Both a finished download and an already cached file end in the
						// DOWNLOADED status and a hidden progress bar.
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						if (cacheService != null && playlist != null)
						{
							// Position -1 marks "no audio service on this track". In that case
							// only the DOWNLOADED status is stored and the saved position is left
							// unchanged.
							int position = isCurrentItemPlaying() ? audioService.getCurrentPosition() : -1;
							if (position != -1)
								cacheService.setItemIndexAndStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
							else
								cacheService.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						// The deleted message is shown first; the runnable below replaces it after
						// the delay.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// The restored status prefers the player state, then falls
									// back to the cache's stored status for the uri.
									if (audioService != null)
									{
										if (audioService.isPlaying())
											showCacheStatus(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											showCacheStatus(CacheItem.CacheState.PAUSED);
										else if (cacheService != null)
											showCacheStatus(cacheService.getItemStatus(getCurrentUri()));
									}
									else
									{
										if (cacheService != null)
											showCacheStatus(cacheService.getItemStatus(getCurrentUri()));
									}
									updateMenuItems();
								}
							}, 4500); //restore the status text after showing the deleted message
						}
						Toast.makeText(Podcast32766_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							showCacheStatus(CacheItem.CacheState.ERROR);
						updateMenuItems();
					}
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						String newState = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");
						if (newState != null)
						{
							// valueOf expects an exact enum constant name and throws
							// IllegalArgumentException for any other string.
							CacheItem.CacheState newCacheState = CacheItem.CacheState.valueOf(newState);
							showCacheStatus(newCacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}


	/**
	 * Tracks download progress for the shown episode only, with byte counts mapped to progress bar
	 * units.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						long bytesDownloaded = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0);
						// A known total size shows "x of y" and a progress bar; an unknown size of
						// 0 shows only the downloaded amount.
						if (totalBytes > 0)
						{
							String statusMessage = TimeFormatter.formatByteProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(statusMessage);

							//convert the byte counts to progress bar values
							int downloadProgressValue = TimeFormatter.toProgressUnits(bytesDownloaded);
							int downloadProgressMaxValue = TimeFormatter.toProgressUnits(totalBytes);

							if (downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							if (downloadProgress != null)
							{
								downloadProgress.setMax(downloadProgressMaxValue);
								downloadProgress.setProgress(downloadProgressValue);
								// The bar stays visible while progress is below the maximum and
								// hides once they are equal.
								downloadProgress.setVisibility(downloadProgressValue < downloadProgressMaxValue ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							String statusMessage = TimeFormatter.formatBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(statusMessage);
						}
						updateMenuItems();
					}
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							showCacheStatus(CacheItem.CacheState.ERROR);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles player broadcasts: state, position, track change and error.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
				int playerType = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM");
				// UI is reset unless the broadcast is for player type 2 and the playlist's current
				// index is the shown track with the same item as the broadcast; otherwise another
				// screen's playback would drive these controls.
				if (playerType != 2 || playlist == null || currentItem == null || !(playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())))
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
				else
				{
					updatePlayPauseButtons(AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing);
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						stopBlinking();
						String uri = getCurrentUri();
						CacheItem.CacheState fallbackStatus = CacheItem.CacheState.PLAYING;
						CacheItem.CacheState status = resolveCacheStatus(uri, fallbackStatus);
						showCacheStatus(status);
					}
					else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlinking();
						String uri = getCurrentUri();
						CacheItem.CacheState fallbackStatus = CacheItem.CacheState.STOPPED;
						CacheItem.CacheState status = resolveCacheStatus(uri, fallbackStatus);
						showCacheStatus(status);
					}
					else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								if (item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri)))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// Go-to-current visibility is rechecked only when playback starts.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action))
			{
				String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
				if (isCurrentFile(uri))
				{
					// A missing position extra counts as 0, which resets the bar and time for the
					// current file.
					int seekPosition = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					// The position is also stored so it can be restored later for this file.
					if (cacheService != null)
						cacheService.setItemIndex(uri, seekPosition);
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// The local variable shadows the field, so the comparison names the field
				// explicitly through the outer instance.
				int trackIndex = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);
				if (isPlayingThisPlaylist() && trackIndex != Podcast32766_Episode.this.trackIndex)
					loadTrack(trackIndex);
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action))
			{
				// Error status is shown only while the audio service is bound.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Clears the bar and time without touching the player or the saved cache position.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Click listeners
	 */

	final class PlayClickListener implements View.OnClickListener
	{
		private PlayClickListener()
		{
		}

		@Override
		public final void onClick(View v)
		{
			// Uses the stored play mode, the same as the context menu's default play entry.
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		private PauseClickListener()
		{
		}

		@Override
		public final void onClick(View v)
		{
			// Pausing does nothing unless the service holds this playlist at the shown track.
			pausePlayback();
		}
	}

}
