/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state through two bound services. onStart takes the playlist from Podcast32764_PlaylistManager
 * and picks the track from saved state or the TRACK_INDEX extra. It then binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop saves the cache, unbinds
 * and unregisters, so each start pairs with one stop. Clicks on the buttons, the options menu, the
 * context menu and the seek bar become direct service calls when a service is bound, or
 * start-service intents otherwise. Service broadcasts flow back into the status text, seek bar,
 * play/pause buttons and menu visibility, and act only when they concern the episode at
 * trackIndex.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

public class Podcast32764_Episode extends AndromoActivity
{
	// Source id of this podcast
	int sourceId = -1;
	// State fields
	private int trackIndex = -1;
	/**
	 * Only read in onCreateOptionsMenu; while it is false the share item is removed from the
	 * options menu.
	 */
	private boolean shareEnabled = false; 
	// Audio play and cache fields
    private Playlist playlist;
    /**
     * Starts as STREAM; onStart overwrites it with the stored preference, and the play button and
     * the context "Play" item pass it to startPlayback.
     */
    private PlayerType playMode = PlayerType.STREAM;
	// Broadcast Manager
	private LocalBroadcastManager broadcastManager;
	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
	// Menus
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	// Parent checker
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();
	// Controls
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private ProgressBar downloadProgress;
	private TextView statusText;
	/**
	 * Created with the activity, so its posted runnables run on the thread that constructed it;
	 * the DELETED cache broadcast uses it for a delayed status refresh.
	 */
	private final Handler handler = new Handler();
	// Control colors
	private int color = -536870913;
	private int toolbarColor;
	// Download enabled fields
	private static boolean downloadsEnabled;
    // Handles clicks on player control buttons
    private Podcast32764_Episode.PlayClickListener playListener = new Podcast32764_Episode.PlayClickListener();
    private Podcast32764_Episode.PauseClickListener pauseListener = new Podcast32764_Episode.PauseClickListener();
    // Audio Service data
    private AudioService audioService;
    /**
     * Runs when the AudioService binding completes and reconciles this activity's playlist with
     * the service's, in one direction or the other.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get player instance
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference that get() can return as null; in that case the
            // activity stays unbound and nothing else happens.
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null)
            {
                return;
            }

            // Set state
            audioServiceBound = true;

            // Refreshes the seek bar first, because audioService is now set and updateSeekBar
            // returns early without it.
            updateSeekBar();

            // With a local playlist: an equal playlist is adopted from the service, a different
            // one is pushed to the service only when the service is idle, and an empty service
            // playlist is always replaced.
            if(playlist != null) // We have a current playlist
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if(audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    // Adopting the service instance means later getCurrentIndex calls here see the
                    // index the service moves as it plays.
                    if(playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist; // Switch to using audio service playlist
                    }
                    else // Different playlist
                    {
                        // The service holds another playlist; it is only replaced when that
                        // playlist is not Preparing, Playing or Paused, so playback started
                        // elsewhere keeps going. In those three states this activity keeps its own
                        // list and the service keeps the other.
                        if(audioServicePlaylist.state != AudioService.PlaybackState.Preparing && audioServicePlaylist.state != AudioService.PlaybackState.Playing && audioServicePlaylist.state != AudioService.PlaybackState.Paused) // Different playlist, but nothing playing
                        {
                            audioService.setPlaylist(playlist); // Store new playlist in audio service
							// The same value 2 is sent as the PLAYER_TYPE extra and is checked in
							// the no-playlist branch below and in the STATE_CHANGED broadcast
							// handler.
							audioService.playerType = 2;
                        }
                    }
                }
                else // audio service has no playlist
                {
                    audioService.setPlaylist(playlist); // Store current playlist in audio service
					audioService.playerType = 2;
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can compute the "go to current
                // track" item now that audioService is known.
                supportInvalidateOptionsMenu();

                // When the displayed episode is the playlist's current one and the service is
                // paused on that same item, the blink of the time label is stopped so the paused
                // position stays steady.
                if (audioService != null && (playlist != null && playlist.getCurrentIndex() == trackIndex) && audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem displayedTrack = playlist.getCurrentItem();
                    if(displayedTrack != null && displayedTrack.isSameItem(audioService.getCurrentItem()))
                    {
                        stopBlink();
                    }
                }
            }
            else // No current playlist (first run, or Activity was closed)
            {
                // No local playlist: the service's playlist is adopted only if it is non-empty,
                // was set with player type 2 and names this activity class, either exactly or
                // through its class-name fragment; then its current track is shown.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if(audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String activityClassName = Podcast32764_Episode.this.getClass().getName();
                    if (activityClassName.equals(audioServicePlaylist.activityClassName) || activityClassName.contains(audioServicePlaylist.classNameFragment))
                    {
                        playlist = audioServicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }


        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only clears state here. audioBindRequested stays true, so onStart does not request a
            // new binding until onStop resets that flag.
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * Bound turns true in the connection callback; requested turns true when bindService is
     * called, so onStart does not bind twice while a binding is still pending.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Runs when the AudioCacheService binding completes; it selects the cache files, then shows
     * the cache status and saved position of the displayed episode.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            // Set before the null check, so the flag is true even when the service reference could
            // not be obtained.
            cacheServiceBound = true;
            if(audioCacheService != null)
            {
                // Selects audio_cache.dat and then merges Podcast32764_cache.dat into it. onStart
                // repeats this same pair when the service is already bound.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast32764_cache.dat");

                if(playlist != null)
                {
                    // getItem(trackIndex) gives null when no episode is shown, and then only the
                    // menu items are refreshed.
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null)
                    {
                        updateCacheStatus(item.uri);

                        boolean samePlaylist = true;
                        // The saved position is only restored when the service is not on this
                        // playlist and track; otherwise updateSeekBar and progressUpdater show the
                        // live position instead.
                        if(audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)
                        {
                            samePlaylist = false;
                        }

                        if(samePlaylist == false)
                        {
                            restoreProgress(item.uri);
                        }
                    }
                    // The cached and downloading status is only known now, so the download, cancel
                    // and delete items are recomputed.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    // Player activity blink timer
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @SuppressWarnings("deprecation")
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                if(blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                // Flipping after each change means the next run does the opposite; starting from
                // false, the first run hides the label and the second shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;
    // Progress bar updater
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar == null)
            {
                return;
            }
            if (audioService == null)
            {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused())
            {
                boolean samePlaylist = true;
                if(playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    samePlaylist = false;
                }

                boolean currentTrack = true;
                // A position only means something for this episode when the service is on the same
                // playlist and the same track index; otherwise the bar is left as it is.
                if(samePlaylist == false || audioService.currentTrackIndex != trackIndex)
                {
                    currentTrack = false;
                }

                if(currentTrack)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of 0 or below is shown as 0:00. For example, 65000 goes through
                    // TimeFormatter.formatTime, and a position of -1 shows "0:00".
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

                if(audioService.isPlaying())
                {
                    // Posting on the seek bar ties the next update to that view; while paused no
                    // repost happens, so the bar stays frozen at the paused position.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity classes come from the string array R.array.activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker, passing this activity and the "material" key.
		return navigationChecker.isReachable(this, "material");
	}
		
	@Override
	public void onBackPressed()
	{
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Inflates the controls, wires the buttons and context menus, resolves sourceId, restores
	 * trackIndex, loads ads and applies colours. Services and receivers are attached later, in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Broadcast Manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast32764_activity_title);
		
		// The ViewStub is swapped for the episode_controls layout. With NO_ID, the inflated root
		// keeps its own id instead of taking the stub's id.
		ViewStub audioControls = (ViewStub)findViewById(R.id.music_controls);
        if(audioControls != null)
        {
            audioControls.setLayoutResource(R.layout.episode_controls);
            audioControls.setInflatedId(View.NO_ID);
            View inflated = audioControls.inflate();
            if(inflated == null)
            {
                audioControls.setVisibility(View.GONE);
            }
        }

		// Wire up play button
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		// Wire up pause button
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// Source id
        if(sourceId == -1)
        {
            sourceId = AppInfo.getActivityId(this, "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32764");
        }
		
		// Retrieve and decode instance state
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
		
		// Check intent for track selection
		if(playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int tracIndexValue = intent.getIntExtra("TRACK_INDEX", -1);
				
				// Get a new playlist instance from the manager
				playlist = Podcast32764_PlaylistManager.getCurrentPlaylist();
				
				showTrack(tracIndexValue);
			}
		}

        // Ads
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad is requested here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, contentAdLayout);

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyColor take its colour from the toolbar theme instead of a swatch.
		applyColor(-1);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
       String s =  getString(R.string.Podcast32764_activity_title);
        return s;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		// Ads
		super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent newIntent)
	{
		if (newIntent != null)
		{
			setIntent(newIntent);
			Playlist newList = Podcast32764_PlaylistManager.getCurrentPlaylist();
			if (newList != null)
			{
				playlist = newList;
			}
			int tracIndexValue = newIntent.getIntExtra("TRACK_INDEX", -1);
			if(tracIndexValue != -1)
			{
				showTrack(tracIndexValue);
			}
		}
	}

	/**
	 * Order matters: playlist and track first, so the service callbacks that follow can match the
	 * service state against trackIndex; then the play mode, the two bindings and the receivers;
	 * and last a seek bar refresh.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			// Get a new playlist instance from the manager
			playlist = Podcast32764_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			int tracIndexValue = -1;
			// A known trackIndex, from saved state or an earlier showTrack, takes precedence over
			// the intent extra, so coming back to the activity keeps the episode that was shown.
			if(trackIndex != -1)
			{
				tracIndexValue = trackIndex;
				showTrack(tracIndexValue);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					tracIndexValue = intent.getIntExtra("TRACK_INDEX", -1);
					if(tracIndexValue != -1)
					{
						showTrack(tracIndexValue);
					}
				}
			}
		}

        // Get default play mode
		playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the service if it isn't connected already
        if (audioServiceBound == false && audioBindRequested == false)
        {
            audioBindRequested = true;
            // The START action and PLAYER_TYPE 2 travel with the binding intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the cache if it isn't connected already
        if(cacheServiceBound == false && cacheBindRequested == false)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started before binding, so the cache service keeps running after onStop unbinds;
            // BIND_IMPORTANT is added to the binding flags.
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheServiceBound) // Already bound
        {
            // Already bound from earlier: the cache files are selected again, just as the
            // connection callback does.
            if(audioCacheService != null)
            {
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast32764_cache.dat");
            }
        }

        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service, all in the default category.
        if(audioServiceReceiver == null)
        {
            // Create and register our receiver to receive messages from the audio service
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for downloaded, progress, cancelled and error broadcasts from the file
        // downloader.
        if(fileDownloaderReceiver == null)
        {
            // Create and register an intent filter and broadcast receiver for download complete events
            IntentFilter downloadReceiverFilter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
            downloadReceiverFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS");
            downloadReceiverFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED");
            downloadReceiverFilter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR");
            downloadReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
            {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloadReceiverFilter);
            }
        }

        // Listens for downloaded, status change, already-in-cache, deleted, cancelled and error
        // broadcasts from the audio cache.
        if(audioCacheReceiver == null)
        {
            // Create and register the filter and receiver
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

		// Update UI
		updateSeekBar();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under "Track", the same key onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Runs before the unbinding below, because audioCacheService is set to null there.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		// Unbind our connection to the audio service
		if(audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		// Unbind our connection to the audio cache service
		if(cacheServiceBound)
		{
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
		
		// Clear out the controls
		statusText = null;
		seekBar = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Keeps references to the goto, download, cancel and delete items so later updates can
		// change their visibility without a rebuild.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

		if(shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else // No share enabled, remove the menu item
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Goto is shown only when this playlist matches the service's and its current index is set
		// and differs from trackIndex. Example: displayed track 2, current index 5, same playlist,
		// so the item is visible.
		if(goToCurrentTrackItem != null)
		{
			if(playlist != null && audioService != null)
			{
				Playlist currentPlayList = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(currentPlayList);
				int playerTrack = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(samePlaylist && playerTrack != -1 && playerTrack != trackIndex);
			}
			else
			{
				goToCurrentTrackItem.setVisible(false);
			}
		}

        // Example: a remote, uncached item in state QUEUED gets download hidden (canDownload
        // rejects QUEUED) and cancel shown; in state NONE, download is shown and cancel is hidden.
        if(downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String uri = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean itemNotCached = (item != null && item.isRemote() && !audioCacheService.isCached(uri));

            if(downloadItem != null)
            {
                downloadItem.setVisible(itemNotCached && canDownload(uri));
            }
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(itemNotCached && isQueuedOrDownloading(uri));
            }
            if(deleteItem != null)
            {
                // Delete is offered only for remote items that are already in the cache.
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentUri()));
            }
        }
        else // Downloads not enabled
        {
            if(downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// Jumps to the playlist's current index, or shows a toast when there is none (-1) or
			// no playlist; every path reports the item as handled.
			case R.id.goto_current_track:
				if(playlist != null)
				{
					int currentTrackIndex = playlist.getCurrentIndex();
					if(currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
						return true;
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
				
			// The share text starts as the activity title, is replaced by the episode's title and
			// details when a playlist exists, and is finally wrapped in the listening_to string.
			case R.id.share:
				String shareTitle = "";				
				String activityTitle = getTitle().toString();
				String shareMessage = activityTitle;

				// Get the current mode item
				Playlist playList = playlist;
				if(playList != null)
				{
					AudioItem audioItem = playList.getItem(trackIndex);
					if(audioItem != null)
					{
						shareTitle = audioItem.title;
						String shareArtist = audioItem.artist;
						String shareAuthor = audioItem.author;
						String sharePublishedDate = audioItem.date;

						// Do we have enough info for a friendly message
						boolean infoMessage = false;
						// Details are added in brackets only when at least one of artist, author
						// or date is non-empty.
						if((shareArtist != null && shareArtist.length() > 0)
								|| (shareAuthor != null && shareAuthor.length() > 0)
								|| (sharePublishedDate != null && sharePublishedDate.length() > 0))
						{
							infoMessage = true;
						}

						if(infoMessage == true)
						{
							boolean hasArtist = false;
							boolean hasAuthor = false;
							boolean hasDate = false;
							if(shareArtist != null && shareArtist.length() > 0)
							{
								hasArtist = true;
							}
							if(shareAuthor != null && shareAuthor.length() > 0)
							{
								hasAuthor = true;
							}
							if(sharePublishedDate != null && sharePublishedDate.length() > 0)
							{
								hasDate = true;
							}

							// Example: title "Ep 5", artist "A", author "B" and a parseable date
							// give "Ep 5 (A, B, <date>)"; with only a date it becomes "Ep 5
							// (<date>)". An unparseable date is left out, which can leave "Ep 5
							// ()" when no other details exist.
							shareTitle += " (";
							if(hasArtist)
							{
								shareTitle += shareArtist;

								if(hasAuthor)
								{
									shareTitle += ", " + shareAuthor;
								}

								if(hasDate)
								{
									Date storyDate = DateParser.parse(sharePublishedDate);
									if(storyDate != null)
									{
										shareTitle += ", " + DateUtils.formatDateTime(this, storyDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}

							}
							else if(hasAuthor)
							{
								shareTitle += shareAuthor;

								if(hasDate)
								{
									Date storyDate = DateParser.parse(sharePublishedDate);
									if(storyDate != null)
									{
										shareTitle += ", " + DateUtils.formatDateTime(this, storyDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if(hasDate)
							{
								Date storyDate = DateParser.parse(sharePublishedDate);
								if(storyDate != null)
								{
									shareTitle += DateUtils.formatDateTime(this, storyDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareTitle += ")";
						}

						// The episode URI always follows after a space, so a title without details
						// becomes "Ep 5 <uri>".
						shareTitle += " ";
						shareTitle += audioItem.uri;
					}
					shareMessage = shareTitle;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The message is passed as the format argument of the listening_to string before
				// it goes into the ACTION_SEND text/plain intent.
				shareMessage = getString(R.string.listening_to, shareMessage);
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				return true;

			case R.id.preferences:
				Intent settingsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(settingsIntent);
				return true;

            // A bound cache service gets the request directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY false starts the service to handle it.
            case R.id.download:
                if(audioCacheService != null)
                {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                }
                else
                {
                    Intent audioIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                    startService(audioIntent);
                }

                return true;

            case R.id.cancel_download:
                if(audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Same pattern as download: a direct call when bound, otherwise a DELETE intent
            // carrying the URI.
            case R.id.delete:
                if(audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentUri());
                }
                else
                {
                    Intent audioIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    startService(audioIntent);
                }
                return true;

			// The STOP intent is only sent when the service holds this playlist, so a stop here
			// never halts another playlist.
			case R.id.stop:
				if(isPlaylistActive())
				{
					Intent stopIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			// Rewinds the service and stores 0 as the resume position of the shown episode, only
			// when the service is on that episode.
			case R.id.rewind:
				if(isTrackPlaying())
				{
					audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if(currentItem != null)
                        {
                            audioCacheService.setItemIndex(currentItem.uri, 0);
                        }
                    }
					// The seek bar is reset only if it can be found and the service is still on
					// this track.
					if(getSeekBar() != null && isTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the long-press menu from the cache and playback state of the displayed episode. Ids
	 * 11 to 19 are the constants that onContextItemSelected switches on. Without a bound cache
	 * service or a playlist, only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if(menu == null)
		{
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if(audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// Remote and not yet cached: download, cancel and stream options apply. The else
			// branch covers local, asset and already cached items.
			if(item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUri()))
			{
                // Download and play (11) and download (12) both need downloads enabled and a state
                // that canDownload accepts.
                if(downloadsEnabled && canDownload(getCurrentUri()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
				if(isQueuedOrDownloading(getCurrentUri()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
                // Stream is offered unless the item is already streaming, downloading, downloaded,
                // playing or paused.
                boolean isAvailableForStream = true;
                if(audioCacheService != null)
                {
                    String fromUri = getCurrentUri();
                    CacheItem.CacheState state = audioCacheService.getItemStatus(fromUri);
                    if(state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.PAUSED)
                    {
                        isAvailableForStream = false;
                    }
                }
				if(isAvailableForStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isTrackPlaying only says the service is on this track, so isPlaying and isPaused
				// are checked on top of it before pause or stop is offered.
				if(isTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				// Add stop if this track is playing or buffering
				if(isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else // This file is not eligible for download
			{
				// No audio service
				if(audioService == null)
				{
					if(isTrackPlaying() && audioService.isPlaying())
					{
						// No Play item
					}
					else
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else // audioService != null
				{
					// Play is left out only while this very track is playing; pause and stop
					// follow the same rules as in the remote branch.
					if(isTrackPlaying() && audioService.isPlaying())
					{
						// No Play item
					}
					else
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					// Add pause if this track is playing
					if(isTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					// Add stop if this track is playing or buffering
					if(isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

            // Rewind appears only when the seek bar is past 0.
            if((seekBar != null) && (seekBar.getProgress() > 0))
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

			// Delete cached file
			if(audioCacheService.isCached(getCurrentUri()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Skips an id that is already in the menu, so a repeated add while the menu is built does not
	 * create a duplicate entry.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int textResourceId)
	{
		if(menu.findItem(menuId) == null)
		{
			menu.add(Menu.NONE, menuId, Menu.NONE, textResourceId);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
            // A fresh request code from IdGenerator keeps each completion PendingIntent distinct.
            // The intent is made for this playlist, track and title and is handed to the cache
            // service, or it travels as AUTOPLAY_INTENT with AUTOPLAY true.
            case 11: // Download and play
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        int playRequestCode = IdGenerator.nextId();
                        PendingIntent completion = Podcast32764.createDownloadIntent(this, playlist, trackIndex, audioItem.title, playRequestCode);
                        if(audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(getCurrentUri(), false, true, completion);
                        }
                        else
                        {
                            Intent audioIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                            audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
                            audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", completion);
                            startService(audioIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12: // Download
                if(audioCacheService != null)
                {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                }
                else
                {
                    Intent audioIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                    startService(audioIntent);
                }
                return true;

            case 13: // Cancel download
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;

            // Play uses the preferred playMode, while Stream (14) forces STREAM even when the
            // preference is to download.
            case 15: // Play
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;

            case 14: // Stream
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;

            // Pause and rewind only act when the service is on this playlist and track; stop only
            // needs the playlist to be active.
            case 16: // Pause
                if(isTrackPlaying())
                {
                    pausePlayback();
                }
                return true;

            case 17: // Stop
                if(isPlaylistActive())
                {
                    Intent stopIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Seeks the service to the start and saves 0 as the episode's cached position, so a
            // later play from the cache also starts at 0.
            case 18: // Rewind
                if(isTrackPlaying())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if(currentItem != null)
                        {
                            audioCacheService.setItemIndex(currentItem.uri, 0);
                        }
                    }

                    if(getSeekBar() != null && isTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

			// Same as the options-menu delete: a direct call when bound, otherwise a DELETE
			// intent.
			case 19: // Delete
                if(audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentUri());
                }
                else
                {
                    Intent audioIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    startService(audioIntent);
                }
				return true;

			// Unknown ids fall through to the base class.
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

    // Handles clicks on the play button.
    final private class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    // Handles clicks on the pause button.
    final private class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Turns audio service broadcasts into view updates for the displayed episode. Registered in
     * onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
                int playerTypeValue = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM");
                boolean trackState = false;
                // A state change counts for this activity only when it came from player type 2,
                // this playlist's current index is trackIndex, and the broadcast item is the
                // playlist's current item. Otherwise the view is reset to 0:00, shows play, and
                // blinks.
                if(playerTypeValue == 2 && playlist != null && audioItem != null)
                {
                    if(playlist.getCurrentIndex() == trackIndex && audioItem.isSameItem(playlist.getCurrentItem()))
                    {
                        trackState = true;
                    }
                }

                if(trackState == false) // Not the current item
                {
                    resetProgress();
                    updatePlayControls(false);
                    startBlink();
                }
                else
                {
                    // stateName must be the exact name of a PlaybackState constant; Enum.valueOf
                    // throws for an unknown name and for null.
                    updatePlaybackState(AudioService.PlaybackState.valueOf(stateName));
                    if(AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                    {
                        // Update controls when playing
                        updateGotoMenuItem();
                    }
                }
            }
            else if("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // A seek broadcast for the displayed file moves the bar and the label, and stores
                // the new position in the cache so it survives later episode switches.
                String file = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
                if(isCurrentFile(file)) // same file loaded
                {
                    int seekToPos = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null)
                    {
                        seekBar.setProgress(seekToPos);
                        setCurrentTime(TimeFormatter.formatTime(seekToPos));
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemIndex(file, seekToPos);
                    }
                }
            }
            else if("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // This local shadows the field, so the field is reached through
                // Podcast32764_Episode.this. The activity follows the service to its new track
                // only while the service holds this playlist.
                int trackIndex = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && trackIndex != Podcast32764_Episode.this.trackIndex)
                {
                    showTrack(trackIndex);
                }
            }
            else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action))
            {
                // With no bound service the error is ignored; otherwise the status shows the
                // generic error label.
                if (audioService == null)
                {
                    // Can't do anything here...
                    return;
                }

                setStatusState(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors, but only for broadcasts whose FROM_URI
     * equals the displayed episode's URI; a missing or empty URI is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					long downloadedBytes = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows "x of y" and both values go to the bar
					// through TimeFormatter.toProgressUnits; with a total of 0, only the
					// downloaded amount is shown and the bar is left as it is.
					if(totalBytes > 0)
					{
						setStatusMessage(TimeFormatter.formatByteProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						updateDownloadProgress(TimeFormatter.toProgressUnits(downloadedBytes), TimeFormatter.toProgressUnits(totalBytes));
					}
					else
					{
						setStatusMessage(TimeFormatter.formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					// Update downloading menu items
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
                    setStatusState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();

					// Update menu items
					updateMenuItems();
				}
			}
			else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// A specific message is shown through the error_message string; otherwise the
					// generic ERROR label is used.
					String message = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, message));
					}
					else // Non-specific error message
					{
						setStatusState(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					
					// Update menu items
					updateMenuItems();
				}
			}			
		}
	}

    /**
     * Applies cache broadcasts for the displayed episode to the status text, the progress bar and
     * the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheFile = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
                if(cacheFile != null)
                {
                    // A cache load only matters for the two files this activity selected in
                    // switchCache and mergeCacheFile.
                    if(cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast32764_cache.dat"))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    updateMenuItems();
                }
            }
            else if("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // A finished or already-cached download hides the bar, refreshes the menus,
                    // shows DOWNLOADED and stores that state, together with the live position when
                    // the service is on this track.
                    hideDownloadProgress();

                    // Force view state update
                    updateMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);

                    updateCacheItemState(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            }
            else if("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // The "deleted" text stays for 4500 ms, then the status falls back to the
                    // player's playing or paused state, or else to the cache's own status for the
                    // URI, and the menus are refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if(handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(audioService != null)
                                {
                                    if(audioService.isPlaying())
                                    {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    }
                                    else if(audioService.isPaused())
                                    {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    }
                                    else if(audioCacheService != null)
                                    {
                                        setStatusState(audioCacheService.getItemStatus(getCurrentUri()));
                                    }
                                }
                                else if(audioCacheService != null)
                                {
                                    setStatusState(audioCacheService.getItemStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast32764_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String message = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else // Non-specific error message
                    {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
                if(file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    String status = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");
                    if(status != null)
                    {
                        // The STATUS extra must be the name of a CacheState constant; valueOf
                        // throws otherwise.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        setStatusState(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

	/**
	 * Finds the seek bar once and keeps it until onStop clears the field.
	 */
	private SeekBar getSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Goto shows only with a bound service, a shown track, this playlist active in the service,
	 * and the playlist's current index different from trackIndex. The menu is invalidated only
	 * when visibility really changes.
	 */
	private void updateGotoMenuItem()
	{
		if(goToCurrentTrackItem != null)
		{
			boolean previouslyVisible = goToCurrentTrackItem.isVisible();
			boolean newVisibleValue = false;
			if((audioService != null) && (trackIndex != -1) && isPlaylistActive() && isCurrentTrack() == false)
			{
				newVisibleValue = true;
			}
			
			if(previouslyVisible != newVisibleValue)
			{
				goToCurrentTrackItem.setVisible(newVisibleValue);
				supportInvalidateOptionsMenu();
			}
		}
	}

    /**
     * Null or empty input is never a match. Because the current URI is "" when nothing is shown,
     * nothing can match until an episode is displayed.
     */
    private boolean isCurrentFile(String file)
    {
        boolean result = false;
        if(file != null && file.length() > 0)
        {
            String currentFile = getCurrentUri();
            if(file.equals(currentFile))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex, so callers
     * can compare and pass it on without a null check.
     */
    private String getCurrentUri()
    {
        String currentUri = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
            {
                currentUri = item.uri;
            }
        }
        return currentUri;
    }

    /**
     * Compares against the playlist's current index, not the service's currentTrackIndex.
     */
    private boolean isCurrentTrack()
    {
        boolean isCurrent = false;
        if(playlist != null)
        {
            int currentTrack = playlist.getCurrentIndex();
            if(currentTrack == trackIndex)
            {
                isCurrent = true;
            }
        }
        return isCurrent;
    }

	/**
	 * True whenever the service is on this playlist and track, whatever its playback state, so
	 * callers add isPlaying or isPaused when they need the actual state.
	 */
	private boolean isTrackPlaying()
	{
		boolean isPlaying = false;
		if(audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex)
		{
			isPlaying = true;
		}
		return isPlaying;
	}

	/**
	 * True when the service holds a playlist equal to this one by isSamePlaylist, whichever track
	 * it is on.
	 */
	private boolean isPlaylistActive()
	{
		boolean active = false;
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
		{
			active = true;
		}
		return active;
	}

    /**
     * The seek bar's value is the resume point sent as SEEK_TO; without a seek bar it is 0.
     */
    private int getSeekPosition()
    {
        int seekPos = 0;
        if(getSeekBar() != null)
        {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    /**
     * STOPPED and READY show an empty status; every other state shows its label from getLabel.
     */
    private void setStatusState(CacheItem.CacheState state)
    {
        if(statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if(statusText != null)
        {
            if((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY))
            {
                statusText.setText("");
            }
            else
            {
				String statusStr = state.getLabel(this);
                statusText.setText(statusStr);
            }
        }
    }

    /**
     * Shows free text, such as byte progress or error messages, in the same status view that
     * setStatusState uses.
     */
    private void setStatusMessage(String message)
    {
        if(statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if(statusText != null)
        {
            statusText.setText(message);
        }
    }

    private void updateCacheStatus(String uri)
    {
        if(audioCacheService != null)
        {
            setStatusState(audioCacheService.getItemStatus(uri));
        }
    }

    /**
     * Reports NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheState(String uri)
    {
        if(audioCacheService != null)
        {
            return audioCacheService.getItemStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * The bar hides once progress reaches max. Example: (50, 100) shows the bar at half; (100,
     * 100) hides it; (0, 0) also hides it.
     */
    private void updateDownloadProgress(int progress, int max)
    {
        if(downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgress != null)
        {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);

            if(progress >= max)
            {
                downloadProgress.setVisibility(View.GONE);

            }
            else // Progress bar should be visible
            {
                downloadProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideDownloadProgress()
    {
        if(downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache, but invalidates the
     * options menu only when at least one item changes. That invalidation reruns
     * onPrepareOptionsMenu, which sets all three again.
     */
    private void updateMenuItems()
    {
        boolean updateMenus = false;
        if (audioCacheService != null && playlist != null)
        {
            String uri = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean itemNotCached = (item != null && item.isRemote() && audioCacheService.isCached(uri) == false);

            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = false;
                if (itemNotCached && canDownload(uri))
                {
                    shouldBeVisible = true;
                }
                if (isVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    updateMenus = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = false;
                // Here cancel depends on the state DOWNLOADING alone.
                if (itemNotCached && isDownloading(uri))
                {
                    shouldBeVisible = true;
                }
                if (isVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    updateMenus = true;
                }
            }
            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = false;
                if (item != null && item.isRemote() && audioCacheService.isCached(getCurrentUri()))
                {
                    shouldBeVisible = true;
                }
                if (isVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    updateMenus = true;
                }
            }
        }
        else // audio cache or playlist not available
        {
            if(downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                updateMenus = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                updateMenus = true;
            }
            if(deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                updateMenus = true;
            }
        }

        if(updateMenus)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Downloadable unless already queued, downloading, downloaded or playing. Example: NONE, ERROR
     * or CANCELLED give true; with no cache service the answer is false.
     */
    private boolean canDownload(String fromUri)
    {
        boolean canDownload = false;
        if(audioCacheService != null)
        {
            CacheItem.CacheState state = audioCacheService.getItemStatus(fromUri);
            if(state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
            {
                canDownload = true;
            }
        }
        return canDownload;
    }

    /**
     * True only for DOWNLOADING, not for QUEUED.
     */
    private boolean isDownloading(String fromUri)
    {
        boolean isDownloading = false;
        if(audioCacheService != null)
        {
            CacheItem.CacheState state = audioCacheService.getItemStatus(fromUri);
            if(state == CacheItem.CacheState.DOWNLOADING)
            {
                isDownloading = true;
            }
        }
        return isDownloading;
    }

    /**
     * The context menu uses this to offer cancel for queued downloads as well as running ones.
     */
    private boolean isQueuedOrDownloading(String fromUri)
    {
        boolean isQueuedOrDownloading = false;
        if(audioCacheService != null)
        {
            CacheItem.CacheState state = audioCacheService.getItemStatus(fromUri);
            if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                isQueuedOrDownloading = true;
            }
        }
        return isQueuedOrDownloading;
    }

    /**
     * Hands this playlist to the service, marks it active with player type 2, then plays according
     * to the kind of item. Local files and assets play directly. Remote items that are not live
     * streams play from the cache, stream, or download, depending on cache state and playerType.
     * Live-stream items and an invalid trackIndex do nothing.
     */
    private void startPlayback(PlayerType playerType)
    {
        if(playlist != null)
        {
            if(playlist.isValidIndex(trackIndex)) // Track can be shown
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if(item != null)
                {
                    if(item.isLocalFile() || item.isAsset()) // Playable without the cache
                    {
                        // The PLAY intent carries the track index, the player type and SEEK_TO,
                        // taken from the seek bar, so playback resumes where the bar shows; that
                        // position is also saved in the cache.
                        Intent audioIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                        int seekToPos = getSeekPosition();
                        audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekToPos);
                        if(audioCacheService != null)
                        {
                            audioCacheService.setItemIndex(item.uri, seekToPos);
                        }
                        setStatusState(CacheItem.CacheState.PLAYING);
                        startAudioService(audioIntent);
                    }
                    else if(item.isLiveStream() == false && item.isRemote()) // Remote item that can be streamed or downloaded
                    {
                        if(audioCacheService != null)
                        {
                            // An item already in the cache plays through the same PLAY intent
                            // whatever playerType asks for.
                            if(audioCacheService.isCached(item.uri)) // Is already in the cache
                            {
                                Intent audioIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                                int seekToPos = getSeekPosition();
                                audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekToPos);
                                audioCacheService.setItemIndex(item.uri, seekToPos);

                                // The status reads PLAYING unless the service is already streaming
                                // this same file, in which case it reads STREAMING.
                                CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                if(audioService != null)
                                {
                                    AudioItem serviceItem = audioService.getCurrentItem();
                                    if(isCurrentFile(serviceItem.uri) && audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                }
                                setStatusState(state);

                                startAudioService(audioIntent);
                            }
                            else // Not in cache
                            {
                                // Streaming an uncached item: the status reads STREAMING unless
                                // the service is already playing this file from a local copy.
                                if(playerType == PlayerType.STREAM) // Streaming
                                {
                                    Intent audioIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
                                    audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                                    int seekToPos = getSeekPosition();
                                    audioIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekToPos);
                                    audioCacheService.setItemIndex(item.uri, seekToPos);

                                    CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                                    if(audioService != null)
                                    {
                                        AudioItem serviceItem = audioService.getCurrentItem();
                                        if(isCurrentFile(serviceItem.uri) && audioService.isPlayingLocalFile())
                                        {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                    }
                                    setStatusState(state);

                                    startAudioService(audioIntent);
                                }
                                else // Download to cache
                                {
                                    // Download mode: the saved position is stored first so it is
                                    // available later. A toast is shown if external storage is
                                    // missing or downloadFile reports failure. When canDownload is
                                    // false, nothing happens.
                                    if(canDownload(item.uri))
                                    {
                                        String msg = null;

                                        String remoteUri = item.uri;
                                        if(remoteUri != null && remoteUri.length() > 0)
                                        {
                                            if(NetworkPolicy.isExternalStorageAvailable() == false)
                                            {
                                                msg = getString(R.string.error_external_storage_not_available);
                                            }
                                            else // External storage available
                                            {
                                                int seekToPos = getSeekPosition();
                                                audioCacheService.setItemIndex(item.uri, seekToPos);
                                                if(audioCacheService.downloadFile(remoteUri, true) == false) // Failed to download
                                                {
                                                    msg = getString(R.string.error_unable_to_start_download);
                                                }
                                            }
                                        }
                                        if(msg != null)
                                        {
                                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        else // No audio cache service
                        {
                            // A remote item cannot be played or downloaded here without the cache
                            // service, so only a toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service is on this playlist and track. The cache item is marked PAUSED
     * before the PAUSE intent goes out.
     */
    private void pausePlayback()
    {
        if(audioService != null && playlist != null)
        {
            boolean samePlaylist = true;
            if(playlist == null || playlist.isSamePlaylist(audioService.getPlaylist()) == false)
            {
                samePlaylist = false;
            }
            if(samePlaylist && audioService.currentTrackIndex == trackIndex)
            {
                if(audioCacheService != null)
                {
                    audioCacheService.setItemStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }

                Intent pauseIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * startService keeps the service running on its own; the binding is requested only when not
     * bound, and when already bound the seek bar is refreshed at once.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);

        if(audioServiceBound == false)
        {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else // The activity is already bound to the service
        {
            updateSeekBar();
        }
    }

    /**
     * Needs the time label to be already found, because the blink can only toggle that view; the
     * label starts visible.
     */
    private void startBlink()
    {
        if(blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink()
    {
        if(blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Brings the controls, seek bar, blink and status in line with whatever state the service is
     * in now. showTrack calls it so a newly shown episode matches the player.
     */
    private void syncWithService()
    {
        if(audioService != null)
        {
            updatePlayControls(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();

            if(state == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                startBlink();
                // The cache's own state wins; PLAYING is used only when the cache reports NONE or
                // is not bound.
                CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
                setStatusState(cacheState);
            }
            else if(state == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                setStatusState(CacheItem.CacheState.PAUSED);
            }
            else if(state == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();
                CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
                setStatusState(cacheState);
            }
            else if(state == AudioService.PlaybackState.Preparing)
            {
                // Buffering text is shown only for remote items that are not cached, or when no
                // cache service is bound.
                startBlink();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || audioCacheService.isCached(item.uri) == false))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Same steps as syncWithService, but for a state taken from a broadcast instead of asking the
     * service.
     */
    private void updatePlaybackState(AudioService.PlaybackState state)
    {
        updatePlayControls(state == AudioService.PlaybackState.Playing);

        if(state == AudioService.PlaybackState.Playing)
        {
            // Update controls when playing
            updateSeekBar();
            startBlink();
            CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
            setStatusState(cacheState);
        }
        else if(state == AudioService.PlaybackState.Paused)
        {
            stopBlink();
            setStatusState(CacheItem.CacheState.PAUSED);
        }
        else if(state == AudioService.PlaybackState.Stopped)
        {
            // Update controls when stopped
            resetProgress();
            startBlink();
            CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
            setStatusState(cacheState);
        }
        else if(state == AudioService.PlaybackState.Preparing)
        {
            // Update controls when preparing
            startBlink();
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    if (item.isRemote())
                    {
                        if (audioCacheService == null || audioCacheService.isCached(item.uri) == false)
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: the cache reports DOWNLOADED, so DOWNLOADED is returned; the cache reports NONE or
     * is not bound, so fallbackState is returned.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallbackState)
    {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
        {
            state = audioCacheService.getItemStatus(uri);
        }
        if (state == CacheItem.CacheState.NONE)
        {
            state = fallbackState;
        }
        return state;
    }

    /**
     * Stores a new cache state for a URI, together with the live playback position when the
     * service is on this episode.
     */
    private void updateCacheItemState(String uri, CacheItem.CacheState state)
    {
        if(uri != null && audioCacheService != null && playlist != null)
        {
            int position = -1;
            if(isTrackPlaying())
            {
                position = audioService.getCurrentPosition();
            }
            // -1 means the audio service is not on the shown episode. Then only the status is
            // stored, and the saved position is left unchanged.
            if(position != -1)
            {
                audioCacheService.setItemIndexAndStatus(uri, position, state);
            }
            else
            {
                audioCacheService.setItemStatus(uri, state);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a click on the buttons area does the opposite
     * of the current state: pause while playing, play otherwise.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if(playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only a positive saved position moves the bar, so an unsaved episode keeps whatever the bar
     * showed before.
     */
    private void restoreProgress(String uri)
    {
        if (audioCacheService != null)
        {
            int position = audioCacheService.getItemIndex(uri);
            if (position > 0)
            {
                if(getSeekBar() != null)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on each call. While the service has prepared this episode, the
     * bar shows the live position and duration; otherwise it shows the cached resume position. The
     * listener is set again on each call, and the buttons follow the play state.
     */
    private void updateSeekBar()
	{
		seekBar =  (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null || audioService == null)
		{
			return;
		}

        // Verify that the displayed track is current
        boolean samePlaylist = true;
        if(playlist == null || playlist.isSamePlaylist(audioService.getPlaylist()) == false)
        {
            samePlaylist = false;
        }
        boolean currentTrack = true;
        if(samePlaylist == false || audioService.currentTrackIndex != trackIndex)
        {
            currentTrack = false;
        }

        // isPrepared together with currentTrack means the service's duration and position belong
        // to this episode.
        if(audioService.isPrepared() && currentTrack)
        {
            seekBar.setMax(audioService.getDuration());
            // Get current position of the audio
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

            // Set Total time
            int totalDuration = audioService.getDuration();
            String durationStr = "0:00";
            if(totalDuration > 0)
            {
                durationStr = TimeFormatter.formatTime(totalDuration);
            }
            setTotalTime(durationStr);

            if(audioService.isPlaying())
            {
                // Starts the once-per-second update loop, which stops by itself when playback
                // stops.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else // Not the currently loaded track
        {
            AudioItem item = null;
            if(playlist != null)
            {
                item = playlist.getItem(trackIndex);
            }
            if(audioCacheService != null && item != null)
            {
                int position = audioCacheService.getItemIndex(item.uri);
                if(position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
        }


		// A user drag seeks the service only when it is on this episode. The label and the cached
		// position are updated either way, so a later play starts where the bar was left, through
		// SEEK_TO.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
                    boolean samePlaylist = true;
                    if(playlist == null || playlist.isSamePlaylist(audioService.getPlaylist()) == false)
                    {
                        samePlaylist = false;
                    }
                    boolean currentTrack = true;
                    if(samePlaylist == false  || audioService.currentTrackIndex != trackIndex)
                    {
                        currentTrack = false;
                    }

                    if(currentTrack)
                    {
                        audioService.seekTo(progress);
                    }

					// Set the current time to what's in the SeekBar
					setCurrentTime(TimeFormatter.formatTime(progress));
                    if(audioCacheService != null)
                    {
                        audioCacheService.setItemIndex(getCurrentUri(), progress);
                    }
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

        // Pause shows only when the service is playing this very episode.
        updatePlayControls((audioService.isPlaying() && currentTrack));
	}

	/**
	 * Finds the elapsed-time label once and keeps it; the blink timer toggles that same field.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}

	/**
	 * Finds the total-time label once and keeps it for later calls.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}

    /**
     * Puts the seek bar at 0 and the label at 0:00; the bar's max is left unchanged.
     */
    private void resetProgress()
	{
		// Reset the seekbar
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		// Reset the time elapsed label
		setCurrentTime("0:00");
	}

	/**
	 * -1 means no swatch: the colour comes from the toolbar theme's text colour. If the theme has
	 * no toolbar_theme attribute (id 0), the current colour is kept. The colour is then applied to
	 * the icons and to all the time, status, track and date labels.
	 */
	private void applyColor(int toolbarSwatchColor)
	{
		if(toolbarSwatchColor != -1)
		{
			color = toolbarSwatchColor;
		}
		else
		{
			int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeResourceId != 0) // This activity supports toolbar themes
			{
				toolbarSwatchColor = ThemeUtils.getThemeTextColor(this, themeResourceId);
				color = toolbarSwatchColor;
			}
		}
		
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if(currentTimeText != null)
		{
			currentTimeText.setTextColor(color);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
		{
			statusText.setTextColor(color);
		}
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if(totalTimeText != null)
		{
			totalTimeText.setTextColor(color);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if(trackText != null)
		{
			trackText.setTextColor(color);
		}
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(dateText != null)
        {
            dateText.setTextColor(color);
        }
	}

	/**
	 * The toolbar swatch colours the controls and header backgrounds, while the text swatch goes
	 * through applyColor; -1 for either leaves that part unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextSwatchColor)
	{
		if(toolbarSwatchColor != -1)
		{
			toolbarColor = toolbarSwatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if(headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColor(toolbarTextSwatchColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Shows the episode at selectedTrackIndex and makes it the current one. An index for which
	 * getItem gives null changes nothing, not even trackIndex.
	 */
	private void showTrack(int selectedTrackIndex)
	{
        if(playlist != null)
        {
			AudioItem item = playlist.getItem(selectedTrackIndex);
			if(item != null)
			{
				trackIndex = selectedTrackIndex;

				String title = item.title;
                String description = item.description;
				String datePublished = "";
                // A parseable date becomes a relative span with abbreviated units and months,
                // measured against now in minutes; an unparseable one is shown as the raw string,
                // and an empty one hides the date view.
                if(item.date != null && item.date.length() > 0)
                {
                    Date itemDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (itemDate != null)
                    {
                        datePublished = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        datePublished = item.date;
                    }
                }
    
				TextView titleTextView = (TextView)findViewById(R.id.title_text);
				if(titleTextView != null)
				{
					titleTextView.setText(title);
				}

				TextView trackTextView = (TextView)findViewById(R.id.track_text);
				String trackValue = "";
				if(trackIndex != -1)
				{
					if(playlist != null)
					{
						// The label is 1-based: trackIndex 0 in a 12-item playlist is formatted as
						// x_of_y with 1 and 12.
						trackValue = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
						if(trackTextView != null)
						{
							trackTextView.setText(trackValue);
							trackTextView.setVisibility(View.VISIBLE);
						}
					}
				}
				else
				{
					if(trackTextView != null)
					{
						trackTextView.setVisibility(View.GONE);
					}
				}

                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if(datePublished != null && datePublished.length() > 0)
                {
                    if(dateTextView != null)
                    {
                        dateTextView.setText(datePublished);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else // No published date
                {
                    if(dateTextView != null)
                    {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if(descriptionTextView != null)
                {
                    String descriptionStr = description;
                    // A null description is replaced by the no_description string; an empty one is
                    // shown as it is.
                    if(descriptionStr == null)
                    {
                        descriptionStr = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(descriptionStr);
                }

				TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				String creator = "";
				if(creator.length() > 0)
				{
					if(artistHeadingTextView != null)
					{
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if(artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if(artistTextView != null)
					{
						artistTextView.setText(creator);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
                else // No artist for the track
                {
                    if(artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if(artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if(artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Update status text
                updateCacheStatus(item.uri);
                // The download bar stays only while the item is downloading; any other state,
                // including NONE when unbound, hides it.
                CacheItem.CacheState state = getCacheState(item.uri);
                if(state != CacheItem.CacheState.DOWNLOADING) // Is not downloading
                {
                    hideDownloadProgress();
                }
                // The saved position is applied before the duration, and the seek bar max is set
                // only when a duration is known.
                restoreProgress(item.uri);

				// item.duration is in seconds, so 95 seconds gives a seek bar max of 95000.
				if(item.duration > 0) // We have a duration
				{
					String totalDurationTimeStr = TimeFormatter.formatSeconds(item.duration);
					setTotalTime(totalDurationTimeStr);

					// Audio player SeekBar maximum value is in milliseconds
					if(getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}

                // Update "Go to current track" menu item
				updateGotoMenuItem();
                // The menus and the player view are refreshed last, once trackIndex and the views
                // show the new episode.
                updateMenuItems();
                
                // Update the player Ui even if it isn't currently playing
                syncWithService();

				getActivityTitleForAnalytics();
				String trackName = "Podcast (" + AppInfo.getActivityName(this, sourceId) + ")";
          }
		}
	}

}
