/*
 * Shows one episode of a podcast playlist and controls its playback, download and cached position
 * through two bound services. The screen keeps the shown track as a playlist plus trackIndex. It
 * mirrors the playback service through the audioService fields, its connection and a local
 * broadcast receiver. It mirrors the cache service, which stores per-file status and last
 * position, through a second connection and two more receivers. onStart loads the playlist, binds
 * both services and registers the receivers, and onStop saves the cache, unbinds and unregisters.
 * Because either service can be null at any moment, every helper checks audioService,
 * audioCacheService and playlist before use.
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
import android.media.AudioManager;
import android.os.Bundle;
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

/**
 * The protected overrides further down are AndromoActivity hooks; they return fixed flags,
 * resource strings or layouts, while the real behaviour lives in the lifecycle, receiver and menu
 * methods.
 */
public class Podcast32762_Episode extends AndromoActivity {

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // request state
    private boolean bindingRequested;
    /**
     * Both flags are set just before bindService and cleared in onStop, so a second onStart while
     * a connection is still pending does not issue a duplicate bind for the same
     * ServiceConnection.
     */
    private boolean cacheBindingRequested;
    private boolean showShareAction = false;
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getActivityId; showTrack then passes it
     * to AppInfo.getActivityName.
     */
    int themeId = -1;

    // data
    private Playlist playlist;
    /**
     * -1 means no track is shown. showTrack sets it only when the playlist has an item at the
     * given index, and onCreate sets it from the saved "Track" value; the receivers, menus and
     * seek bar logic all compare the service's index with it.
     */
    private int trackIndex = -1;

    // audio service
    private boolean audioBound;
    /**
     * Null whenever the service is not connected; onServiceDisconnected and onStop both clear it,
     * so each use below is guarded by a null check or by a helper that performs one.
     */
    private AudioService audioService;
    /**
     * Runs on connection to the playback service and reconciles the local playlist with the
     * service's playlist before the UI is refreshed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only holds a reference to the service; if get() yields null the callback
            // returns early and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;
            audioBound = true;
            // The seek bar is refreshed before the playlist reconciliation below, so it compares
            // the service with the playlist this screen held at bind time.
            refreshSeekBar();

            // get local playlist if available, take precedence over service's playlist
            if (playlist != null) {
                // check current state of the media player
                Playlist svcPlaylist = audioService.getPlaylist();
                // Three cases decide which playlist wins. If the service is empty, the local one
                // is pushed. If both are the same playlist, the service's instance is adopted. If
                // they differ, the local one replaces it only when the service is not Preparing,
                // Playing or Paused.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // the service has no playlist, so use the local one
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks the service's playlist as driven by this kind of screen;
                    // the STATE_CHANGED receiver and the branch below with no local playlist both
                    // check for this value.
                    audioService.playerType = 2;
                } else {
                    // Adopting the service's instance means getCurrentIndex on the local playlist
                    // then follows the track the service moves to.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // maybe the service has a newer version of the playlist than the local one, so switch
                        playlist = svcPlaylist;
                    } else {
                        // this is a different playlist
                        if (svcPlaylist.state == AudioService.PlaybackState.Preparing || svcPlaylist.state == AudioService.PlaybackState.Playing ||
                            svcPlaylist.state == AudioService.PlaybackState.Paused) {
                                // keep the service's playlist, since it is active
                        } else {
                            // use local playlist, service's one is not being actively used
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Asks for onPrepareOptionsMenu to run again, now that audioService is set and the
                // go-to-current item can be evaluated.
                supportInvalidateOptionsMenu();

                // update the UI if the service has paused this item
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    // The blinker is stopped only when the service's current item is the same item
                    // as the playlist's current one, matching what the Paused branch of the
                    // receiver does.
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // check if an item belonging to this activity is active
                Playlist svcPlaylist = audioService.getPlaylist();
                // With no local playlist (for example when the screen is recreated from the
                // service alone), the service's playlist is adopted. That happens only if it has
                // player type 2 and its activityClassName or classNameFragment matches this class's name.
                if (svcPlaylist != null && svcPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // getClass().getName() yields the runtime class's fully qualified name; it is
                    // compared for equality with activityClassName, or the service's
                    // classNameFragment is searched for inside it.
                    String myPackageName = getClass().getName();
                    if (myPackageName.equals(svcPlaylist.activityClassName) || myPackageName.contains(svcPlaylist.classNameFragment)) {
                        // Adopting the service's playlist and showing its current index fills
                        // every view, sets trackIndex, and calls syncWithAudioService to pull the
                        // live state.
                        playlist = svcPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The system calls this when the service goes away unexpectedly; clearing the fields
            // makes every null check treat playback as unavailable.
            audioBound = false;
            audioService = null;
        }
    };

    private boolean cacheBound;
    /**
     * Null until the cache service connects and after onStop; every status, position and download
     * query falls back to a default when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * On connection, loads the cache files, then shows the cached status and position for the
     * shown track and recomputes the download menu items.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The same serviceReference pattern as the playback connection is used, but here
            // cacheBound is set even when get() returns null, so onStop still unbinds.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // load the appropriate cache files
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast32762_cache.dat");

                if (playlist != null) {
                    // playlist.getItem(trackIndex) is null when trackIndex is -1 or out of range,
                    // and then only the menu items are updated.
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {

                        // Writes the cache's status label for this file into the status text view.
                        updateCacheStatus(currentItem.uri);

                        boolean isCurrentTrack = false;
                        if (audioService != null) {
                            Playlist svcPlaylist = audioService.getPlaylist();
                            // The service counts as being on this track only when the playlist
                            // matches and its currentTrackIndex equals the shown one.
                            if (playlist.isSamePlaylist(svcPlaylist) && audioService.currentTrackIndex == trackIndex)
                                isCurrentTrack = true;
                        }
                        // pre-populate the seek position from the cache,
                        // but only if audio service is not playing this item
                        if (!isCurrentTrack) {
                            // The cached position is written only when the service is not on this
                            // track; otherwise it would overwrite the live position that
                            // refreshSeekBar showed from the service.
                            restoreSeekPosition(currentItem.uri);
                        }
                    }
                    // This is the first point where both the cache service and the playlist can be
                    // present, so download, cancel and delete visibility is computed here.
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
     * Created and registered in onStart, unregistered and set back to null in onStop, so null
     * means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Handles the playback service's broadcasts. It updates the seek bar, play and pause buttons,
     * blinking elapsed time and status text only when the broadcast concerns the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATE_CHANGED carries the state name, the player type and the current item. Any
            // mismatch with this screen resets the controls to idle instead of applying the state.
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATE");
                int playerType = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.CURRENT_ITEM");
                // The state applies only if it comes from player type 2, a playlist is loaded, the
                // local current index is the shown track, and the broadcast item is the same item.
                // For example, a broadcast with player type 1, or one naming a different item,
                // resets the bar to 0:00, shows the play button and starts blinking.
                if (playerType != 2 || playlist == null || item == null ||
                        playlist.getCurrentIndex() != trackIndex || !item.isSameItem(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    // startBlinking does nothing until setElapsedTime has looked up
                    // timeCurrentView at least once.
                    startBlinking();
                    return;
                }
                // The sender must put a valid AudioService.PlaybackState name in the STATE extra. valueOf
                // throws on null or unknown names.
                AudioService.PlaybackState sb = AudioService.PlaybackState.valueOf(state);
                // The pause button is shown only in Playing; Preparing, Paused and Stopped all
                // show the play button.
                updatePlayPauseButtons(sb == AudioService.PlaybackState.Playing);
                if (sb == AudioService.PlaybackState.Playing) {
                    refreshSeekBar();
                    startBlinking();
                    // resolveCacheStatus prefers a stored cache status over PLAYING. A file the
                    // cache reports as DOWNLOADED therefore shows that label while it plays, and
                    // only a file with status NONE shows PLAYING.
                    String currentFilename = getCurrentUri();
                    CacheState state1 = resolveCacheStatus(currentFilename, CacheState.PLAYING);
                    updateStatusText(state1);
                    // A state change can move the service to another track of this playlist, so
                    // the go-to-current menu item is re-evaluated.
                    updateGoToCurrentItem();
                } else if (sb == AudioService.PlaybackState.Paused) {
                    stopBlinking();
                    updateStatusText(CacheState.PAUSED);
                } else if (sb == AudioService.PlaybackState.Preparing) {
                    // While preparing, the buffering text is shown only for a remote item that is
                    // not in the cache, or when the cache service is unbound and that cannot be
                    // checked.
                    startBlinking();
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                } else if (sb == AudioService.PlaybackState.Stopped) {
                    // The bar goes back to 0:00 on stop, and the status falls back to STOPPED,
                    // which updateStatusText renders as an empty string.
                    resetSeekBar();
                    startBlinking();
                    String currentFilename = getCurrentUri();
                    CacheState state1 = resolveCacheStatus(currentFilename, CacheState.STOPPED);
                    updateStatusText(state1);
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED is filtered by file uri rather than track index; isCurrentFile
                // rejects null, empty and non-matching names.
                String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
                if (!isCurrentFile(filename))
                    return;
                int seekPosition = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_POSITION", 0);
                SeekBar sb = getSeekBar();
                if (sb != null) {
                    // Besides moving the bar, the position is written into the cache, so showing
                    // this track again later restores it through restoreSeekPosition.
                    sb.setProgress(seekPosition);
                    setElapsedTime(TimeFormatter.formatTime(seekPosition));
                }
                if (audioCacheService != null){
                    audioCacheService.setItemIndex(filename, seekPosition);
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra yields -1. The shown track follows the service only when it
                // holds this playlist and the index actually changed.
                int newTrackIndex = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the playback service is connected.
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Visibility toggle state of the elapsed-time view; the blinker runnable flips it on each run.
     */
    private boolean blinkOn;
    /**
     * Each run sets the elapsed-time view visible or invisible from blinkOn and then inverts
     * blinkOn; when it runs is left to BlinkController, which startBlinking and stopBlinking start
     * and stop.
     */
    private BlinkController blinker = new BlinkController(new Runnable(){
        @Override
        public void run() {
            // timeCurrentView is null until setElapsedTime first looks it up, and until then the
            // runnable changes nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Returns the cache's status for the file unless it is NONE or the cache is unbound, and then
     * returns the caller's default. For example, with the cache unbound and default PLAYING, the
     * result is PLAYING; with the cache reporting DOWNLOADED, it is DOWNLOADED.
     */
    private CacheState resolveCacheStatus(String filename, CacheState defaultState) {
        CacheState originalState;
        if (audioCacheService != null) {
            originalState = audioCacheService.getItemStatus(filename);
        } else {
            originalState = CacheState.NONE;
        }
        if (originalState != CacheState.NONE) {
            return originalState;
        } else {
            return defaultState;
        }
    }

    /**
     * Same lookup without the fallback; yields NONE when the cache service is unbound, which
     * showTrack treats as not downloading.
     */
    private CacheState getCacheState(String filename) {
        CacheState originalState;
        if (audioCacheService != null) {
            originalState = audioCacheService.getItemStatus(filename);
        } else {
            originalState = CacheState.NONE;
        }
        return originalState;
    }

    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister all three
     * receivers; onCreate must run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Compares against the local playlist's current index, not the service's currentTrackIndex. This can
     * differ from isPlayingCurrentTrack while the two are out of sync.
     */
    private boolean isCurrentTrack() {
        if (playlist == null)
            return false;
        // With no track shown, trackIndex is -1, so this returns true whenever the playlist's
        // current index is also -1.
        int currentIndex = playlist.getCurrentIndex();
        return currentIndex == this.trackIndex;
    }

    /**
     * True only when the service holds the same playlist and its currentTrackIndex is the shown one. This
     * is what gates pause, stop and the play/pause context items.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService != null && playlist != null) {
            Playlist appService = audioService.getPlaylist();
            if (playlist.isSamePlaylist(appService)) {
                int currentIndex = audioService.currentTrackIndex;
                return currentIndex == this.trackIndex;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True when the service holds the same playlist, whatever track it is on. Stop acts on the
     * whole playlist under this check.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null) {
            Playlist ctrlPlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(ctrlPlaylist);
        } else {
            return false;
        }
    }

    /**
     * An empty or null name never matches, so the "" that getCurrentUri returns when nothing is
     * shown cannot be mistaken for a match.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
    }

    /**
     * Same lifetime as audioServiceReceiver: registered in onStart, unregistered and nulled in
     * onStop.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Handles download progress, cancel and error broadcasts. Each is ignored unless its FROM_URI
     * equals the shown item's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) {
                    return;
                }
                long downloadProgressBytes = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0);
                long downloadTotalBytes = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0);
                // A total of 0 means the size is unknown, so only the byte count is shown and the
                // progress bar is left as it is.
                if (downloadTotalBytes > 0) {
                    setStatusText(TimeFormatter.formatByteProgress(context, downloadProgressBytes, downloadTotalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Progress and max go through the same toProgressUnits call, so both are on the
                    // same scale for the int-based ProgressBar.
                    int progress = TimeFormatter.toProgressUnits(downloadProgressBytes);
                    int max = TimeFormatter.toProgressUnits(downloadTotalBytes);
                    // Lazily looked up; hideDownloadProgress uses the same cached field.
                    if (downloadProgressBar == null)
                        downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setMax(max);
                        downloadProgressBar.setProgress(progress);
                        downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                    }
                } else {
                    setStatusText(TimeFormatter.formatBytes(context, downloadProgressBytes,
                            context.getString(R.string.downloading_x_bytesize)));
                }
                // Download state changes which of download, cancel and delete should be visible.
                updateMenuItems();
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) {
                    return;
                }
                // A cancelled download clears the progress bar and shows the CANCELLED label.
                updateStatusText(CacheState.CANCELLED);
                hideDownloadProgress();
                updateMenuItems();
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUri())) {
                    return;
                }
                // A non-empty message from the broadcast is shown through the error_message
                // format; otherwise the generic ERROR label is used.
                String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    updateStatusText(CacheState.ERROR);
                }
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }

    /**
     * Same lifetime as the other receivers; null while not registered.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Handles cache service broadcasts about loading, downloading, completion, deletion,
     * cancellation, errors and status changes. Each updates the status text and menu only for the
     * shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME");
                // Only the two cache files loaded by the connection callback and onStart trigger a
                // menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast32762_cache.dat"))) {
                    // detect when an offline cache file has been loaded
                    updateMenuItems();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download starting for the shown file changes the menu, for example hiding the
                // download item.
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    // The DOWNLOADED label is set right away, before the cache entry itself is
                    // updated below.
                    updateStatusText(CacheState.DOWNLOADED);
                    // Marks the file DOWNLOADED in the cache. The service's position is stored
                    // with it, unless it is -1 or the service is not on this track, in which case
                    // only the status is written.
                    if (audioCacheService != null && playlist != null) {
                        // get current playing position, if available, and save cache
                        int playPosition = -1;
                        // Only when the service holds this playlist on this track is its live
                        // position read, so the cache does not take another track's position.
                        if (isPlayingCurrentTrack()) {
                            playPosition = audioService.getCurrentPosition();
                        }
                        if (playPosition != -1) {
                            audioCacheService.setItemIndexAndStatus(fromUri, playPosition, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setItemStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED".equals(action)) {
                // DELETED shows a temporary label, then recomputes the real status after a delay.
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // update status only for current file
                    setStatusText(context.getString(R.string.status_deleted));
                    // Four and a half seconds later the status is rebuilt from live state. Playing
                    // or paused in the service wins, and otherwise the cache's status for the file
                    // is used. Both services are re-read when the runnable runs, so any unbound by
                    // then are skipped.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // try to update real file status, if available
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        updateStatusText(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getItemStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getItemStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast uses the activity as context so it appears from this screen.
                    Toast.makeText(Podcast32762_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE".equals((action))) {
                // STATUS_CHANGE uses the FILE extra instead of FROM_URI for the file name.
                String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS");
                    if (status == null)
                        return;
                    // valueOf throws on a name that is not a CacheState constant; a null STATUS
                    // extra returns earlier instead.
                    CacheState cacheState = CacheState.valueOf(status);
                    updateStatusText(cacheState);
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Polls the playback position once a second while the service plays the shown track, and
     * writes it to the seek bar and elapsed time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop nulls seekBar and audioService, so a pending run after that returns here and
            // the polling chain ends.
            if (seekBar == null || audioService == null) {
                return;
            }
            if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isActivePlaylist = false, isCurrentIndex = false;
                if (playlist != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    isActivePlaylist = playlist.isSamePlaylist(activePlaylist);
                }
                int activeTrackIndex = audioService.currentTrackIndex;
                // The index is compared even when no playlist is loaded; isActivePlaylist is then
                // false and nothing is written.
                isCurrentIndex = activeTrackIndex == Podcast32762_Episode.this.trackIndex;
                if (isActivePlaylist && isCurrentIndex) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of 0 or below is shown as 0:00 rather than formatted.
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setElapsedTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }
                }
                // It reposts itself only while playing, so pausing ends the chain; refreshSeekBar
                // starts it again when playback is active.
                if (audioService.isPlaying()) {
                    // update progress bar every second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Created during construction on the thread that builds the activity; only the delayed status
     * refresh after a delete uses it.
     */
    private android.os.Handler handler = new android.os.Handler();

    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences, so a preference change
     * takes effect the next time the screen starts; the play button and the Play context item use
     * it.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Static and shared by all instances; while false, onPrepareOptionsMenu hides download, cancel
     * and delete, and the context menu offers no download items.
     */
    private static boolean offlineEnabled;

    /**
     * Menu item references come from onCreateOptionsMenu and stay null until the options menu is
     * created; updateMenuItems and updateGoToCurrentItem skip null ones.
     */
    private MenuItem gotoCurrentMenuItem;
    private MenuItem downloadMenuItem, cancelDownloadMenuItem, deleteMenuItem;
    /**
     * View references are looked up lazily and cached. onStop clears statusTextView and seekBar,
     * so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView, statusTextView;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgressBar;

    /**
     * Initial tint for the play and pause icons and the time, status, track and date texts until
     * applyColorScheme sets it from a swatch or the theme.
     */
    private int iconColor = -536870913;
    private int toolbarColor;


    /**
     * Looks the view up only when the field is null; callers then read the seekBar field directly
     * after a non-null return.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /* Toolbar colors: apply the toolbar swatch color to the controls */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 means none was found, so the two containers keep their background; the
        // text and icon colours are still applied below.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
            controlsContainer = (LinearLayout) findViewById(R.id.episode_header);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(titleTextColor);
    }


    private void applyColorScheme(int titleTextColor) {
        // apply specified or discovered colors
        // obtain toolbar primary text color
        if (titleTextColor == -1) {
            // With no explicit title colour, the colour comes from the toolbar theme attribute. If
            // that theme is missing, iconColor keeps its current value.
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Integer titleTextColorValue = ThemeUtils.getThemeTextColor(this, toolbarThemeId);
                iconColor = ThemeUtils.toIconColor(titleTextColorValue);
            }
        } else {
            iconColor = titleTextColor;
        }
        // The colour tints the play and pause icons with SRC_IN and colours the five text views;
        // views absent from the layout are skipped.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32762_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Uses the shared static checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }


    // lifecycle methods
    @Override
    public void onBackPressed() {
        // finish is called before the superclass handles back, so the screen closes even if the
        // superclass would act otherwise.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // trackIndex is stored under "Track", which onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);
        // save the current track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32762_activity_title);

        // embed controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View mediaControlsView = stub.inflate();
            if (mediaControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause and the buttons area are registered for context menus, so a long press opens
        // onCreateContextMenu with the play, download and delete options.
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

        // retrieve page id
        if (themeId == -1) {
            themeId = AppInfo.getActivityId(this, "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762");
        }

        // check for app state restore
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // if state restore was not successful, try to check intent
        if (playlist != null && this.trackIndex == -1) {
            Intent i = getIntent();
            if (i != null) {
                int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32762_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // load the content ad
        LinearLayout topAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad load is repeated in onDelayedAdLoad.
        AdManager.loadContentAd(this, topAdLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Colours are first taken from the theme; onToolbarSwatchReady may apply them again later
        // with a swatch colour.
        applyColorScheme(-1);

    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast32762_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // top ad
        LinearLayout topAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, topAdLayout);
    }

    @Override
    public void onStart() {
        super.onStart();

        // detect the playlist that was passed to this activity, if available
        if (playlist == null) {
            // Keeps an existing playlist, such as one adopted from the service, and asks the
            // manager only when none is held.
            playlist = Podcast32762_PlaylistManager.getCurrentPlaylist();
        }
        // populate fields with track info
        if (playlist != null) {
            // A known trackIndex, restored or from earlier, wins over the intent's TRACK_INDEX;
            // the intent is read only when no track has been shown yet.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent i = getIntent();
                if (i != null) {
                    int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service
        if (!audioBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // initialize or reuse audio cache
        if (!cacheBound && !cacheBindingRequested) {
            cacheBindingRequested = true;
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound. A started service keeps running after
            // onStop unbinds, so the download queue survives leaving this screen.
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // cache service is already bound, reload the cache files
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast32762_cache.dat");
        }

        // Each receiver is registered once per start; onStop unregisters it and sets the field to
        // null, so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.STATE_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.POSITION_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.TRACK_CHANGED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.broadcast.ERROR");
            // Intents that carry the default category also match; intents without any category
            // match the filter regardless.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.DELETED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // The bind above completes asynchronously, so audioService is usually still null here and
        // this only re-finds the seek bar; the connection callback refreshes it again.
        refreshSeekBar();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cache changes made in this session, such as positions and statuses, are saved before the
        // cache service is unbound and the reference cleared.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Clearing the request flags together with the bound flags lets the next onStart bind
        // again.
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            bindingRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindingRequested = false;
            audioCacheService = null;
        }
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
        // Dropping these views ends the progressUpdater chain and forces fresh lookups after a
        // restart.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    // custom methods

    private void updateGoToCurrentItem() {
        // The item is toggled only when its visibility must change, and only then is the menu
        // invalidated.
        if (gotoCurrentMenuItem == null)
            return;
        boolean isVisible = gotoCurrentMenuItem.isVisible();
        // It should show when the service holds this playlist but the playlist's current index
        // differs from the shown track. For example, the service plays track 4 while track 2 is
        // shown.
        boolean shouldBeVisible = audioService != null && playlist != null && trackIndex != -1 && isPlaylistActive() &&
                !isCurrentTrack();
        if (isVisible != shouldBeVisible) {
            gotoCurrentMenuItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns "" when no item is at trackIndex. The receivers and isCurrentFile compare broadcast
     * uris against this value.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    /**
     * Nothing changes while the cache service is unbound, so earlier status text stays in place.
     */
    private void updateCacheStatus(String uri) {
        // check if this item already exists in internal cache
        // and update the status text accordingly
        if (audioCacheService != null){
            CacheState state = audioCacheService.getItemStatus(uri);
            updateStatusText(state);
        }
    }


    /**
     * STOPPED and READY clear the text, and any other state shows its own label from getLabel.
     */
    private void updateStatusText(CacheState state) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusTextView.setText("");
            } else {
                String stateText = state.getLabel(this);
                statusTextView.setText(stateText);
            }
        }
    }

    /**
     * Shows free text such as buffering, byte progress or an error message, bypassing the
     * CacheState labels.
     */
    private void setStatusText(String text){
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive stored position moves the bar; 0 leaves it as it is. getSeekBar fills the
     * seekBar field, so the direct field use after the check is non-null.
     */
    private void restoreSeekPosition(String uri) {
        // restore the playback position saved in the cache for this item, if any
        if (audioCacheService != null) {
            int playPosition = audioCacheService.getItemIndex(uri);
            if (playPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(playPosition);
                setElapsedTime(TimeFormatter.formatTime(playPosition));
            }
        }
    }

    /**
     * The context menu and onPrepareOptionsMenu use this for the cancel option; updateMenuItems
     * uses isDownloading, which is true for DOWNLOADING only.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean hasDownloadItem = false;
        if (audioCacheService != null){
            CacheState state = audioCacheService.getItemStatus(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                hasDownloadItem = true;
            }
        }
        return hasDownloadItem;
    }

    /**
     * Pauses only when the service holds this playlist on the shown track. The cache entry is
     * marked PAUSED before the PAUSE action is sent.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null)
            return;
        boolean isCurrentTrack = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == this.trackIndex) {
            isCurrentTrack = true;
        }
        if (isCurrentTrack) {
            if (audioCacheService != null){
                // mark the current track as paused in the cache
                audioCacheService.setItemStatus(getCurrentUri(), CacheState.PAUSED);
            }

            // pause playback
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Only the progress and elapsed text are reset; the bar's max keeps its value.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        this.setElapsedTime("0:00");
    }

    /**
     * Syncs the seek bar with the live service when it is prepared on the shown track, and with
     * the cached position otherwise. It also installs the drag listener and the play or pause
     * button. The view is always looked up again, not lazily, because onStop nulls the field.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null)
            return;
        if (audioService != null) {
            boolean isActivePlaylist = this.playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentIndex = audioService.currentTrackIndex == this.trackIndex;
            // Live values are used only when the service is prepared, holds this playlist and is
            // on the shown index; max becomes the service's duration.
            if (audioService.isPrepared() && isActivePlaylist && isCurrentIndex) {
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setElapsedTime(TimeFormatter.formatTime(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setElapsedTime("0:00");
                }

                int duration = audioService.getDuration();
                this.setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                // Starts the once-a-second polling for the live position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // this track is not the one being played, show the position saved in the cache
                if (playlist != null){
                    AudioItem item = playlist.getItem(trackIndex);
                    if (audioCacheService == null || item == null){
                        seekBar.setProgress(0);
                    }
                    else {
                        // For a track the service is not playing, the cache's stored position is
                        // shown. For example, a stored 90000 sets progress to 90000 and elapsed to
                        // its formatted time, and 0 or less shows 0:00.
                        int index = audioCacheService.getItemIndex(item.uri);
                        if (index > 0){
                            seekBar.setProgress(index);
                            setElapsedTime(TimeFormatter.formatTime(index));
                        }
                        else {
                            seekBar.setProgress(0);
                            setElapsedTime("0:00");
                        }
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one on each refresh, and it is installed only
            // while the playback service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag seeks the service only when it plays the shown track. Otherwise the
                    // new position is only cached and shown, and the next play sends it as SEEK_TO
                    // through getSeekProgress.
                    if (fromUser && audioService != null) {
                        boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentIndex = audioService.currentTrackIndex == Podcast32762_Episode.this.trackIndex;
                        if (isActivePlaylist && isCurrentIndex) {
                            // command audio service to seek to the specified position
                            audioService.seekTo(progress);
                        }
                        setElapsedTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null){
                            // remember scrubbing position on this item in the cache
                            audioCacheService.setItemIndex(getCurrentUri(), progress);
                        }
                    }
                }
            });

            // Pause is shown only if the service is playing and on the shown track of this
            // playlist; any other combination shows play.
            boolean showPlay = (!audioService.isPlaying()) || !(isActivePlaylist && isCurrentIndex);
            updatePlayPauseButtons(!showPlay);
        }
    }

    /**
     * False when the cache is unbound or the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
     * Any other state, for example after a cancel or an error, allows another download attempt.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null)
            return false;
        CacheState currentState = audioCacheService.getItemStatus(uri);
        if (currentState == CacheState.QUEUED || currentState == CacheState.DOWNLOADING ||
                currentState == CacheState.DOWNLOADED || currentState == CacheState.PLAYING) {
            // do not try to download more than once (or when already downloaded / playing)
            // i.e. after cancel / error etc. it can retry once again
            return false;
        }
        return true;
    }

    /**
     * True only for DOWNLOADING; a QUEUED file returns false.
     */
    private boolean isDownloading(String uri) {
        boolean isBusy = false;
        if (audioCacheService != null){
            CacheState state = audioCacheService.getItemStatus(uri);
            if (state == CacheState.DOWNLOADING) {
                isBusy = true;
            }
        }
        return isBusy;
    }

    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Uses the preferred mode, so an uncached remote item is either streamed or downloaded
            // depending on the preference.
            playTrack(playbackMode);

            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    private class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Order of checks: invalid index; local file or asset (played directly); live stream
     * (nothing); remote and cached (played); remote in STREAM mode (streamed); remote otherwise
     * (downloaded). The requested mode only matters for remote items that are not cached.
     */
    private void playTrack(PlayerType playerType) {
        // Nothing happens without a playlist or with an index the playlist rejects, such as -1.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // start the playlist, so that standard controls (i.e. next / prev / seek etc.) work
        if (audioService != null) {
            // The service receives this playlist before the PLAY intent, so its next, previous and
            // seek controls work on it; if it is not bound yet, only the intent reaches it.
            audioService.setPlaylist(playlist);
            if (audioService != null) {
                audioService.playerType = 2;
                audioService.setActive(true);
            }
        }

        // The checks run in this order: a local file or asset plays directly, a live stream does
        // nothing, a cached remote file plays, and an uncached remote file streams or downloads by
        // mode.
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null)
            return;

        if ( currentItem.isLocalFile() || currentItem.isAsset()) {
            Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
            // The bar holds the restored or scrubbed position, so playback resumes there; the same
            // value is written back to the cache.
            int seekPosition = getSeekProgress();
            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
            // remember scrubbing position on this item in the cache
            if (audioCacheService != null) {
                audioCacheService.setItemIndex(currentItem.uri, seekPosition);
            }

            updateStatusText(CacheState.PLAYING);

            startPlaybackService(intent);
            return;
        }

        // check availability
        if (currentItem.isLiveStream()){
            return;
        }

        // Every remote path below needs the cache service; without it only a toast is shown.
        if (currentItem.isRemote()){
            if (audioCacheService != null) {
                // check if this item already exists in internal cache (can be played back directly then)
                if (audioCacheService.isCached(currentItem.uri)) {
                    Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
                    // remember scrubbing position on this item in the cache
                    audioCacheService.setItemIndex(currentItem.uri, seekPosition);

                    CacheState state = CacheState.PLAYING;
                    if (audioService != null) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        // If the service is still streaming this same file, the status reads
                        // STREAMING even though a cached copy exists.
                        if (isCurrentFile(playingItem.uri) && audioService.isStreaming()) {
                            // the service is still streaming this item, so report a streaming status in the UI
                            state = CacheState.STREAMING;
                        }
                    }
                    updateStatusText(state);

                    startPlaybackService(intent);
                    return;
                } else if (playerType == PlayerType.STREAM) {
                    // not cached yet: stream the item through the audio service
                    final Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.SEEK_TO", seekPosition);
                    // remember scrubbing position on this item in the cache
                    audioCacheService.setItemIndex(currentItem.uri, seekPosition);

                    CacheState state = CacheState.STREAMING;
                    if (audioService != null) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        // If the service is already playing this file from a local copy, the
                        // status reads PLAYING instead of STREAMING.
                        if (isCurrentFile(playingItem.uri) && audioService.isPlayingLocalFile()) {
                            // the service is playing this item locally, so report playing status in the UI
                            state = CacheState.PLAYING;
                        } else {
                            state = CacheState.STREAMING;
                        }
                    }
                    updateStatusText(state);

                    startPlaybackService(intent);
                    return;
                } else {
                    // initialize the download from the activity itself
                    if (canDownload(currentItem.uri)) {
                        String uri = currentItem.uri;
                        if (uri != null && uri.length() > 0) {
                            // External storage must be available. The current bar position is
                            // cached first, so a later play after the download starts from it.
                            if (NetworkPolicy.isExternalStorageAvailable()) {
                                // remember scrubbing position on this item in the cache
                                audioCacheService.setItemIndex(currentItem.uri, getSeekProgress());
                                if (!audioCacheService.downloadFile(uri, true)) {
                                    Toast.makeText(Podcast32762_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                } // else == download started, broadcast notification will be received when finished
                            } else {
                                Toast.makeText(Podcast32762_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(Podcast32762_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns 0 when no seek bar is found, which sends SEEK_TO 0.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * startService keeps the playback service running independently of the binding. If not yet
     * bound, the connection callback refreshes the bar, and otherwise it is refreshed right away.
     */
    private void startPlaybackService(Intent serviceIntent) {
        // start the audio service
        startService(serviceIntent);
        // bind to audio controls
        if (!audioBound) {
            bindingRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Fills all episode views from the item at the index and sets trackIndex. It then pulls cache
     * status, cached position, duration and live service state. An index with no item leaves
     * everything unchanged.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String time = "";
                if (item.date != null && item.date.length() > 0) {
                    java.util.Date postDate = DateParser.parse(item.date);
                    java.util.Date currentDate = new java.util.Date();
                    if (postDate != null) {
                        // The date is shown relative to now with minute resolution and abbreviated
                        // forms; a date DateParser cannot read is shown as its raw string.
                        time = android.text.format.DateUtils.getRelativeTimeSpanString(postDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_MONTH | android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        // postDate is null, unable to parse, show original string
                        time = item.date;
                    }
                }

                TextView view = (TextView) findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(title);
                }

                view = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The count is 1-based, so index 2 in a playlist of 10 gives x_of_y with 3 and
                    // 10.
                    String message = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (view != null) {
                        view.setText(message);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                view = (TextView) findViewById(R.id.date_text);
                if (time != null && time.length() > 0) {
                    if (view != null) {
                        view.setText(time);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                view = (TextView) findViewById(R.id.description_text);
                if (view != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // empty.
                    view.setText(description == null ? getString(R.string.no_description) : description);
                }

                view = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String artists = "";
                if (artists.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artists);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // check if this item already exists in cache
                updateCacheStatus(item.uri);
                // The progress bar is hidden unless the cache reports this file as DOWNLOADING; a
                // running download keeps it until the next progress broadcast.
                if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // restore the playback position saved in the cache for this item, if any
                restoreSeekPosition(item.uri);

                // item.duration is in seconds and the bar works in milliseconds. For example, 245
                // gives max 245000, and the total time is formatted from seconds.
                int duration = item.duration;
                if (duration > 0){
                    this.setTotalTime(TimeFormatter.formatSeconds(duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(duration * 1000);
                    }
                }

                updateGoToCurrentItem();
                updateMenuItems();
                // Runs last, so the service's live state can override the cache status and
                // position set above.
                syncWithAudioService();

                this.getActivityTitleForAnalytics();

                String currentTitle = "Podcast (" + AppInfo.getActivityName(this, themeId) + ")";

            }
        }
    }

    /**
     * Lazily looked up; refreshSeekBar and showTrack both write the total time here.
     */
    private void setTotalTime(String s) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(s);
        }
    }

    /**
     * The first call also fills timeCurrentView, which startBlinking and the blinker runnable
     * require.
     */
    private void setElapsedTime(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Forces the elapsed text visible as blinking starts; without a looked-up view nothing starts.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Besides swapping play and pause, the whole buttons area gets the matching click listener, so
     * tapping anywhere in it toggles playback.
     */
    private void updatePlayPauseButtons(boolean showPause) {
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
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the service's current state the same way as the STATE_CHANGED handler, but reads it
     * from the service. It does not check that the service is on the shown track.
     */
    private void syncWithAudioService() {
        if (audioService == null) {
            // not bound yet
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState currentState = audioService.getState();
        String currentFilename;
        if (currentState == AudioService.PlaybackState.Playing) {
            refreshSeekBar();
            startBlinking();
            currentFilename = getCurrentUri();
            CacheState state = resolveCacheStatus(currentFilename, CacheState.PLAYING);
            updateStatusText(state);
        } else if (currentState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            updateStatusText(CacheState.PAUSED);
        } else if (currentState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            currentFilename = getCurrentUri();
            CacheState state = resolveCacheStatus(currentFilename, CacheState.STOPPED);
            updateStatusText(state);
        } else if (currentState == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }

    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu only if one
     * changed. For example, an uncached remote file with status NONE shows download and hides
     * cancel and delete. onPrepareOptionsMenu, which runs after the invalidate, recomputes the
     * same items and also requires offlineEnabled.
     */
    private void updateMenuItems() {
        boolean doInvalidate = false;
        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean available = false;
            boolean isRemote = currentItem != null && currentItem.isRemote();
            if (isRemote && !audioCacheService.isCached(currentUri)) {
                available = true;
            }
            if (downloadMenuItem != null) {
                boolean currentValue = downloadMenuItem.isVisible();
                boolean newValue = available && canDownload(currentUri);
                if (currentValue != newValue) {
                    downloadMenuItem.setVisible(newValue);
                    doInvalidate = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                boolean currentValue = cancelDownloadMenuItem.isVisible();
                boolean newValue = available && isDownloading(currentUri);
                if (currentValue != newValue) {
                    cancelDownloadMenuItem.setVisible(newValue);
                    doInvalidate = true;
                }
            }
            if (deleteMenuItem != null) {
                boolean currentValue = deleteMenuItem.isVisible();
                boolean newValue = isRemote && audioCacheService.isCached(getCurrentUri());
                if (currentValue != newValue) {
                    deleteMenuItem.setVisible(newValue);
                    doInvalidate = true;
                }
            }
        } else {
            // can't determine state
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                doInvalidate = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                doInvalidate = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                doInvalidate = true;
            }
        }
        if (doInvalidate) {
            super.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Skips an id already in the menu, so branches that add the same item twice leave one entry.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int itemText) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, itemText);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem == null || !currentItem.isRemote() || audioCacheService.isCached(getCurrentUri())) {
                if (audioService == null) {
                    // With the service unbound, isPlayingCurrentTrack is false, so the condition
                    // is true without reaching audioService and Play is offered.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Download items need offlineEnabled and a state that canDownload accepts.
                if (offlineEnabled && canDownload(getCurrentUri())) {
                    addMenuItemIfMissing(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String currentFilename = getCurrentUri();

                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                boolean enabled1 = false;
                if (audioCacheService != null){
                    CacheState state = audioCacheService.getItemStatus(currentFilename);
                    if (state != CacheState.STREAMING && state != CacheState.DOWNLOADING &&
                            state != CacheState.DOWNLOADED && state != CacheState.PLAYING &&
                            state != CacheState.PAUSED) {
                        enabled1 = true;
                    }
                }
                if (enabled1) {
                    addMenuItemIfMissing(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                }

                // isPlayingCurrentTrack is true only with a bound service, so audioService is
                // non-null whenever isPlaying is reached.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Reads the seekBar field directly; it is null after onStop until it is looked up
            // again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached file, remote or not.
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItemIfMissing(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case MENU_ITEM_PLAY:
                playTrack(playbackMode);
                getActivityTitleForAnalytics();
                return true;

            // Forces streaming regardless of the preferred playbackMode.
            case MENU_ITEM_STREAM:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case MENU_ITEM_PAUSE:
                // pausePlayback repeats the same check, so this guard only skips the call.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case MENU_ITEM_STOP:
                // Stop is sent while the service holds this playlist, whatever track it is on.
                if (isPlaylistActive()) {
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Rewind acts only when the service plays the shown item: in the service and on its
            // cached position.
            case MENU_ITEM_REWIND:
                // Rewind seeks the service to 0, clears the cached position and resets the bar;
                // isPlayingCurrentTrack is checked again before touching the bar.
                if (isPlayingCurrentTrack()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            audioCacheService.setItemIndex(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }
                }
                return true;

            case MENU_ITEM_DOWNLOAD:
                // These locals are scoped to the whole switch block, so they are assigned and used
                // in the DOWNLOAD_AND_PLAY case below.
                int requestCode;
                PendingIntent autoPlayIntent;
                // Bound, the cache service is called directly. Unbound, a DOWNLOAD intent with
                // FROM_URI and AUTOPLAY false starts it.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh id from IdGenerator is passed as the request code when building
                        // the play PendingIntent for this playlist, track and title.
                        requestCode = IdGenerator.nextId();
                        autoPlayIntent = Podcast32762.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            // The download is queued with the play PendingIntent attached. When
                            // unbound, the same PendingIntent goes through the AUTOPLAY_INTENT
                            // extra.
                            audioCacheService.enqueueDownload(getCurrentUri(), false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", true);
                            intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    // Cancel needs the bound service; nothing is sent otherwise.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case MENU_ITEM_DELETE:
                if (audioCacheService != null) {
                    // Deletion completes through the DELETED broadcast, which shows the deleted
                    // label and later the real status.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // The item references are stored so updateMenuItems and updateGoToCurrentItem can change
        // visibility without a new inflate.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);

        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // While showShareAction is false the share item is removed; otherwise it is pinned to the
        // toolbar with the share icon.
        if (showShareAction) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible only when the service holds this playlist and the playlist's current index is
        // set and differs from the shown one. For example, current 4 with track 2 shown makes it
        // visible.
        if (gotoCurrentMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentMenuItem.setVisible(activePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentMenuItem.setVisible(false);
            }
        }

        // Same rules as updateMenuItems, plus offlineEnabled, and cancel here also covers QUEUED
        // files.
        if (offlineEnabled && audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isRemote = currentItem != null && currentItem.isRemote();
            boolean available = isRemote && !audioCacheService.isCached(currentUri);
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(available && canDownload(currentUri));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(available && isQueuedOrDownloading(currentUri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(isRemote && audioCacheService.isCached(getCurrentUri()));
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.rewind:
                // Only the shown item, when the service plays it, is rewound and its cached
                // position cleared.
                if (isPlayingCurrentTrack()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            audioCacheService.setItemIndex(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    // Mirrors the context Download item: a direct call when bound, otherwise a
                    // DOWNLOAD intent with AUTOPLAY false.
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY", false);
                    startService(intent);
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
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                // Shows the playlist's current track, with a toast when it has none or when no
                // playlist is loaded.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(Podcast32762_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast32762_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.share:
                // The shared text is the title, then an optional parenthesis with artist, album
                // and a parsed date, then the uri. For example, title A with artist B and a
                // parsable date gives "A (B, date) uri". With album and date only it gives "A
                // (album, date) uri", and with date only "A (date) uri".
                String subject = "";
                String introText = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        StringBuilder descriptionText = new StringBuilder(currentItem.title);
                        // append artist, album and date, when available
                        String artists = "";
                        String albumName = "";
                        String albumDate = "";
                        if (currentItem.artist != null && currentItem.artist.length() > 0) {
                            artists = currentItem.artist;
                        }
                        if (currentItem.album != null && currentItem.album.length() > 0) {
                            albumName = currentItem.album;
                        }
                        if (currentItem.date != null && currentItem.date.length() > 0) {
                            albumDate = currentItem.date;
                        }
                        boolean showArtistsAndAlbum = artists.length() > 0;
                        boolean showArtistsOrAlbum = albumName.length() > 0;
                        boolean showDate = albumDate.length() > 0;
                        if (showArtistsAndAlbum || showArtistsOrAlbum || showDate) {
                            descriptionText.append(" (");
                            if (showArtistsAndAlbum) {
                                descriptionText.append(artists);
                                if (showArtistsOrAlbum) {
                                    descriptionText.append(", ");
                                    descriptionText.append(albumName);
                                }
                                if (showDate) {
                                    java.util.Date date = DateParser.parse(albumDate);
                                    if (date != null) {
                                        descriptionText.append(", ");
                                        descriptionText.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else {
                                if (showArtistsOrAlbum) {
                                    descriptionText.append(albumName);
                                    if (showDate) {
                                        java.util.Date date = DateParser.parse(albumDate);
                                        if (date != null) {
                                            descriptionText.append(", ");
                                            descriptionText.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                        }
                                    }
                                }
                            }
                            if (!showArtistsAndAlbum && !showArtistsOrAlbum && showDate) {
                                java.util.Date date = DateParser.parse(albumDate);
                                if (date != null) {
                                    descriptionText.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                            }
                            descriptionText.append(")");
                        }
                        descriptionText.append(" ");
                        descriptionText.append(currentItem.uri);
                        subject = descriptionText.toString();
                    }
                } else {
                    // Without a playlist the activity title is shared instead; with a playlist but
                    // no item at trackIndex the subject stays empty.
                    subject = introText;
                }
                // The subject is wrapped in the listening_to string and sent as plain text through
                // ACTION_SEND.
                introText = getString(R.string.listening_to, subject);
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, introText);
                startActivity(intent);
                return true;

            case R.id.stop:
                // As with the context Stop, the whole playlist is stopped when the service holds
                // it.
                if (isPlaylistActive()) {
                    intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Context-menu item ids; each value is distinct so onContextItemSelected can switch on them.
     */
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DELETE = 19;
}
