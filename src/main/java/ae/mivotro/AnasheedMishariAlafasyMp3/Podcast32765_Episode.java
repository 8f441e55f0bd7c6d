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
 * Activity for displaying an episode file
 */
public class Podcast32765_Episode extends AndromoActivity
{
    /**
     * Whether the download options are offered
     */
    private static boolean downloadEnabled;

    /**
     * UI: parent Class Names
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Background audio player
     */
    private AudioService audioService;

    /**
     * Whether a bind to the playback service is pending
     */
    private boolean audioBindPending;

    /**
     * Local broadcast receiver for handling audio playback service events
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Local broadcast receiver for handling file download events
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Whether bound to the audio cache service
     */
    private boolean cacheBound;

    /**
     * Whether a bind to the audio cache service is pending
     */
    private boolean cacheBindPending;

    /**
     * Reference to audio cache service
     */
    private AudioCacheService audioCacheService;

    /**
     * Local broadcast receiver for handling audio cache service events
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Whether blinking "on" for current time view
     */
    private boolean blinkOn;

    /**
     * Toolbar background color
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Currently loaded playlist
     */
    private Playlist playlist;

    /**
     * Id of this podcast screen
     */
    int sourceId = -1;

    /**
     * Index of the displayed track
     */
    private int trackIndex = -1;

    /**
     * UI: "Go To Current Item" menu item
     */
    private MenuItem goToCurrentTrackItem;

    /**
     * UI: "Download" menu item
     */
    private MenuItem downloadItem;

    /**
     * UI: "Cancel Download" menu item
     */
    private MenuItem cancelDownloadItem;

    /**
     * UI: "Delete" menu item
     */
    private MenuItem deleteItem;

    /**
     * Progress bar view for showing download progress
     */
    private ProgressBar downloadProgressBar;

    /**
     * UI: Seek bar
     */
    private SeekBar seekBar;

    /**
     * UI: Time current in track in time
     */
    private TextView timeCurrentView;

    /**
     * UI: Time total in track in time
     */
    private TextView timeTotalView;

    /**
     * UI: Status text
     */
    private TextView statusTextView;

    /**
     * UI: Play button
     */
    private ImageButton playButton;

    /**
     * UI: Pause button
     */
    private ImageButton pauseButton;

    /**
     * UI: Play and pause buttons wrapper view
     */
    private View buttonsView;

    /**
     * Set to true if item should also show Share option
     */
    private boolean showShareOption = false;

    /**
     * Whether bound to the playback service
     */
    private boolean audioServiceConnected;

    /**
     * Player mode last set in onStart (streaming or download/play)
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Handler for delayed status updates
     */
    private final Handler handler = new Handler();

    private int accentColor = -536870913;

    /**
     * Starts playback
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startPlayback(playerMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses playback
     */
    final class PausePlaybackClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Listener for play button click
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Listener for pause button click
     */
    private PausePlaybackClickListener pauseClickListener = new PausePlaybackClickListener();

    /**
     * Connecting to the AudioService (playback controller)
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder's reference can hand back null. In that case the connection is left
            // unmarked and nothing else in this callback runs.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
            {
                return;
            }

            audioServiceConnected = true;

            // Sync the seek bar with the service
            refreshSeekBar();

            // Two paths follow. With no playlist of its own, this screen may adopt the service's
            // playlist. With one, the service and the screen are brought back in step with each
            // other.
            if (playlist == null)
            {
                Playlist playlist = audioService.getPlaylist();
                // The service's playlist is adopted only when it is non-empty and runs with player
                // type 2. Player type 2 is the value this screen writes to every play intent and
                // checks in STATE_CHANGED, so these must stay in step.
                if (playlist != null && playlist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    // Check if service is playing this activity
                    String className2 = Podcast32765_Episode.this.getClass().getName();
                    // The playlist counts as this screen's when it names this class exactly, or
                    // when the class name contains the playlist's owner tag.
                    if (className2.equals(playlist.activityClassName) || 
                        className2.contains(playlist.classNameFragment))
                    {
                        // Adopt the playlist of the service
                        Podcast32765_Episode.this.playlist = playlist;

                        // The service's current index becomes the displayed track, so reopening
                        // the screen shows what is already playing.
                        loadTrack(Podcast32765_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
            else
            {
                // This is to update the caller in case the playlist was overwritten in the meantime

                Playlist playlist = audioService.getPlaylist();

                // Check if playlist was cleared, and restore it
                if (playlist == null || playlist.size() == 0)
                {
                    // The service lost its playlist while this screen still holds one, so the
                    // screen's copy is handed back.
                    audioService.setPlaylist(Podcast32765_Episode.this.playlist);
                    audioService.playerType = 2;
                }
                // Check whether the service holds the same playlist
                else if (Podcast32765_Episode.this.playlist.isSamePlaylist(playlist))
                {
                    // Assign the service's version to be the reference
                    Podcast32765_Episode.this.playlist = playlist;
                }
                // Player was stopped before loading. Replace with our playlist
                else if (playlist.state != AudioService.PlaybackState.Preparing &&
                         playlist.state != AudioService.PlaybackState.Playing &&
                         playlist.state != AudioService.PlaybackState.Paused)
                {
                    // Set our playlist in the service
                    audioService.setPlaylist(Podcast32765_Episode.this.playlist);
                    audioService.playerType = 2;
                }

                // The go-to-current and download items depend on which playlist the service holds,
                // so the menu is rebuilt here.
                supportInvalidateOptionsMenu();

                // Update the blink state if the shown track is paused
                if (audioService != null && Podcast32765_Episode.this.playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem currentItem = Podcast32765_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem()))
                    {
                        stopBlink();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Connecting to the AudioCacheService (caching service)
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // Load cache if needed
            if (audioCacheService != null)
            {
                // The shared cache is selected before this screen's own cache is merged into it.
                // Both names must match the ones checked in the LOADED broadcast and reloaded in
                // onStart.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast32765_cache.dat");

                // Check current file from playlist, if loaded
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.uri);
                        // The saved position is restored only when the service is not already on
                        // this track. This keeps a live position from being overwritten by an
                        // older cached one.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)
                        {
                            // The saved seek position for the displayed track is shown when the
                            // cache connects.
                            restoreSeekProgress(item.uri);
                        }
                    }

                    // Download items may change once the cache state is known.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Timer helper class for making text views blink
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Toggle visibility of views
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

                // The flag flips after each toggle, so successive ticks alternate between visible
                // and invisible.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates progress bar periodically
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The loop runs only while playing or paused. It reposts itself only while playing, so
            // a pause or stop ends it, and refreshSeekBar starts it again.
            if (seekBar != null && audioService != null && 
                (audioService.isPlaying() == true || audioService.isPaused() == true))
            {
                // Check if the item is currently loaded
                boolean isCurrentItem = playlist != null && 
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.currentTrackIndex == trackIndex;

                // Positions are applied only when the service is on this playlist at the displayed
                // index. Any other track keeps its own shown position.
                if (isCurrentItem)
                {
                    int position = audioService.getCurrentPosition();
                    // A zero or negative position shows as "0:00".
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying() == true)
                {
                    // The loop repeats once a second on the seek bar's message queue.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives messages from AudioService when the playback state changes
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");

                final int type = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM");

                // Check if the item is currently loaded
                boolean isCurrentItem = false;
                // The broadcast counts only for player type 2, when the displayed track is the
                // playlist's current one and the broadcast item matches it. Otherwise the screen
                // is reset to its idle look.
                if (type == 2 && playlist != null && currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem()))
                {
                    isCurrentItem = true;
                }

                if (isCurrentItem == true)
                {
                    // Update the play/pause buttons
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) ==
                                           AudioService.PlaybackState.Playing);

                    CacheItem.CacheState cacheState;

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        refreshSeekBar();

                        // startBlink cancels the blink timer and leaves the current time visible,
                        // which is what a playing track shows.
                        startBlink();

                        // Check cache service for current status else use Playing
                        cacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
                    }
                    else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();

                        // Paused always shows PAUSED, whatever the cache says.
                        cacheState = CacheItem.CacheState.PAUSED;
                    }
                    else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();

                        startBlink();

                        // Check cache service for current status else use Stopped
                        cacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
                    }
                    else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();

                        // Set a status message if not cached and playlist was loaded
                        if (playlist != null)
                        {
                            AudioItem item = Podcast32765_Episode.this.playlist.getItem(trackIndex);

                            // If not cached, set the status message
                            if (item != null && item.isRemote() == true)
                            {
                                if (audioCacheService == null || audioCacheService.isCached(item.uri) == false)
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                        // Preparing returns before setStatusText so that the buffering message
                        // stays up until the next state arrives.
                        return;
                    }
                    else
                    {
                        // Unhandled state
                        return;
                    }

                    setStatusText(cacheState);

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        updateGoToCurrentItem();
                    }
                }
                else
                {
                    // Another item was loaded. Update the play/pause images
                    resetSeekBar();

                    updatePlayPauseButtons(false);

                    startBlink();
                }
            }
            else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action))
            {
                final String file = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
                // The position is applied only when the file matches the displayed track. An empty
                // or null file never matches.
                if (isCurrentFile(file))
                {
                    int seekPosition = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }

                    if (audioCacheService != null)
                    {
                        // Each reported position is also stored per file, so returning to this
                        // track later resumes from the same point.
                        audioCacheService.setItemIndex(file, seekPosition);
                    }
                }
            }
            else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Not handled
            }
            else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action))
            {
                int trackIndex = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);
                // A track change of this playlist is reloaded only when it differs from the shown
                // index. This keeps the screen from redrawing for its own track.
                if (isServicePlayingPlaylist() && trackIndex != Podcast32765_Episode.this.trackIndex)
                {
                    loadTrack(trackIndex);
                }
            }
            else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action))
            {
                // The error status is shown only while the playback service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Item for handling events from audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action))
            {
                // Refresh the menu
                String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");

                // Only the two cache files this screen loads trigger a menu refresh. Loads of
                // other screens' caches are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast32765_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

                // Check for current file being downloaded
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    updateMenuItems();
                }
            }
            else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

                // Check for current file being downloaded
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    hideDownloadProgress();

                    updateMenuItems();

                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Save the new state in the cache
                    if (audioCacheService != null && playlist != null)
                    {
                        CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;
                        // The value -1 stands for "no playback service on this episode". In that
                        // case the status is stored without a position. A service on this episode
                        // stores the status together with its current position.
                        int position = isCurrentEpisodePlaying() ? audioService.getCurrentPosition() : -1;
                        if (position != -1)
                        {
                            audioCacheService.setItemIndexAndStatus(fromUri, position, state);
                        }
                        else
                        {
                            audioCacheService.setItemStatus(fromUri, state);
                        }
                    }
                }
            }
            else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

                // Check for the current file
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Delay for a few seconds before reverting to the original state
                    if (handler != null)
                    {
                        // The "deleted" message stays for 4500 ms before the status reverts. The
                        // revert order is playing, then paused, then the stored cache status.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The service and cache fields are read when the delayed task
                                // runs, not when it is posted, so an unbind in between is handled
                                // by these null checks.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setStatusText(audioCacheService.getItemStatus(getCurrentFileUrl()));
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    setStatusText(audioCacheService.getItemStatus(getCurrentFileUrl()));
                                }

                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast32765_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

                // Check for current file being downloaded
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);

                    updateMenuItems();
                }
            }
            else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

                // Check for current file being downloaded
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");

                // Check that the status was changed for the current media
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    String statusString = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");
                    if (statusString != null)
                    {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);

                        setStatusText(status);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

                // Check for current file being downloaded
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    long progressBytes = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0L);

                    // Show the progress using the total size (if known)
                    if (totalBytes > 0L)
                    {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same conversion, so the bar's progress
                        // and maximum share one scale.
                        int currentPosition = TimeFormatter.toProgressUnits(progressBytes);
                        int maximumPosition = TimeFormatter.toProgressUnits(totalBytes);

                        // Update the progress bar
                        if (downloadProgressBar == null)
                        {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgressBar != null)
                        {
                            downloadProgressBar.setMax(maximumPosition);
                            downloadProgressBar.setProgress(currentPosition);
                            // The bar hides itself once progress reaches the maximum, so a
                            // finished download leaves no full bar behind.
                            downloadProgressBar.setVisibility(currentPosition < maximumPosition ?
                                                              View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

                // Check for current file being downloaded
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
            else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");

                // Check for current file being downloaded
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Returns the cache status of the file, or the default state if it has none
     * 
     * @param fileUrl
     * @param defaultState
     * @return
     */
    private CacheItem.CacheState resolveCacheStatus(String fileUrl, CacheItem.CacheState defaultState)
    {
        // An unbound cache service counts as NONE, which makes the caller's default apply. For
        // example, a Stopped track with no cache entry resolves to STOPPED.
        CacheItem.CacheState status = audioCacheService != null ?
                                      audioCacheService.getItemStatus(fileUrl) :
                                      CacheItem.CacheState.NONE;
        if (status != CacheItem.CacheState.NONE)
        {
            return status;
        }

        return defaultState;
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns the seek bar, looking it up if needed
     * 
     * @return
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Tints the controls and texts with the accent color
     * 
     * @param accentColor the color to use, or -1 for the theme's color
     */
    private void applyColorScheme(int accentColor)
    {
        // -1 means "use the theme's color". If the toolbar theme attribute resolves to 0, the
        // field keeps its earlier value, and that value is applied below.
        if (accentColor == -1)
        {
            // Select the default color
            int textColorRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (textColorRes != 0)
            {
                // The toolbar theme's text color is turned into a control color. This keeps the
                // tint readable against the toolbar-colored background.
                accentColor = ThemeUtils.toIconColor(ThemeUtils.getThemeTextColor(this, textColorRes));

                this.accentColor = accentColor;
            }
        }
        else
        {
            // use accent text color to tint controls, progress bars, etc
            this.accentColor = accentColor;
        }

        // Update the buttons
        ImageView playView = (ImageView) findViewById(R.id.play);
        // The same color tints the buttons with SRC_IN, which replaces the icon's colors and keeps
        // its shape. It also colors all five text views.
        if (playView != null)
        {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

         // Apply to text
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(this.accentColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(this.accentColor);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(this.accentColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null)
        {
            trackTextView.setTextColor(this.accentColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null)
        {
            dateTextView.setTextColor(this.accentColor);
        }
    }

    /**
     * Updates status text after caching, streaming or playing status changes
     */
    private void setStatusText(CacheItem.CacheState status)
    {
        if (statusTextView == null)
        {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null)
        {
            // Do not show a status for these cases
            if (status == CacheItem.CacheState.STOPPED ||
                status == CacheItem.CacheState.READY)
            {
                statusTextView.setText("");
            }
            else
            {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Plays, streams or downloads the displayed track
     */
    private void startPlayback(PlayerType playerOption)
    {
        // Nothing happens without a playlist or when the shown index is not in it.
        if (playlist == null || playlist.isValidIndex(trackIndex) == false)
        {
            return;
        }

        // The service is given this playlist before the play intent is sent. The TRACK_INDEX extra
        // refers to this playlist, so the order matters.
        if (audioService != null)
        {
            // Load the playlist
            audioService.setPlaylist(playlist);
            // Set internal player
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        int startSeekPosition;

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null)
        {
            // Local and bundled files always play directly. The stream/download preference and the
            // cache state play no part for them.
            if (item.isLocalFile() || item.isAsset())
            {
                // Play content through the player
                // Play option and status are ignored in this case
                Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null,
                                           getApplicationContext(), AudioService.class);

                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);

                // Set the preferred player
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);

                // See if we need to use a seek position
                startSeekPosition = getSeekPosition();
                // The seek bar's progress is the start point. That is the live position, the
                // restored cached position, or where the user dragged, whichever was set last.
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", startSeekPosition);

                // Update the cache service meta-data with the seek position
                if (audioCacheService != null)
                {
                    // The start position is written to the cache before playback, so it survives
                    // if the screen is left before the service reports a position.
                    audioCacheService.setItemIndex(item.uri, startSeekPosition);
                }

                setStatusText(CacheItem.CacheState.PLAYING);

                sendPlayIntent(intent);
            }
            else if (item.isLiveStream() == false && item.isRemote() == true)
            {
                if (audioCacheService != null)
                {
                    // Check if media is cached first
                    if (audioCacheService.isCached(item.uri) == true)
                    {
                        // Play the cached file with the configured player
                        Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null,
                                                   getApplicationContext(), AudioService.class);

                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);

                        // Set the preferred player
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);

                        // See if we need to use a seek position
                        startSeekPosition = getSeekPosition();
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", startSeekPosition);

                        // Update the cache service meta-data with the seek position
                        audioCacheService.setItemIndex(item.uri, startSeekPosition);

                        // The status stays STREAMING only when the service is already streaming
                        // this same file. Otherwise the cached file will be loaded, so it shows
                        // PLAYING.
                        if (audioService == null || isCurrentFile(audioService.getCurrentItem().uri) == false ||
                                                    audioService.isStreaming() == false)
                        {
                            // Show it as playing since it will be loaded in the player
                            setStatusText(CacheItem.CacheState.PLAYING);
                        }
                        else
                        {
                            // The same file is still being streamed
                            setStatusText(CacheItem.CacheState.STREAMING);
                        }

                        sendPlayIntent(intent);
                    }
                    else if (playerOption == PlayerType.STREAM)
                    {
                        // Stream the file
                        Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null,
                                                   getApplicationContext(), AudioService.class);

                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);

                        // Set the preferred player
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);

                        // See if we need to use a seek position
                        startSeekPosition = getSeekPosition();
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", startSeekPosition);

                        // Update the cache service meta-data with the seek position
                        audioCacheService.setItemIndex(item.uri, startSeekPosition);

                        // Set the status before the service is started
                        if (audioService == null || isCurrentFile(audioService.getCurrentItem().uri) == false ||
                                                    audioService.isPlayingLocalFile() == false)
                        {
                            // If the file changed, show it as streaming
                            setStatusText(CacheItem.CacheState.STREAMING);
                        }
                        else
                        {
                            // Continue playing the same file
                            setStatusText(CacheItem.CacheState.PLAYING);
                        }

                        sendPlayIntent(intent);
                    }
                    else if (canDownload(item.uri))
                    {
                        // Start a download operation and play, unless it was stopped or has completed
                        String downloadUrl = item.uri;
                        if (downloadUrl != null && downloadUrl.length() > 0)
                        {
                            // Download and cache file, then play it after loaded
                            if (NetworkPolicy.isExternalStorageAvailable() == true)
                            {
                                // Cache the seek position first
                                audioCacheService.setItemIndex(item.uri, getSeekPosition());

                                // A false return means the download could not start, and the user
                                // gets a toast. Cache and seek position were already updated.
                                if (audioCacheService.downloadFile(downloadUrl, true) == false)
                                {
                                    // Show an error message
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                // Show an error message
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                else
                {
                    // Show an error message
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts the playback service with the intent and binds to it if needed
     * 
     * @param intent
     */
    private void sendPlayIntent(Intent intent)
    {
        // The service is started before binding, so it keeps running after this screen unbinds in
        // onStop.
        startService(intent);

        // The first play may come before any bind. In that case the bind is made here, and
        // onServiceConnected syncs the seek bar instead of the else branch.
        if (audioServiceConnected == false)
        {
            // Will call refreshSeekBar after connecting
            audioBindPending = true;

            // BIND_AUTO_CREATE creates the service if the startService above has not yet done so.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshSeekBar();
        }
    }

    /**
     * Adds an item to the context menu unless it is already there
     * 
     * @param menu
     * @param menuId
     * @param stringId
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int stringId)
    {
        // Check if it was already added
        MenuItem menuItem = menu.findItem(menuId);
        // Items are added only when their id is not already in the menu, so an id never shows
        // twice.
        if (menuItem == null)
        {
            menu.add(0, menuId, 0, stringId);
        }
    }

    /**
     * Saves the displayed track index
     * 
     * @param bundle
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The key "Track" must match the one read in onCreate. onStart reloads a track index that
        // is not -1.
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Shows the play or pause button according to the playback state
     *
     * @param playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Change buttons
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        // The wrapper view toggles: while playing, a tap pauses; otherwise a tap plays.
        if (buttonsView != null)
        {
            if (playing == true)
            {
                buttonsView.setOnClickListener(pauseClickListener);
            }
            else
            {
                buttonsView.setOnClickListener(playClickListener);
            }
        }

        // Update the visibility of the play/pause images
        if (playButton != null)
        {
            // Exactly one of the play and pause buttons is visible at a time.
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true if the file is not already queued, downloading, downloaded or playing
     * 
     * @param fileUrl
     * @return
     */
    private boolean canDownload(String fileUrl)
    {
        // Without the cache service, nothing counts as downloadable.
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getItemStatus(fileUrl);

        // Is not one of the following
        return !(status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING ||
                status == CacheItem.CacheState.DOWNLOADED ||
                status == CacheItem.CacheState.PLAYING);
    }

    /**
     * Loads a track from the playlist into the view
     * 
     * @param index
     */
    private void loadTrack(int index)
    {
        if (playlist == null)
        {
            // An index was set but the playlist was not loaded
            return;
        }

        // An index with no item leaves the screen on its previous track, and trackIndex is not
        // changed.
        AudioItem item = playlist.getItem(index);
        if (item == null)
        {
            return;
        }

        // The index is stored before the views are filled. The helpers below read trackIndex
        // through getCurrentFileUrl.
        this.trackIndex = index;

        String title = item.title;
        String description = item.description;

        // need to format the time span as relative time from present date
        String date;
        // A missing or empty publish date hides the date line.
        if (item.date != null && item.date.length() > 0)
        {
            Date publishedDate = DateParser.parse(item.date);
            Date currentDate = new Date();

            // A parsed date is shown as an abbreviated time relative to now, at minute resolution.
            // A date the parser cannot read is shown as its raw text.
            if (publishedDate != null)
            {
                // Format the time span
                date = DateUtils.getRelativeTimeSpanString(publishedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                date = item.date;
            }
        }
        else
        {
            date = "";
        }

        // Episode title
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null)
        {
            titleView.setText(title);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);

        if (trackIndex != -1 && playlist != null)
        {
            // The display is 1-based. Index 0 in a playlist of 12 shows as 1 of 12.
            String track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (trackTextView != null)
            {
                trackTextView.setText(track);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else if (trackTextView != null)
        {
            // Hide it
            trackTextView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0)
        {
            if (dateView != null)
            {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else if (dateView != null)
        {
            // Hide it
            dateView.setVisibility(View.GONE);
        }

        // Description
        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null)
        {
            // A null description shows the "no description" string. An empty one is shown as it
            // is.
            descriptionView.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistValue = (TextView) findViewById(R.id.artist_text);

        String artists = "";
        if (artists.length() > 0)
        {
            if (artistHeading != null)
            {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null)
            {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistValue != null)
            {
                artistValue.setText(artists);
                artistValue.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
            {
                artistHeading.setVisibility(View.GONE);
            }

            if (artistLine != null)
            {
                artistLine.setVisibility(View.GONE);
            }

            if (artistValue != null)
            {
                artistValue.setVisibility(View.GONE);
            }
        }

        // Update the cache status
        updateCacheStatus(item.uri);

        // Check the current cache status since progress bar isn't saved
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
        {
            // Hide the download progress bar
            hideDownloadProgress();
        }

        // Restore seek position if it was previously within the cache
        restoreSeekProgress(item.uri);

        // Update seek bar using duration from item
        if (item.duration > 0)
        {
            // item.duration is in seconds and is formatted as such. The bar works in the service's
            // position units, so 245 seconds gives a maximum of 245000. The multiplication is done
            // in int, so durations above 2147483 seconds would overflow.
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null)
            {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // After the track changes, the go-to-current item may now apply.
        updateGoToCurrentItem();

        updateMenuItems();

        // Sync the play and pause button
        syncPlaybackState();

        String activityTitle = getActivityTitleForAnalytics();
        String formatString = AppInfo.getActivityName(this, sourceId);
        String category = "Podcast" + " " + "(" + formatString + ")";
    }

    /**
     * Returns true if the service holds this activity's playlist
     * 
     * @return
     */
    private boolean isServicePlayingPlaylist()
    {
        // Check if service is playing this activity
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Return true if the current file is being downloaded
     * 
     * @return
     */
    private boolean isDownloading(String fileUrl)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getItemStatus(fileUrl);

        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * @return true is the currently displayed track is also the current track in the playlist
     */
    private boolean isCurrentTrack()
    {
        // This is true when the playlist's current index is the shown one, whether or not the
        // service holds this playlist.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Return true if the specified URL is currently downloading or queued for download
     * 
     * @param fileUrl
     * @return
     */
    private boolean isQueuedOrDownloading(String fileUrl)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getItemStatus(fileUrl);

        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Returns true if the player has the displayed episode loaded
     * 
     * @return
     */
    private boolean isCurrentEpisodePlaying()
    {
        // Check that the displayed item is the current item of the service
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
               audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns true if the displayed file matches the specified URL
     * 
     * @param fileUrl
     */
    private boolean isCurrentFile(String fileUrl)
    {
        // A null or empty URL never counts as the current file.
        return fileUrl != null && fileUrl.length() > 0 &&
               fileUrl.equals(getCurrentFileUrl());
    }

    /**
     * Return the cache status for the specified file
     * 
     * @param fileUrl
     * @return
     */
    private CacheItem.CacheState getCacheStatus(String fileUrl)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getItemStatus(fileUrl);
        }

        return CacheItem.CacheState.NONE;
    }

    /**
     * Pause play back
     */
    private void pausePlayback()
    {
        // Pause the current playlist if it is playing
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex)
        {
            // Save the new status
            if (audioCacheService != null)
            {
                // PAUSED is stored in the cache before the pause is sent, so the status stays the
                // same across screens.
                audioCacheService.setItemStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    /**
     * Return the seek position, if started before
     * 
     * @return
     */
    private int getSeekPosition()
    {
        // With no seek bar found, playback starts from 0.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Shows a message in the status text
     * 
     * @param message
     */
    private void setStatusMessage(String message)
    {
        if (statusTextView == null)
        {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null)
        {
            statusTextView.setText(message);
        }
    }

    /**
     * Return the currently loaded file
     * 
     * @return
     */
    private String getCurrentFileUrl()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.uri;
            }
        }

        // An empty string stands for "no current file". Every URI check requires a non-empty
        // value, so it never matches a broadcast.
        return "";
    }

    /**
     * Updates cache status text for the current file
     * 
     * @param fileUrl
     */
    private void updateCacheStatus(String fileUrl)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getItemStatus(fileUrl);
            setStatusText(status);
        }
    }

    /**
     * Hides the download progress bar
     */
    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
        {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgressBar != null)
        {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the saved seek position of the file
     * param fileUrl
     */
    private void restoreSeekProgress(String fileUrl)
    {
        if (audioCacheService != null)
        {
            int seekPosition = audioCacheService.getItemIndex(fileUrl);
            // Only a positive saved position is applied. Zero or a missing entry leaves the bar
            // where it was.
            if (seekPosition > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
            }
        }
    }

    /**
     * Show or hide the "Go to current item" menu option
     */
    private void updateGoToCurrentItem()
    {
        if (goToCurrentTrackItem == null)
        {
            return;
        }

        boolean currentVisibility = goToCurrentTrackItem.isVisible();
        boolean newVisibility = audioService != null && trackIndex != -1 &&
                                isServicePlayingPlaylist() && !isCurrentTrack();

        // The menu is rebuilt only when the visibility really changes, so repeated state
        // broadcasts do not invalidate it each time.
        if (currentVisibility != newVisibility)
        {
            goToCurrentTrackItem.setVisible(newVisibility);

            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets the total time for the current song
     */
    private void setTotalTimeText(String string)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(string);
        }
    }

    /**
     * Show or hide the menu items (download, cancel download, delete)
     */
    private void updateMenuItems()
    {
        // Without the cache service or a playlist, all three download items are hidden. The menu
        // is redrawn only if one of them was visible.
        if (audioCacheService == null || playlist == null)
        {
            // Hide the menu items

            boolean updated = false;

            if (downloadItem != null && downloadItem.isVisible())
            {
                // Hide the item
                downloadItem.setVisible(false);

                updated = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                // Hide the item
                cancelDownloadItem.setVisible(false);

                updated = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);

                updated = true;
            }

            // Refresh if needed
            if (updated)
            {
                supportInvalidateOptionsMenu();
            }

            return;
        }

        // Check the cache state
        String fileUrl = getCurrentFileUrl();

        boolean updated = false;

        AudioItem item = playlist.getItem(trackIndex);

        // This local flag means "remote and not yet cached". The canDownload(fileUrl) method used
        // below is a separate check on the cache state.
        boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(fileUrl);

        if (downloadItem != null)
        {
            boolean currentVisibility = downloadItem.isVisible();
            boolean newVisibility = canDownload && canDownload(fileUrl);

            if (currentVisibility != newVisibility)
            {
                downloadItem.setVisible(newVisibility);

                updated = true;
            }
        }

        if (cancelDownloadItem != null)
        {
            boolean currentVisibility = cancelDownloadItem.isVisible();
            // Cancel is offered only while the state is DOWNLOADING. QUEUED is not included here,
            // although the context menu offers cancel for it.
            boolean newVisibility = canDownload && isDownloading(fileUrl);

            if (currentVisibility != newVisibility)
            {
                cancelDownloadItem.setVisible(newVisibility);

                updated = true;
            }
        }

        if (deleteItem != null)
        {
            boolean currentVisibility = deleteItem.isVisible();
            boolean newVisibility = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUrl());
            if (currentVisibility != newVisibility)
            {
                deleteItem.setVisible(newVisibility);

                updated = true;
            }
        }

        // Reset the menu
        if (updated)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets the current time text
     * 
     * @param string
     */
    private void setCurrentTimeText(String string)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(string);
        }
    }

    /**
     * Reads the current state of a playing or paused media file and resets
     * the UI accordingly
     */
    private void syncPlaybackState()
    {
        // See if it is already playing - change the play/pause images
        if (audioService != null)
        {
            // The buttons follow isPlaying, whatever track the service is on.
            boolean playing = audioService.isPlaying();

            // Update the image icons based on the state
            updatePlayPauseButtons(playing);

            // Update based on playback state
            AudioService.PlaybackState state = audioService.getState(); 

            // This mirrors the STATE_CHANGED handling, so the screen looks the same after a
            // restart as after a live broadcast.
            CacheItem.CacheState newState;

            // Update views based on state
            if (state == AudioService.PlaybackState.Playing)
            {
                refreshSeekBar();
                startBlink();

                // Resolve how to display the cache or playing status
                newState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlink();

                newState = CacheItem.CacheState.PAUSED;
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();

                startBlink();

                newState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                startBlink();

                // Set a status message if not cached and playlist was loaded
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    // If not cached, set the status message
                    if (item != null && item.isRemote() == true)
                    {
                        if (audioCacheService == null || audioCacheService.isCached(item.uri) == false)
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }

                    // Preparing returns without setting a status, so the buffering message or the
                    // earlier status stays up.
                    return;
                }

                return;
            }
            else
            {
                // Unhandled state
                return;
            }

            setStatusText(newState);
        }
    }

    /**
     * Resets the seek bar and current time to the start
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Sync the SeekBar with the current state of the audio service
     */
    private void refreshSeekBar()
    {
        // The seek bar is always looked up again, because onStop clears the field and the view may
        // have been recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Before the playback service is bound, this does nothing. onServiceConnected calls it
        // again once the bind completes.
        if (seekBar == null || audioService == null)
        {
            return;
        }

        // Check if the item is currently loaded
        boolean isLoadedItem = false;

        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex)
        {
            isLoadedItem = true;
        }

        // Live duration and position are used only when the service has prepared the displayed
        // track. Otherwise the saved cache position is shown.
        if (audioService.isPrepared() && isLoadedItem == true)
        {
            // Set duration and position
            seekBar.setMax(audioService.getDuration());

            // Set and show the seek position if known
            int position = audioService.getCurrentPosition();
            if (position > 0)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // Update the fields
            int time = audioService.getDuration();
            // A duration of zero or less shows "0:00" as the total.
            setTotalTimeText(time > 0 ? TimeFormatter.formatTime(time) : "0:00");

            // The once-a-second updater starts only while playing, after a 1000 ms delay.
            if (audioService.isPlaying() == true)
            {
                // Start timer after a delay
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null)
            {
                // Set the current position from the cache service
                int seekMax = audioCacheService.getItemIndex(item.uri);
                if (seekMax > 0)
                {
                    seekBar.setProgress(seekMax);
                    setCurrentTimeText(TimeFormatter.formatTime(seekMax));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            else
            {
                // Without the cache service or a track, the bar goes to the start. The time text
                // is left as it was.
                seekBar.setProgress(0);
            }
        }

        // The listener is set again on each refresh and replaces the earlier one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only changes made by the user count, so the progress set by code here and by the
                // updater never seeks the player.
                if (fromUser == true)
                {
                    // User drags are handled only while the playback service is bound.
                    if (audioService != null)
                    {
                        // Check if the item is currently loaded
                        boolean isLoadedItem = false;

                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex)
                        {
                            isLoadedItem = true;
                        }

                        // The player seeks only when the service is on the displayed track. For
                        // any other track, the position is only saved and is used as the start
                        // point on the next play.
                        if (isLoadedItem == true)
                        {
                            audioService.seekTo(progress);
                        }

                        // Update the playback position text
                        setCurrentTimeText(TimeFormatter.formatTime(progress));

                        // The dragged position is saved for the displayed file, so it survives
                        // leaving the screen.
                        if (audioCacheService != null)
                        {
                            // Save the position
                            audioCacheService.setItemIndex(getCurrentFileUrl(), progress);
                        }
                    }
                }
            }
        });

        // Set play/pause text per playback status
        updatePlayPauseButtons(audioService.isPlaying() == true && isLoadedItem == true);
    }

    /**
     * Schedules the blink controller
     */
    private void stopBlink()
    {
        if (blinkController != null)
        {
            // Scheduling the timer is what makes the current time flash. It is called while
            // paused.
            blinkController.start();
        }
    }

    /**
     * Cancels the blink controller and shows the current time view
     */
    private void startBlink()
    {
        // If the current time view has not been looked up yet, the timer is not cancelled.
        if (blinkController == null || timeCurrentView == null)
        {
            return;
        }

        blinkController.stop();

        // Cancelling can stop on the invisible phase, so the view is made visible again here.
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    /**
     * Method getActivityTitleForAnalytics
     * @return
     * @see AndromoActivity#getActivityTitleForAnalytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast32765_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Returns false, the window color is not customized
     * 
     * @return
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Method getParentClassNamesArray
     * @return
     * @see AndromoActivity#getParentClassNamesArray
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true, this is a detail activity
     * 
     * @return
     */
    @Override
    protected boolean isDetailActivity()
    {
        // This is reported to the base class as a detail screen.
        return true;
    }

    /**
     * Returns true if the parent should have the Up navigation enabled
     * 
     * @return
     */
    @Override
    protected boolean isParentReachable()
    {
        // Up navigation depends on whether a parent screen with the "material" type can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns true
     * 
     * @return
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Method onBackPressed
     * @see AndromoActivity#onBackPressed
     */
    @Override
    public void onBackPressed()
    {
        // The screen is finished before the default back handling runs.
        finish();

        super.onBackPressed();
    }

    /**
     * Create the context menu
     *
     * @param menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
        {
            return;
        }

        // The header is set even when no items follow, as happens when the cache service or the
        // playlist is missing.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The cache service and the playlist must both be present, because every option below
        // reads the cache state of the current file.
        if (audioCacheService == null || playlist == null)
        {
            // Don't add any items since the cache and/or playlist were not loaded
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        // This flag holds for remote items that are not cached. Cached or local items get the
        // play, pause and stop set below instead.
        boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUrl());

        if (canDownload)
        {
            // Check if download is enabled
            if (Podcast32765_Episode.downloadEnabled)
            {
                // Add the download and play option
                boolean showPlayDownloadOption = canDownload(getCurrentFileUrl());
                if (showPlayDownloadOption)
                {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                }

                // Add the download option
                boolean showDownloadOption = canDownload(getCurrentFileUrl());
                if (showDownloadOption)
                {
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
            }

            // Add the cancel download option
            boolean canCancelDownloadOption = isQueuedOrDownloading(getCurrentFileUrl());
            // Cancel is offered for a queued download as well as a running one.
            if (canCancelDownloadOption)
            {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Add the stream option
            boolean showStreamOption = false;

            // Streaming is offered only when the file is not streaming, downloading, downloaded,
            // playing or paused.
            String fileUrl = getCurrentFileUrl();
            if (audioCacheService != null)
            {
                CacheItem.CacheState cacheState = audioCacheService.getItemStatus(fileUrl);

                // Do not show stream option if another state such as DOWNLOAD or PLAYING is set
                if (cacheState != CacheItem.CacheState.STREAMING &&
                    cacheState != CacheItem.CacheState.DOWNLOADING &&
                    cacheState != CacheItem.CacheState.DOWNLOADED &&
                    cacheState != CacheItem.CacheState.PLAYING &&
                    cacheState != CacheItem.CacheState.PAUSED)
                {
                    showStreamOption = true;
                }
            }

            if (showStreamOption)
            {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }

            // Add the pause option
            boolean showPauseOption = isCurrentEpisodePlaying() && audioService.isPlaying();
            if (showPauseOption)
            {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }

            // Add the stop option
            boolean showStopOption = isCurrentEpisodePlaying() &&
                                     (audioService.isPlaying() || audioService.isPaused());
            if (showStopOption)
            {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else if (audioService == null)
        {
            // Add the play option
            boolean showPlayOption = !(isCurrentEpisodePlaying() && audioService.isPlaying());
            if (showPlayOption)
            {
                addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }
        }
        else
        {
            // Add the play option
            boolean showPlayOption = !(isCurrentEpisodePlaying() && audioService.isPlaying());
            if (showPlayOption)
            {
                addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }

            // Add the pause option
            boolean showPauseOption = isCurrentEpisodePlaying() && audioService.isPlaying();
            if (showPauseOption)
            {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }

            // Add the stop option
            boolean showStopOption = isCurrentEpisodePlaying() &&
                                     (audioService.isPlaying() || audioService.isPaused());
            if (showStopOption)
            {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Add the rewind option if position > 0
        if (seekBar != null && seekBar.getProgress() > 0)
        {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Add the delete option
        if (audioCacheService.isCached(getCurrentFileUrl()))
        {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Method onContextItemSelected
     * @param item
     * @return
     * @see AndromoActivity#onContextItemSelected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        PendingIntent pendingIntent;
        Intent intent;

        // The ids 11 to 19 must match those added in onCreateContextMenu.
        switch (item.getItemId())
        {
        case 17: // Stop
        {
            // Check if this item was already playing
            boolean wasPlaying = isServicePlayingPlaylist();
            // Stop is sent only when the service holds this playlist. It stops the player even if
            // it is on another track of that playlist.
            if (wasPlaying)
            {
                // Stop the player
                intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                startService(intent);
            }

            // Stop, pause, delete, rewind, cancel and download return here directly. Only stream,
            // play and download-and-play reach the code after the switch.
            return true;
        }

        case 16: // Pause
        {
            if (isCurrentEpisodePlaying())
            {
                pausePlayback();
            }
            return true;
        }

        case 14: // Stream
        {
            // This forces streaming whatever the saved player mode is, though a cached copy is
            // still used first.
            startPlayback(PlayerType.STREAM);

            break;
        }

        case 15: // Play
        {
            // Play using last used mode
            startPlayback(playerMode);

            break;
        }

        case 19: // Delete
        {
            if (audioCacheService != null)
            {
                audioCacheService.deleteItem(getCurrentFileUrl());
            }
            else
            {
                // Without a bound cache service, the delete goes to the service as an intent,
                // which starts it if needed.
                intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentFileUrl());
                startService(intent);
            }
            return true;
        }

        case 18: // Rewind - Reset the position to the beginning
        {
            // Rewind applies only while the service is on the displayed item. It resets the
            // service's current item, which is the displayed one.
            if (isCurrentEpisodePlaying())
            {
                // Rewind current item and reset seek position and cache position
                audioService.seekTo(0);

                // Set seek position in the cache
                if (audioCacheService != null && playlist != null)
                {
                    // The displayed item is the one the service was rewound on. Its saved
                    // position is cleared so a later play starts from 0.
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null)
                    {
                        audioCacheService.setItemIndex(item2.uri, 0);
                    }
                }

                // Check if the item is currently loaded
                if (getSeekBar() != null && isCurrentEpisodePlaying())
                {
                    seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                }
            }
            return true;
        }

        case 13: // Cancel download
        {
            if (audioCacheService != null)
            {
                // Cache will delete the pending file, update the status and stop the download
                audioCacheService.cancelDownload(getCurrentFileUrl());
            }

            return true;
        }

        case 11: // Download and play
        {
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null)
                {
                    // Set up an intent to play the current playlist
                    int requestCode = IdGenerator.nextId();

                    pendingIntent = Podcast32765.getPlayPendingIntent(this, playlist, this.trackIndex, item2.title, requestCode);

                    // Download the file asynchronously unless already cached or is being cached
                    if (audioCacheService != null)
                    {
                        // With the service bound, the download is queued directly, and the pending
                        // intent starts playback afterwards.
                        audioCacheService.enqueueDownload(getCurrentFileUrl(), false, true, pendingIntent);
                        break;
                    }

                    // Download and cache if the file is accessible
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);

                    break;
                }
            }

            // Without a playlist or an item at the shown index, nothing is downloaded.
            return true;
        }

        case 12: // Download
        {
            // Download the file asynchronously unless already cached or is being cached
            if (audioCacheService != null)
            {
                // A plain download does not autoplay, in both the bound and the intent path.
                audioCacheService.downloadFile(getCurrentFileUrl(), false);
                return true;
            }

            // Download and cache if the file is accessible
            intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentFileUrl());
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
            startService(intent);

            return true;
        }

        default:
        {
            return super.onContextItemSelected(item);
        }
        }

        // Only the stream, play and download-and-play cases get here.
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Inflates the options menu and keeps references to its items
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Item references are kept so the state handlers can change visibility without waiting for
        // onPrepareOptionsMenu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save reference to "Go To Current Item" menu item
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        // Save "Download menu item
        downloadItem = menu.findItem(R.id.download);

        // Save reference to the "Cancel Download menu item
        cancelDownloadItem = menu.findItem(R.id.cancel_download);

        // Save reference to the "Delete menu item
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is off, the share item is removed from the menu entirely rather than
        // hidden.
        if (showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    // Set it to always show
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Set the icon
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }


        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Method onPrepareOptionsMenu
     * @param menu
     * @return
     * @see AndromoActivity#onPrepareOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (this.goToCurrentTrackItem != null)
        {
            // Without a playlist or a bound service, go-to-current is hidden.
            if (playlist != null && audioService != null)
            {
                // Enable unless the current item is this item or if no items are playing
                boolean isServicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                // Go-to-current shows when the service holds this playlist, has a current track
                // (not -1), and that track is not the one displayed.
                boolean newVisibility = isServicePlayingPlaylist &&
                                        (currentTrack != -1) &&
                                        currentTrack != trackIndex;

                this.goToCurrentTrackItem.setVisible(newVisibility);
            }
            else
            {
                this.goToCurrentTrackItem.setVisible(false);
            }
        }

        // Set the visibility of the download, cancel and delete items
        if (Podcast32765_Episode.downloadEnabled && audioCacheService != null && playlist != null)
        {
            // Check the cache state
            String fileUrl = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);

            boolean isAudioFile = (item != null && item.isRemote());

            boolean canDownload2 = isAudioFile && !audioCacheService.isCached(fileUrl);

            if (downloadItem != null)
            {
                downloadItem.setVisible(canDownload2 && canDownload(fileUrl));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(canDownload2 && isQueuedOrDownloading(fileUrl));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(isAudioFile && audioCacheService.isCached(getCurrentFileUrl()));
            }
        }
        else
        {
            // Hide the download options

            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Method onOptionsItemSelected
     * @param item
     * @return
     * @see AndromoActivity#onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.preferences: // Preferences
        {
            // The player mode is read again in onStart, so a change made in the preferences
            // applies on return.
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);

            return true;
        }

        case R.id.goto_current_track:
        {
            // Go to the current item
            if (playlist != null)
            {
                // An index of -1 means the playlist has no current track, and a toast explains why
                // nothing changed.
                int trackIndex2 = playlist.getCurrentIndex();
                if (trackIndex2 != -1)
                {
                    // Load and display the current track
                    loadTrack(trackIndex2);
                }
                else
                {
                    // Show a toast
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // Show a toast
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;
        }

        case R.id.share:
        {
            // Share the currently playing item
            String actionUrl = "";
            // Without a playlist, the window title is shared instead.
            String desc = getTitle().toString();

            // Get the current playlist item
            if (playlist != null)
            {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null)
                {
                    String title = currentItem.title;
                    String artist = currentItem.artist;
                    String album = currentItem.album;
                    String date = currentItem.date;

                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = date != null && date.length() > 0;

                    if (hasArtist || hasAlbum || hasDate)
                    {
                        // The shared text has the form "Title (Artist, Album, date) url". Each
                        // part is optional, a separator goes only between parts that are present,
                        // and an unreadable date is left out.
                        String albumInfo = title + " (";
                        if (hasArtist)
                        {
                            albumInfo += artist;

                            if (hasAlbum)
                            {
                                albumInfo += ", " + album;
                            }

                            if (hasDate)
                            {
                                Date date2 = DateParser.parse(date);
                                if (date2 != null)
                                {
                                    // Format and append it
                                    albumInfo += ", " + DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasAlbum)
                        {
                            albumInfo += album;

                            if (hasDate)
                            {
                                Date date2 = DateParser.parse(date);
                                if (date2 != null)
                                {
                                    // Format and append it
                                    albumInfo += ", " + DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasDate)
                        {
                            Date date2 = DateParser.parse(date);
                            if (date2 != null)
                            {
                                // Format and append it
                                albumInfo += DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }

                        title = albumInfo + ")";
                    }

                    actionUrl = title + " " + currentItem.uri;
                }

                desc = actionUrl;
            }

            // Share the text
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            // The description fills the "listening to" template before it is sent as plain text to
            // any app that accepts it.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, desc));

            startActivity(intent);
            return true;
        }

        case R.id.stop:
        {
            // Check if this item was already playing
            boolean wasPlaying = isServicePlayingPlaylist();
            // This matches the Stop context action: it needs only the same playlist in the
            // service.
            if (wasPlaying)
            {
                // Stop the player
                Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                startService(intent);
            }

            return true;
        }

        case R.id.rewind: // Reset the position to the beginning
        {
            // This matches the Rewind context action.
            if (isCurrentEpisodePlaying())
            {
                // Rewind current item and reset seek position and cache position
                audioService.seekTo(0);

                // Set seek position in the cache
                if (audioCacheService != null && playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null)
                    {
                        audioCacheService.setItemIndex(item2.uri, 0);
                    }
                }

                // Check if the item is currently loaded
                if (getSeekBar() != null && isCurrentEpisodePlaying())
                {
                    seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                }
            }
            return true;
        }

        case R.id.delete:
        {
            if (audioCacheService != null)
            {
                // This matches the Delete context action: it goes direct when bound and otherwise
                // sends a DELETE intent.
                audioCacheService.deleteItem(getCurrentFileUrl());
            }
            else
            {
                // This attempts to start the service in the background
                Intent intent2 = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentFileUrl());
                startService(intent2);
            }
            return true;
        }

        case R.id.cancel_download: // Stop downloading current item
        {
            // When unbound, cancel does nothing. There is no intent fallback as there is for
            // delete and download.
            if (audioCacheService != null)
            {
                // Cache will delete the pending file, update the status and stop the download
                audioCacheService.cancelDownload(getCurrentFileUrl());
            }

            return true;
        }

        case R.id.download: // Download
        {
            // Download the file asynchronously unless already cached or is being cached
            if (audioCacheService != null)
            {
                // This matches the Download context action and does not autoplay.
                audioCacheService.downloadFile(getCurrentFileUrl(), false);

                return true;
            }

            // Download and cache if the file is accessible
            Intent intent2 = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent2.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentFileUrl());
            intent2.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
            startService(intent2);

            return true;
        }

        default:
        {
            return super.onOptionsItemSelected(item);
        }
        }
    }

    /**
     * Sets up the controls, listeners and the displayed track
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Receivers are registered with the local manager, so only broadcasts sent within this app
        // reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Podcast32765_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                // If inflation gives no view, the stub is hidden, so no empty space is left.
                stub.setVisibility(View.GONE);
            }
        }

        // Set onClick listeners for the pause and play buttons
        // Register for the context menu for play, pause and download
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // The play, pause and wrapper views all open the same context menu on long press.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Look up the id of this podcast screen
        if (sourceId == -1)
        {
            // The screen id is looked up once and is used later when loadTrack reads the activity
            // name.
            sourceId = AppInfo.getActivityId(this, "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32765");
        }

        if (savedInstanceState != null)
        {
            // Restore the saved track index
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            // Process any passed in intents
            Intent intent = getIntent();

            if (intent != null)
            {
                // A missing TRACK_INDEX extra gives -1, and loadTrack then leaves the screen
                // empty.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Load the current playlist and the track
                playlist = Podcast32765_PlaylistManager.getCurrentPlaylist();

                loadTrack(trackIndex);
            }
        }

        // Load content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the default control colors
        applyColorScheme(-1);
    }

    /**
     * Method onDelayedAdLoad
     * @see AndromoActivity#onDelayedAdLoad
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles intent to refresh current item
     * 
     * @param intent
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        // The new intent replaces the old one, so a later onStart reads the new TRACK_INDEX
        // instead of the first one.
        setIntent(intent);

        // The playlist is replaced only when the manager has one. A null result keeps the current
        // playlist.
        Playlist playlist = Podcast32765_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
            this.playlist = playlist;
        }

        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        // An intent with no index keeps the current track.
        if (trackIndex != -1)
        {
            // Load and display the track
            loadTrack(trackIndex);
        }
    }

    /**
     * Method onDestroy
     * @see Activity#onDestroy
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Method onPause
     * @see Activity#onPause
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Method onStop
     * @see Activity#onStop
     */
    @Override
    public void onStop()
    {
        // The cache is saved while the service is still bound, because audioCacheService is set to
        // null below.
        super.onStop();

        // Save the cache state
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Release the audio service
        if (audioServiceConnected)
        {
            // Unbinding drops only this screen's binding. A service started with startService
            // keeps running.
            unbindService(audioServiceConnection);

            audioServiceConnected = false;

            // Restore flag
            audioBindPending = false;

            audioService = null;
        }

        // Release the cache service
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);

            cacheBound = false;

            // Restore flag
            cacheBindPending = false;

            audioCacheService = null;
        }

        // Release the playback receiver
        if (audioReceiver != null)
        {
            // Each receiver is unregistered and set to null, so onStart registers it exactly once
            // on the next start.
            localBroadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        // Release the downloader receiver
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        // Release the cache receiver
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);

            cacheReceiver = null;
        }

        // Reset the view references so they are looked up again
        statusTextView = null;
        // The views may change while the screen is stopped, so these references are looked up
        // again on next use.
        seekBar = null;
    }

    /**
     * Method onStart
     * @see Activity#onStart
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Check if the playlist was restored. If not, load the default
        if (playlist == null)
        {
            playlist = Podcast32765_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            int track;

            // A restored or already-shown track index takes priority over the TRACK_INDEX in the
            // launching intent.
            if (trackIndex != -1)
            {
                track = trackIndex;

                // Reload the current track
                loadTrack(track);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1)
                    {
                        loadTrack(track);
                    }
                }
            }
        }

        // Save the preferred player mode
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the audio service
        if (audioServiceConnected == false && audioBindPending == false)
        {
            // Set the flag so it doesn't start again before the service connects
            audioBindPending = true;

            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The start intent carries player type 2, the same value the play intents use.
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the cache service
        if (cacheBound == false && cacheBindPending == false)
        {
            // Set the flag so it doesn't start again before the service connects
            cacheBindPending = true;

            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so downloads continue after this
            // screen unbinds.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                                                        Context.BIND_IMPORTANT);
        }
        else if (cacheBound == true && audioCacheService != null)
        {
            // Load the caches
            audioCacheService.switchCache("audio_cache.dat");

            audioCacheService.mergeCacheFile("Podcast32765_cache.dat");
        }

        // Handle AudioService Broadcasts
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
            // The filters include the default category to match the service broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Handle FileDownloader Broadcasts
        if (downloaderReceiver == null)
        {
            // This filter must list every action the downloader receiver handles, or those
            // broadcasts never arrive.
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Handle AudioCacheService Broadcasts
        if (cacheReceiver == null)
        {
            // The cache receiver gets only the actions listed here. Any action it handles that is
            // not in this filter never reaches it.
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Sync the seek bar
        refreshSeekBar();
    }

    /**
     * Tints the controls with the toolbar colors
     * @param color
     * @param accent
     * @see AndromoActivity#onToolbarSwatchReady
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accent)
    {
        // Tint the background if a color was found
        if (color != -1)
        {
            // -1 means no swatch color was found. The backgrounds keep their theme colors, but the
            // accent is still applied.
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                // Set the view background instead of the window
                layout.setBackgroundColor(toolbarColor);
            }

            // The header and the controls get the same color as the toolbar, so they look like one
            // band.
            View header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
            {
                header.setBackgroundColor(toolbarColor);
            }
        }

        // Set view colors
        applyColorScheme(accent);
    }

    /**
     * Sets the content view
     */
    @Override
    protected void setContentView()
    {
        // The controls are inflated later in onCreate from the stub in this layout.
        setContentView(R.layout.audio_episode_main);
    }

}
