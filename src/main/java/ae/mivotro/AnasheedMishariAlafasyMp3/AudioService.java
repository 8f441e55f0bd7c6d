package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. The playlist managers hand it their playlists through the
 * static hooks below.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Playing,
        Paused,
        Preparing,
        Stopped
    }

    /** The service while it runs, else null. */
    private static volatile AudioService runningService;
    /** The latest playlist a manager loaded, waiting to be taken up. */
    volatile Playlist loadedPlaylist;

    /**
     * Called by a playlist manager on its worker thread with a fresh playlist read from its file;
     * does nothing when the service does not run.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = runningService;
        if (service != null) {
            service.takeLoadedPlaylist(playlist);
        }
    }

    /**
     * Called by a playlist manager with the playlist as it was before a successful expansion;
     * does nothing when the service does not run.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService service = runningService;
        if (service != null) {
            service.dropExpandedPlaylist(playlist);
        }
    }

    void takeLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** A loaded playlist with the id of one just expanded is out of date. */
    void dropExpandedPlaylist(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSamePlaylist(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
