/*
 * Shows one episode of the current podcast playlist and drives its playback and download through
 * two bound services: an audio service that plays a playlist, and a cache service that keeps a
 * status and a saved position for each URI. onStart picks up the playlist, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters them,
 * so every service call here must cope with a null field. Receivers, menus and buttons all funnel
 * into shared helpers (showTrack, updateSeekBar, updateStatusText, updateMenuItems). Those helpers
 * compare the service's playlist and track index with trackIndex to decide whether the shown
 * episode is the one being played.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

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
 * Extends AndromoActivity and overrides its hooks for analytics, parent navigation, toolbar
 * colours and the content view. The receivers, service connections and runnables posted through
 * handler and seekBar run on the main thread, so they share the fields below without locking.
 */
public class Podcast32773_Episode extends AndromoActivity {
    /**
     * Static, so one checker serves every instance; isParentReachable is its only user here.
     */
    private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();
    
    /**
     * Static flag read by both menus. While it is false, onPrepareOptionsMenu hides download,
     * cancel and delete, and the context menu leaves out its two download entries. The context
     * menu can still offer cancel for queued items and delete for cached ones.
     */
    private static boolean downloadsEnabled = false;
    /**
     * -1 means not yet resolved; onCreate looks it up once through AppInfo, and showTrack reads it
     * afterwards.
     */
    int contentId = -1;
    /**
     * Index into playlist of the episode on screen, -1 while none is shown. It is compared with
     * the service's currentTrackIndex and with playlist.getCurrentIndex() to tell whether the
     * shown episode is the one being played, and it is saved under "Track" when the activity is
     * recreated.
     */
    private int trackIndex = -1;  
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu altogether rather than
     * just hiding it.
     */
    private boolean shareEnabled = false;
    
    // Player
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null whenever the audio service is not connected; each use either checks for null or goes
     * through a helper that does.
     */
    private AudioService audioService;
    /**
     * Same null rule as audioService. While it is null, download and delete requests fall back to
     * intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * On connect this may be replaced by the service's own Playlist instance when isSamePlaylist
     * matches, so later getCurrentIndex calls see the service's progress.
     */
    private Playlist playlist;
    
    // Audio service
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called, so a second onStart before onServiceConnected does not
     * bind again; onStop clears it together with audioServiceBound.
     */
    private boolean audioBindRequested;  
    
    // Cache service
    private boolean cacheBound;
    /**
     * Same pairing as the audio flags, applied to the cache service binding.
     */
    private boolean cacheBindRequested;  
    
    /**
     * Created with the activity; it is used only to delay the status refresh after a delete.
     */
    private final Handler handler = new Handler();
    
    // UI elements
    private boolean blinkVisible;
    /**
     * Fallback colour used until applyTextColor computes one from the theme or from the toolbar
     * swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Last toolbar colour received; a swatch of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * View references are looked up lazily with findViewById wherever they are used. onStop clears
     * statusTextView and seekBar, so those two are fetched again on their next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusTextView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * Visible only while FileDownloaderReceiver reports progress below the total for the shown
     * URI.
     */
    private ProgressBar downloadProgressBar;
    
    // Menu items
    private MenuItem goToTrackItem;
    /**
     * Set in onCreateOptionsMenu and null until the menu is first built; every visibility update
     * checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    // Listener classes
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * One instance of each listener, so setPlayPauseVisibility can swap buttonsView's click
     * listener between them.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    // Receiver classes
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service's STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
         * broadcasts. Any other action the filter admits matches no branch and has no effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is passed to PlaybackState.valueOf only after the guard below. A
                // missing or unknown name therefore throws only for events about the shown track.
                String strState = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
                // Get player type
                int player = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
                // Get current item
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM");
                
                // If the event is not about the track shown here, reset the player view
                if (player != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameItem(playlist.getCurrentItem())) {
                    // Example: if the service moves to track 3 while this screen shows track 5,
                    // the controls fall back to the play button, zero progress and a steady time
                    // text.
                    resetProgress();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                    return;
                }
                
                // Get state
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                
                // Set play/pause button visibility
                setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
                
                // Declared once and assigned only in the Playing and Stopped branches.
                String currentFile;
                CacheState cacheState;
                
                if (state == AudioService.PlaybackState.Playing) { 
                    // Re-reads position and duration from the service and starts the one-second
                    // progressUpdater.
                    updateSeekBar();
                    stopBlinking(); 
                    currentFile = getCurrentUri();
                    // A cached status such as DOWNLOADED takes priority over PLAYING, so the label
                    // shows the download state during playback. With no cache record, PLAYING is
                    // shown.
                    cacheState = resolveCacheState(currentFile, CacheState.PLAYING);
                    updateStatusText(cacheState);
                    updateGoToTrackItem();
                } else if (state == AudioService.PlaybackState.Paused) {
                    // Paused keeps the last position on the bar and makes the current time blink
                    // instead of resetting it.
                    startBlinking();
                    updateStatusText(CacheState.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    // Stopped zeroes the bar and the time. The status comes from the cache record
                    // and falls back to STOPPED, which updateStatusText shows as an empty label.
                    resetProgress();
                    stopBlinking();
                    currentFile = getCurrentUri();
                    cacheState = resolveCacheState(currentFile, CacheState.STOPPED);
                    updateStatusText(cacheState);
                } else if (state == AudioService.PlaybackState.Preparing) {
                    // Preparing leaves the status label alone, except for remote items not yet
                    // cached, which show the buffering text.
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        // Only display buffering message if file is not cached
                        if (item != null && item.isRemote())
                            if (cacheService == null || !cacheService.isCached(item.uri))
                                setStatusText(getString(R.string.buffering));
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
                
                // Position events for other URIs are dropped. isCurrentFile also rejects null and
                // empty URIs, so an empty getCurrentUri() never matches.
                if (!isCurrentFile(uri))
                    return;
                
                // The broadcast position updates both the bar and the time text, and below it is
                // also saved as this URI's resume index.
                int seekPosition = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
                
                // Update cache to remember last played position
                if (cacheService != null)
                    cacheService.setItemIndex(uri, seekPosition);
                
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field, hence the qualified
                // Podcast32773_Episode.this.trackIndex on the next line. The screen follows the
                // service to a new track only while the service is playing this playlist.
                int trackIndex = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);
                if (isPlaylistCurrent() && trackIndex != Podcast32773_Episode.this.trackIndex) 
                    showTrack(trackIndex);
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
                // Errors are ignored while the audio service is unbound; otherwise the ERROR label
                // replaces whatever status was shown.
                if (audioService == null)
                    return;
                
                updateStatusText(CacheState.ERROR);
            }
        }
    }   
    
    /**
     * Tracks cache service events. Every branch except LOADED acts only when the event's URI
     * equals getCurrentUri(), and each of those branches refreshes the download, cancel and delete
     * menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
                // Only loads of the two cache files that this screen selects in cacheConnection
                // and onStart trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast32773_cache.dat")))
                    updateMenuItems();
                
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                // The non-empty check matters because getCurrentUri() returns an empty string when
                // no item is shown.
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateMenuItems();  
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress
                        // bar is hidden, the menu refreshed and the DOWNLOADED label shown.
                        hideDownloadProgress();
                        updateMenuItems();  
                        
                        updateStatusText(CacheState.DOWNLOADED);
                        // Store the downloaded status together with the current position
                        if (cacheService != null && playlist != null) {
                            // Minus one marks the case with no audio service on this track; then
                            // only the status is stored and the saved position stays untouched.
                            int seekPosition = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
                            // Example: while playing this track at position 42000, the cache
                            // stores 42000 together with DOWNLOADED. When the service is on
                            // another track, only the status changes.
                            if (seekPosition != -1)
                                cacheService.setItemIndexAndStatus(fromUri, seekPosition, CacheState.DOWNLOADED);
                            else 
                                cacheService.setItemStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // The deleted text appears at once; the runnable posted below replaces it
                        // 4500 ms later.
                        setStatusText(context.getString(R.string.status_deleted));
                        // Set status to last state after 4.5 seconds
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The runnable reads the service fields when it runs, not when
                                    // it is posted, so it copes with either service having
                                    // disconnected in the meantime. With the audio service idle or
                                    // gone, the label falls back to the cache record.
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            updateStatusText(CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            updateStatusText(CacheState.PAUSED);
                                        else {
                                            if (cacheService != null) 
                                                updateStatusText(cacheService.getItemStatus(getCurrentUri()));
                                        }
                                    } else {
                                        if (cacheService != null) 
                                            updateStatusText(cacheService.getItemStatus(getCurrentUri()));
                                    }
                                    
                                    // The menu refresh runs even with no cache service connected;
                                    // in that case updateMenuItems hides all three download items.
                                    updateMenuItems();  
                                }
                            }, 4500);
                        }
                        // Give success message
                        Toast.makeText(Podcast32773_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateStatusText(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                        // A non-empty message from the service is shown inside the error_message
                        // format; otherwise the generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        else
                            updateStatusText(CacheState.ERROR);
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        String statusStr = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");
                        if (statusStr != null) {
                            // A null STATUS extra is skipped just above, but CacheState.valueOf
                            // still throws on a name it does not recognise.
                            CacheState status = CacheState.valueOf(statusStr);
                            updateStatusText(status);
                            updateMenuItems();
                        }
                    }
                }   
            }
        }
    }

    /**
     * Handles PROGRESS, CANCELLED and ERROR for the shown URI. DOWNLOADED is in its filter but
     * matches no branch here; the cache receiver's DOWNLOADED branch updates the screen instead.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                
                // Progress events without a URI are dropped before the comparison.
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                    
                if (fromUri.equals(getCurrentUri())) {
                    
                    long progress = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0L);
                    
                    // A known total gives "x of y" text plus a progress bar. An unknown total (0
                    // or less) gives only the bytes-so-far text.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Update progress bar
                        int p = TimeFormatter.toProgressUnits(progress);
                        // Both values go through the same toProgressUnits conversion, so max and
                        // progress share one scale. Once p reaches t the bar is hidden.
                        int t = TimeFormatter.toProgressUnits(total);
                        if (downloadProgressBar == null)
                            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(t);
                            downloadProgressBar.setProgress(p);
                            downloadProgressBar.setVisibility(p < t ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                        setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    
                    // Called on every progress event. updateMenuItems invalidates the menu only
                    // when a visibility actually changes, so repeated calls here do not rebuild it
                    // each time.
                    updateMenuItems();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Cancel clears the progress bar as well as setting the CANCELLED label.
                        updateStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        else
                            updateStatusText(CacheState.ERROR);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }  
        }   
    }

    /**
     * Each receiver is null while unregistered. onStart creates and registers a receiver only if
     * it is null, and onStop unregisters and nulls it, so each is registered at most once per
     * start.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver; 

    // Receiver objects
    private LocalBroadcastManager localBroadcastManager;
    
    // Service connections 
    
    // Audio Service
    private ServiceConnection audioConnection = new ServiceConnection() { 
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {  
            // The binder holds the service through a reference that can yield null; in that case
            // nothing is marked as bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;
            
            audioServiceBound = true;
             
            // Binding completes asynchronously, so this is the first point at which the seek bar
            // can be filled from the service.
            updateSeekBar();
            
            if (playlist != null) {
                // Get current playlist from service
                Playlist plist = audioService.getPlaylist();
                
                // Three cases. An empty service takes this playlist. A matching one replaces the
                // local instance. A different one is replaced only when its state is not
                // Preparing, Playing or Paused, so another podcast that is playing keeps its
                // playlist.
                if (plist == null || plist.size() == 0) {
                    // The service has no playlist, give it ours
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value this screen puts in every PLAYER_TYPE extra
                    // and that AudioServiceReceiver requires.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(plist)) {
                    // Playlist is current
                    playlist = plist;
                } else if (plist.state != AudioService.PlaybackState.Preparing && plist.state != AudioService.PlaybackState.Playing && plist.state != AudioService.PlaybackState.Paused) {
                    // Playlist is not current and player is idle, give ours to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                
                // Rebuilds the options menu so the go-to-track and download items reflect the
                // service just connected.
                supportInvalidateOptionsMenu();
                
                if (audioService != null) {
                    // A service already paused on the shown track gets the blinking time text, the
                    // same result a Paused STATE_CHANGED would give.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // Do we have a current playlist that belongs to this view?
                Playlist plist = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist only if it
                // is non-empty, has player type 2, and names this activity by full class name or
                // by a fragment its class name contains. The service's current track is then
                // shown.
                if (plist != null && plist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast32773_Episode.this.getClass().getName();
                    if (className.equals(plist.activityClassName) || className.contains(plist.classNameFragment)) {
                        playlist = plist;
                        // showTrack sets trackIndex and refreshes every field from the adopted
                        // playlist.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }  

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };  
    
    // Cache Service
    private ServiceConnection cacheConnection = new ServiceConnection() { 
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {  
            // cacheBound is set even if the reference yields null, while the cache calls below are
            // skipped in that case.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // The same switchCache-then-mergeCacheFile pair runs in onStart when the binding
                // is still live. The two file names are the ones the LOADED branch accepts.
                cacheService.switchCache("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast32773_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Cache state and position are applied now because showTrack may have run
                        // before the cache service was connected.
                        updateCacheState(item.uri);
                        // Restore the stored position unless the service is playing this track
                        boolean playing = false;
                        // The stored position is skipped when the service is on this track,
                        // because updateSeekBar then shows the live position.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                            playing = true;
                        if (!playing)
                            restoreSeekProgress(item.uri);
                    }
                    updateMenuItems();
                }
            } 
        }  

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };  

    // Updates the seek bar every second while the current track is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only while the service is playing or paused, and updates the bar only when the
            // service is on the shown track. It reposts itself every 1000 ms only while playing,
            // so a pause ends the loop after one pass.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                if (isPlayingCurrentTrack()) {
                    int position = audioService.getCurrentPosition();
                    // A position of 0 or less shows as 0:00 rather than being formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // updateSeekBar starts this loop. Once playback stops no repost happens, and the
                // next Playing state starts the loop again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title and type come from this override and the next one.
        return getString(R.string.Podcast32773_activity_title);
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
        // The names of activities that count as parents come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentCheck.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish() is called before the superclass back handler.
        finish();
        super.onBackPressed();
    }
    
    /**
     * Handles the entries added in onCreateContextMenu. Each matched case returns true even when
     * its precondition fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;
        
        switch (item.getItemId()) {
            case ContextMenuItems.DOWNLOAD:
                // Prefers a direct call on the bound cache service. When unbound, the same request
                // goes out as a DOWNLOAD intent, so the service starts and handles it itself.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    // Download only
                    serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                
                return true;
            case ContextMenuItems.DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code for each request keeps this PendingIntent distinct
                        // from earlier ones built from an equal intent.
                        int requestCode = IdGenerator.nextId();
                        // The pending intent targets this track of this playlist. It goes to the
                        // cache service with the download, either through enqueueDownload or as
                        // the AUTOPLAY_INTENT extra.
                        PendingIntent playIntent = Podcast32773.createPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.enqueueDownload(getCurrentUri(), false, true, playIntent);
                        } else {
                            // Download and play
                            serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                            serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case ContextMenuItems.CANCEL_DOWNLOAD:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;
            case ContextMenuItems.STREAM:
                // STREAM always streams, whatever the preference; SELECT_PLAYER_TYPE below uses
                // the preferred playerType.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case ContextMenuItems.SELECT_PLAYER_TYPE:
                playTrack(playerType);
                getActivityTitleForAnalytics();
                return true;
            case ContextMenuItems.PAUSE:
                // Pause is sent only when the service is on the shown track.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case ContextMenuItems.STOP:
                // STOP is sent only while the service holds this playlist, so playback of another
                // playlist is never stopped from here.
                if (isPlaylistCurrent()) {
                    serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case ContextMenuItems.REWIND:
                // isPlayingCurrentTrack ensures audioService is non-null before seekTo. The stored
                // position of the shown item is reset too, so a later restore starts at zero.
                if (isPlayingCurrentTrack()) {
                    // Reset playback position
                    audioService.seekTo(0);
                    // Reset file index
                    if (cacheService != null && playlist != null) {
                        // Zeroing the stored index keeps a later restoreSeekProgress or
                        // updateSeekBar from jumping back to the old position.
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            cacheService.setItemIndex(currentItem.uri, 0);
                        }   
                    }   
                    // Reset progress
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        // The bar is zeroed directly, so the screen does not depend on a later
                        // position update to show the rewind.
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case ContextMenuItems.DELETE:
                // Same bound-or-intent pattern as DOWNLOAD, using the DELETE action.
                if (cacheService != null)
                    cacheService.deleteItem(getCurrentUri());
                else {
                    serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }  
    }   
    
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, and the player controls are inflated before any findViewById
        // looks for them.
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast32773_activity_title);
        // Setup player
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls); 
        if (vs != null) {
            vs.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID makes the inflated root keep the id from its layout file instead of
            // taking a new one.
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        
        // Setup player controls
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            // The play button, the pause button and their container all register for the context
            // menu, so a long press on any of them opens the download, stream and playback
            // actions.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        
        // Resolved once per instance; a recreated activity starts again at -1.
        if (contentId == -1)
            contentId = AppInfo.getActivityId(this, "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773");
        
        if (savedInstanceState != null) {
            // A restored index reaches the screen in onStart, which calls showTrack whenever
            // trackIndex is not -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // TRACK_INDEX from the launching intent selects the episode; onStart reads it too
                // when no index was restored.
                int playlistTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32773_PlaylistManager.getCurrentPlaylist();
                
                // Show track name
                showTrack(playlistTrackIndex);
            }
        }
        
        // Show ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Using volume buttons to adjust application volume on mobile devices
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // We supply text color
        applyTextColor(-1);
    }
    
    @Override   
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Rebuilt each time the menu opens, so its entries reflect the cache and playback state at
        // that moment.
        super.onCreateContextMenu(menu, v, menuInfo); 
        if (menu == null)
            return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        // Without the cache service or a playlist, the menu shows only its header title.
        if (cacheService == null || playlist == null)
            return;
        
        AudioItem currentItem = playlist.getItem(trackIndex);
        // Remote items not yet cached get the download, cancel and stream choices. Local files,
        // assets and cached items get play instead.
        if (currentItem != null && currentItem.isRemote() && !cacheService.isCached(getCurrentUri())) {
            if (downloadsEnabled) {
                if (canDownload(getCurrentUri())) {
                    addMenuItem(menu, ContextMenuItems.DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, ContextMenuItems.DOWNLOAD, R.string.audio_context_menu_download);
                }
            }
            if (isQueuedOrDownloading(getCurrentUri()))
                addMenuItem(menu, ContextMenuItems.CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            
            // Streaming is offered only when the cache status is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED. For example, a CANCELLED or ERROR item can be
            // streamed again.
            boolean streamable = true;
            String fileUri = getCurrentUri();
            if (cacheService != null) {
                CacheState state = cacheService.getItemStatus(fileUri);
                if (state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING || state == CacheState.PAUSED)
                    streamable = false;
            }
            if (streamable)
                addMenuItem(menu, ContextMenuItems.STREAM, R.string.audio_context_menu_stream);
            // Show these only if we are the current activity
            if (isPlayingCurrentTrack() && audioService.isPlaying())
                addMenuItem(menu, ContextMenuItems.PAUSE, R.string.audio_context_menu_pause);
            // STOP shows while this track is playing or paused; PAUSE above shows only while it is
            // playing.
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, ContextMenuItems.STOP, R.string.audio_context_menu_stop);
             
        } else {   
            if (audioService == null) {
                boolean playing = false;
                // With no audio service, isPlayingCurrentTrack() is false, so the && stops before
                // audioService is touched and play is always offered.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    playing = true;
                if (!playing)
                    addMenuItem(menu, ContextMenuItems.SELECT_PLAYER_TYPE, R.string.audio_context_menu_play);
            } else {
                boolean playing = false;
                // Play is hidden only while the service is playing this very track. When it is
                // paused, or on another track, play is still offered.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    playing = true;
                if (!playing)
                    addMenuItem(menu, ContextMenuItems.SELECT_PLAYER_TYPE, R.string.audio_context_menu_play);

                // Show these only if we are the current activity
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, ContextMenuItems.PAUSE, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, ContextMenuItems.STOP, R.string.audio_context_menu_stop);
            }
        }
        
        // Show this only if progress > 0
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, ContextMenuItems.REWIND, R.string.audio_context_menu_rewind);
        
        // Delete item
        if (this.cacheService.isCached(getCurrentUri())) 
            addMenuItem(menu, ContextMenuItems.DELETE, R.string.audio_context_menu_delete); 
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The item references are kept so later updates can toggle visibility without searching
        // the menu again.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (shareEnabled) {
            MenuItem tempItem = menu.findItem(R.id.share);
            if (tempItem != null) {
                // When sharing is enabled, share sits in the toolbar with a fixed icon.
                tempItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                tempItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else 
            menu.removeItem(R.id.share);

        // The base class finishes the menu with the same inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    } 

    @Override
    public void onDelayedAdLoad() {  
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }  

    @Override
    public void onDestroy() {
        super.onDestroy();
    }   

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {    
            // Replacing the stored intent makes onStart and later getIntent() calls see the new
            // TRACK_INDEX. The manager's current playlist, if any, replaces the one held here.
            setIntent(intent);
            
            // Set playlist
            Playlist pList = Podcast32773_PlaylistManager.getCurrentPlaylist();
            if (pList != null)
                playlist = pList;

            // Show track name
            int playlistTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing index (-1) leaves the shown episode as it is.
            if (playlistTrackIndex != -1) {
                showTrack(playlistTrackIndex);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){ 
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. A toast explains when there is no current
                // track or no playlist.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } 
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            
            case R.id.download:
                // Same bound-or-intent pattern as the context menu's DOWNLOAD.
                if (cacheService != null)
                    cacheService.downloadFile(getCurrentUri(), false);
                else {
                    // Download
                    Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }  
                
                return true;
            
            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;

            case R.id.delete:
                if (cacheService != null)
                    cacheService.deleteItem(getCurrentUri());
                else {
                    Intent serviceIntent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                
                return true;  
            
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            case R.id.share:
                // With no playlist, the shared text names the activity title. With a playlist but
                // no shown item, url stays empty and that empty text is what gets shared.
                String url = "";
                String serviceAndTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String itemTitle = currentItem.title;
                        String itemArtist = currentItem.artist;
                        String itemSource = currentItem.album;
                        String itemPubDate = currentItem.date;

                        // A part counts as present only when it is non-null and non-empty.
                        boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                        boolean hasSource = itemSource != null && itemSource.length() > 0;
                        boolean hasPubDate = itemPubDate != null && itemPubDate.length() > 0;

                        // This builds "title (artist, album, date) uri" from whichever parts
                        // exist. For example, an artist and a date give "Ep 1 (A, Jan 3) uri". An
                        // unparseable date is dropped.
                        if (hasArtist || hasSource || hasPubDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += itemArtist;
                                if (hasSource) {
                                    itemTitle += ", " + itemSource;
                                }
                                if (hasPubDate) {
                                    // The date is parsed again at share time. A date that fails to
                                    // parse is dropped while the other parts stay.
                                    Date date = DateParser.parse(itemPubDate);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSource) {
                                itemTitle += itemSource;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(itemPubDate);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(itemPubDate);
                                if (date != null) {
                                    // When the date is the only part, no comma precedes it; for
                                    // example, "Ep 1 (Jan 3) uri".
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            itemTitle += ")";
                        }

                        // The trailing space separates the title part from the URI that follows.
                        itemTitle += " ";

                        url = itemTitle + currentItem.uri;
                    }
                    serviceAndTitle = url;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to format and sent with ACTION_SEND and
                // type text/plain, so any app that accepts plain text can receive it.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, serviceAndTitle));
                startActivity(shareIntent);
                return true;
            case R.id.stop:
                // Same guard as the context menu's STOP.
                if (isPlaylistCurrent()) {
                    Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:  
                // Same steps as the context menu's REWIND.
                if (isPlayingCurrentTrack()) {
                    // Reset playback position
                    audioService.seekTo(0);
                    // Reset file index
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null)
                            cacheService.setItemIndex(currentItem.uri, 0);
                    } 
                    // Reset progress
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);  
        }
    }

    @Override
    public void onPause() {
        super.onPause();  
    }   
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // The go-to-track item shows only when the service holds this playlist, its current index
        // is set, and that index differs from the shown one. For example, the service on index 2
        // while this screen shows 4 makes it visible; showing 2 hides it.
        if (goToTrackItem != null) {
            if (playlist != null) {
                boolean currentPlaylist = false;
                if (audioService != null)
                    currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(currentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        } 
        
        // Download items need the flag, a bound cache service and a playlist; without all three,
        // every download item is hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote items not yet cached; delete depends only
            // on the cached check.
            boolean cacheable = currentItem != null && currentItem.isRemote() && !cacheService.isCached(uri);
            
            if (downloadItem != null)
                downloadItem.setVisible(cacheable && canDownload(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(uri));
            if (deleteItem != null)
                deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
        } else {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();  
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save the current track selection
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Order matters here. The playlist is set first so showTrack has data, then services are
        // bound and receivers registered, and updateSeekBar runs last.
        super.onStart();
        
        // Restore or get current playlist
        if (playlist == null) 
            playlist = Podcast32773_PlaylistManager.getCurrentPlaylist();
        
        if (playlist != null) {
            // An index already held, from saved state or earlier use, takes priority over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                // Show track name
                showTrack(trackIndex);
            } else {
                // Do we have started from a start track location?
                Intent intent = getIntent();
                if (intent != null) {
                    int playlistTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    // Show track name
                    if (playlistTrackIndex != -1) 
                        showTrack(playlistTrackIndex);
                }
            }
        }
        
        // Get the default play mode from preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // Bind to AudioService
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            
            // The audio service is bound with BIND_AUTO_CREATE but not started here;
            // startAudioService starts it once playback is requested.
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } 
        
        // Bind to AudioCacheService
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } 
        else if (cacheBound && cacheService != null) {
            // When the binding is still live, the cache files are selected again, matching what
            // cacheConnection does on first connect.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast32773_cache.dat");
        }
        
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers these broadcasts only inside this app's process, on
            // the main thread.
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        
        // On a first start this usually returns early, because binding has not completed yet;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override  
    public void onStop() {
        // saveCacheIfChanged must run before the unbind below sets cacheService to null, since it
        // needs that reference.
        super.onStop();

        // Persist the current cache on each stop
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        
        // Unbind from AudioService
        if (audioServiceBound) {
            // Clearing both flags lets the next onStart bind again.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        // Unbind from AudioCacheService
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        
        // Receivers are unregistered in the same stop that unbinds, so no broadcast reaches this
        // screen while the service fields are null.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        
        // Dropping these view references forces a fresh findViewById after the next start.
        statusTextView = null;
        seekBar = null;
    }
    
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar colour of -1 means none was derived, so the backgrounds keep their layout
        // colours; the text colour below is applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        
            // Apply toolbar color to music controls
            LinearLayout playerControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControlsView != null)
                playerControlsView.setBackgroundColor(this.toolbarColor);
            // Apply toolbar color to episode header
            LinearLayout episodeHeaderView = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderView != null)
                episodeHeaderView.setBackgroundColor(this.toolbarColor);
        }
        // Apply toolbar text color to music controls
        applyTextColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    
    private void applyTextColor(int textColor) {
        // A text colour of -1 asks for a colour derived from the toolbar theme. If that theme
        // attribute resolves to 0, accentColor keeps its previous value.
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int toolbarTextAppearance = ThemeUtils.getThemeTextColor(this, theme);
                textColor = ThemeUtils.toIconColor(toolbarTextAppearance);
                accentColor = textColor;
            }
        } else
            accentColor = textColor;
        
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.accentColor);
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(this.accentColor);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.accentColor);
        
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) 
            trackText.setTextColor(this.accentColor);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) 
            dateText.setTextColor(this.accentColor);
    }
    
    //***********************************************************//
    // Listener Classes                                          //
    //***********************************************************//
    
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Pause acts only when the service is on the shown track.
            pausePlayback();
        }
    }
    
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Plays with the preferred player type read in onStart.
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }
 
    //***********************************************************//
    // Utility Methods                                           //
    //***********************************************************//
    
    private boolean canDownload(String fromUri) {
        // With no cache service, nothing counts as downloadable.
        if (cacheService == null)
            return false;
        CacheState status = cacheService.getItemStatus(fromUri);
        // Any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download; for
        // example, NONE, CANCELLED or PAUSED return true.
        return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
    }
     
    private static void addMenuItem(ContextMenu menu, int menuItemId, int text) {
        // Adding only when the id is absent prevents duplicate entries. Every entry goes in group
        // 0 with order 0.
        if (menu.findItem(menuItemId) == null)
            menu.add(0, menuItemId, 0, text);
    }
    
    // Will just load playlist and update UI. Playback is maintained by AudioService
    private void showTrack(int trackIndex) {   
        // An out-of-range index gives a null item, so the method returns before trackIndex changes
        // and the screen keeps its previous episode.
        if (playlist == null)
            return;  
        
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
            
        this.trackIndex = trackIndex;
        
        // Get values to display
        String title = item.title;
        String description = item.description;
        String artist = "";
        
        // Publication date
        String itemDate = "";
        // A parseable date is shown relative to now, with minute resolution and abbreviated units.
        // An unparseable one is shown as stored.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null)
                itemDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else 
                itemDate = item.date;
        }
        
        // Update text fields

        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null) 
            titleText.setText(title);
        
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The display is one-based: index 0 in a 12-item playlist gives the arguments 1 and
            // 12.
            String strTrackIndex = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(strTrackIndex);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        }
        
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (itemDate != null && itemDate.length() > 0) {
            if (dateText != null) {
                dateText.setText(itemDate);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) 
                dateText.setVisibility(View.GONE);
        }
        
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) 
            descriptionText.setText(description != null ? description : getString(R.string.no_description));
        
        TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeadingText != null)
                artistHeadingText.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingText != null)
                artistHeadingText.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null) 
                artistText.setVisibility(View.GONE);
        }
        
        // Update UI based on track cache state
        updateCacheState(item.uri);
        
        // Hide progress bar if not downloading
        if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
            // A download still running for this item keeps its bar; FileDownloaderReceiver hides
            // it when the download ends.
            hideDownloadProgress();
        }
        
        // Restore file progress to UI
        restoreSeekProgress(item.uri);
        
        // Update total time text and seekbar
        if (item.duration > 0) {
            // The seek bar max is the duration scaled by 1000, so a duration of 300 gives a max of
            // 300000. Without a positive duration, the bar max and total text keep their previous
            // values.
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        
        // The menus and the service state are refreshed last, so they see the new trackIndex.
        updateGoToTrackItem();
        updateMenuItems();
        
        // Sync with service
        syncWithService();
        
        getActivityTitleForAnalytics();
        
        String displayString = "Podcast (" + AppInfo.getActivityName(this, contentId) + ")";
    }   
    
    // Returns current track URI
    private String getCurrentUri() {
        // Returns an empty string, never null, when there is no playlist or item, so callers can
        // use equals and length checks directly.
        if (playlist == null)
            return "";
        
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) 
            return item.uri;
        else
            return "";
    }
    
    private boolean isPlaylistCurrent() {
        // True when the service holds this playlist, whichever track it is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean isCurrentTrackSelected() {
        // Compares against the local playlist's current index, which follows the service only
        // after onServiceConnected adopts the service's instance.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
    private boolean isPlayingCurrentTrack() {
        // Checks only playlist and track identity, not playback state. A paused or stopped service
        // on this track also counts, so callers add isPlaying() or isPaused() where they need it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex; 
    }
    
    private void updateCacheState(String uri) {
        if (cacheService != null) {
            // Shows the label for whatever status the cache holds; while unbound, the label is
            // left as it is.
            CacheState cacheState = cacheService.getItemStatus(uri);
            updateStatusText(cacheState);
        }
    }
    
    private void hideDownloadProgress() {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
    }
    
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }
    
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null)
            return false;
        CacheState state = cacheService.getItemStatus(uri);
        // QUEUED counts here, so the context menu and onPrepareOptionsMenu offer cancel for queued
        // downloads; isDownloading below counts only DOWNLOADING.
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }
    
    private boolean isDownloading(String uri) {
        if (cacheService == null)
            return false;
        CacheState state = cacheService.getItemStatus(uri);
        return state == CacheState.DOWNLOADING;
    }
    
    private CacheState getCacheState(String uri) {
        // NONE is returned while unbound, so callers treat that case like an item with no record.
        return cacheService != null ? cacheService.getItemStatus(uri) : CacheState.NONE;
    }
    
    // Returns the cached state, or the given state if nothing is cached
    private CacheState resolveCacheState(String uri, CacheState current) {
        CacheState state;
        
        state = cacheService != null ? cacheService.getItemStatus(uri) : CacheState.NONE;
        
        // Example with PLAYING as the fallback: a DOWNLOADED record gives DOWNLOADED, while NONE
        // or an unbound service gives PLAYING.
        return state == CacheState.NONE ? current : state;
    }
    
    private void setTotalTimeText(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }
    
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }
    
    private void stopBlinking() {
        // Needs timeCurrentView so the text can be left visible after the blink stops.
        if (blinkHandler == null || timeCurrentView == null)
            return;
        
        blinkHandler.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }
    
    /**
     * The runnable flips the current time between visible and invisible on each call; how often it
     * runs is set by BlinkController.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Blink current time text
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            // Show menu item only if current playlist is active and we are not watching current track 
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistCurrent() && !isCurrentTrackSelected();
            // The menu is invalidated only when the visibility really changes, which avoids
            // rebuilds from the frequent receiver calls.
            if (!(goToTrackItem.isVisible() == newVisible)) {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    private void updateMenuItems() {
        boolean refreshMenu = false;
        
        if (cacheService != null && playlist != null) {
            String uriStr = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel need a remote item that is not yet cached; here cancel
            // additionally requires DOWNLOADING.
            boolean downloadable = currentItem != null && currentItem.isRemote() && !cacheService.isCached(uriStr);
            if (downloadItem != null) {
                boolean newVisible = downloadable && canDownload(uriStr);
                if (!(downloadItem.isVisible() == newVisible)) {
                    downloadItem.setVisible(newVisible);
                    refreshMenu = true;
                }  
            }
            if (cancelDownloadItem != null) {
                boolean newVisible = downloadable && isDownloading(uriStr);
                if (!(cancelDownloadItem.isVisible() == newVisible)) {
                    cancelDownloadItem.setVisible(newVisible);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean newVisible = cacheService.isCached(getCurrentUri());
                if (!(deleteItem.isVisible() == newVisible)) {
                    deleteItem.setVisible(newVisible);
                    refreshMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        }
        // A single invalidation covers all three visibility changes.
        if (refreshMenu)
            supportInvalidateOptionsMenu();
    }
    
    private void restoreSeekProgress(String uri) {
        if (cacheService == null)
            return;
        
        int seekPosition = cacheService.getItemIndex(uri);
        
        // A stored position of 0 or less leaves the bar as it is rather than zeroing it.
        if (seekPosition > 0 && (getSeekBar() != null)) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
        } 
    }   
    
    // Updates the player controls from the current service state
    private void syncWithService() {
        // Applies the service's present state at once, so showTrack need not wait for the next
        // STATE_CHANGED.
        if (audioService == null)
            return;
        
        // Button visibility follows isPlaying() alone, before the state switch below.
        setPlayPauseVisibility(audioService.isPlaying());
        
        AudioService.PlaybackState state = audioService.getState();
        String currentFile;
        CacheState cacheState;
        
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            currentFile = getCurrentUri();
            cacheState = resolveCacheState(currentFile, CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            cacheState = CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            currentFile = getCurrentUri();
            cacheState = resolveCacheState(currentFile, CacheState.STOPPED);
        } else {
            if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Only display buffering message if file is not cached
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri)))
                        setStatusText(getString(R.string.buffering));
                }
            }
            // Preparing and any other state return here and skip updateStatusText, because
            // cacheState has no value on this path.
            return;
        }
        updateStatusText(cacheState);
    }
    
    private void updateSeekBar() {
        
        // Get SeekBar object from its id
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        // Looks the seek bar up again on every call. It then shows either the live position of the
        // service's track or the stored position of the shown item, and reinstalls the drag
        // listener.
        if (seekBar == null || audioService == null)
            return;
        
        boolean currentPlaylist = false;
        if (playlist != null)
            currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        
        // See if we are watching current track
        boolean currentTrack = currentPlaylist && audioService.currentTrackIndex == trackIndex; 
        
        // The live path needs both a prepared player and the shown track; in any other case the
        // service's position belongs to something else.
        if (audioService.isPrepared() && currentTrack) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getCurrentPosition();
            String currentTime;
            if (position > 0) {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.formatTime(position);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);
            int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            // Starts the one-second progressUpdater only while playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else {
            AudioItem item = null;
            if (playlist != null)
                item = playlist.getItem(trackIndex);
            if (cacheService != null && item != null) {
                // When the service is not on this track, the bar shows the resume index the cache
                // stored for this URI, or 0:00.
                int position = cacheService.getItemIndex(item.uri);
                String currentTime;
                if (position > 0) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
            } else {
                // With no cache service or no item, the bar resets but the time text is left
                // unchanged.
                seekBar.setProgress(0);
            }
        }
        
        // The listener is replaced on every call, and it acts only on drags by the user.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
         
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
             
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Change audio service playback position
                if (fromUser) {
                    // The fromUser check filters out the programmatic setProgress calls from
                    // progressUpdater and the receivers, which would otherwise send seeks back to
                    // the player.
                    if (audioService != null) {
                        
                        boolean currentPlaylist = false;
                        if (playlist != null)
                            currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        
                        boolean currentTrack = currentPlaylist && audioService.currentTrackIndex == trackIndex; 
                        
                        if (currentTrack) {
                            // Seeks only when the service is on this track. On any other track,
                            // dragging just moves the bar and saves the position, which playTrack
                            // later sends as SEEK_TO.
                            audioService.seekTo(progress);
                        }
                        
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        
                        // Update file progress if caching is on
                        if (cacheService != null) {
                            String uri = getCurrentUri();
                            // The dragged position becomes the URI's resume index even when the
                            // service is on another track.
                            cacheService.setItemIndex(uri, progress);
                        }
                    }
                }
            }
        });
        
        // Show/hide play and pause buttons
        setPlayPauseVisibility(audioService.isPlaying() && currentTrack);
    }
    
    private void setPlayPauseVisibility(boolean playing) {
        // Finds the views if needed, then shows exactly one of the play and pause buttons and
        // routes taps on buttonsView to the matching listener.
        if (playButton == null) 
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause); 
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        
        // While playing, a tap on the container pauses; otherwise it plays.
        if (buttonsView != null) {
            // Assign the click listener according to the current state of the music
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void resetProgress() {
        // Reset seek bar
        if (seekBar == null) 
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Only the bar and the time text reset; positions stored in the cache stay as they are.
        if (seekBar != null)
            seekBar.setProgress(0);
        // Reset time
        setCurrentTimeText("0:00");
    }
    
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }
    
    private int getSeekPosition() {
        // playTrack sends this value as SEEK_TO, so playback starts where the bar shows; for
        // example, a bar at 42000 starts there. With no bar the value is 0.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) 
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }
    
    private void setStatusText(String text) {
        if (statusTextView == null) 
            statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setText(text);
    }
    
    private void updateStatusText(CacheState state) {
        if (statusTextView == null) 
            statusTextView = (TextView)findViewById(R.id.status_text);
        
        if (statusTextView != null) {
            // STOPPED and READY clear the label; every other status shows its own label text.
            if (state == CacheState.STOPPED || state == CacheState.READY)
                statusTextView.setText("");
            else
                statusTextView.setText(state.getLabel(this));
        }
    }
    
    private void playTrack(PlayerType playerType) {
        
        // Nothing happens without a playlist, or when the playlist reports the index as invalid.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        
        if (audioService != null) {
            // The service gets this playlist first, so the PLAY intent's TRACK_INDEX refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        
        String mediaUri; 
        
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        
        // Local files and assets play directly, with no cache check and no need for a bound cache
        // service.
        if (item.isLocalFile() || item.isAsset()) {
            mediaUri = item.uri;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            // The bar position is sent as SEEK_TO and also stored as the URI's resume index.
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", position);
            // Store current index to cache file
            if (cacheService != null)
                cacheService.setItemIndex(mediaUri, position);

            updateStatusText(CacheState.PLAYING);

            startAudioService(intent);
    
        } else if (!item.isLiveStream() && item.isRemote()) {
            // Remote items that are not live streams need the cache service to choose between
            // cached play, streaming and download. Live streams fall through this method without
            // any request.
            if (cacheService != null) {
                if (cacheService.isCached(item.uri)) {
                    mediaUri = item.uri;
                    Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", position);
                    // Store current index to cache file
                    cacheService.setItemIndex(mediaUri, position);
                    
                    // The label reads STREAMING only when the service is already on this URI and
                    // streaming it; otherwise it reads PLAYING.
                    updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                    
                    startAudioService(intent);
                    
                } else {

                    // An uncached item with the preferred mode STREAM is streamed immediately.
                    if (playerType == PlayerType.STREAM) {
                        mediaUri = item.uri;
                        Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", position);
                        // Store current index to cache file
                        cacheService.setItemIndex(mediaUri, position);
                        
                        // The label reads PLAYING only when the service is already on this URI and
                        // playing a local file; otherwise it reads STREAMING.
                        updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
                        
                        startAudioService(intent);
                        
                    } else {
    
                        // Other modes download first, and only when canDownload allows it, so an
                        // item already queued or downloading gets no second request.
                        if (canDownload(item.uri)) {
                            // Start download immediately
                            mediaUri = item.uri;
                            if (mediaUri != null && mediaUri.length() > 0) {
                                if (NetworkPolicy.isExternalStorageAvailable()) {
                                    int seekPosition = getSeekPosition();
                                    // The position is stored before the download request. A
                                    // download that fails to start, or missing external storage,
                                    // is reported by a toast.
                                    cacheService.setItemIndex(item.uri, seekPosition);
                                    // Download
                                    if (!cacheService.downloadFile(mediaUri, true))
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                } else
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else {
                // Without the cache service, remote items cannot be played from here, and the user
                // is told so.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }   
    
    private void pausePlayback() {
        if (isPlayingCurrentTrack()) {
            // The PAUSED status is written to the cache before the PAUSE intent is sent, so status
            // queries see it at once.
            if (cacheService != null)
                cacheService.setItemStatus(getCurrentUri(), CacheState.PAUSED);
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }   
    
    private void startAudioService(Intent intent) {
        // When the service intent is delivered the service may be already started
        startService(intent);
        
        // If not yet bound, the service is bound now. When already bound, updateSeekBar brings the
        // controls in line with the service at once.
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Sync service with the UI
            updateSeekBar();
        }
    }
    
    //***********************************************************//
    // Helper Classes                                            // 
    //***********************************************************//
    private final static class ContextMenuItems {
        /**
         * The private constructor leaves the class as a holder of constants.
         */
        private ContextMenuItems() {}
        /**
         * Ids passed to addMenuItem and matched in onContextItemSelected; they only need to be
         * distinct within this menu.
         */
        public final static int DOWNLOAD = 12;
        public final static int DOWNLOAD_AND_PLAY = 11;
        public final static int CANCEL_DOWNLOAD = 13;
        public final static int STREAM = 14;
        public final static int SELECT_PLAYER_TYPE = 15;
        public final static int PAUSE = 16;
        public final static int STOP = 17;
        public final static int REWIND = 18;
        public final static int DELETE = 19;
    }
}
