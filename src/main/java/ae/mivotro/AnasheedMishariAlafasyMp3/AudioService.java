/*
 * A started and bound service that owns one MediaPlayer at a time plus a current playlist, and
 * reports every change through local broadcasts. A PLAY for a playlist it does not hold is parked
 * in the pending fields until the manager's load arrives through onPlaylistLoaded, and the service
 * picks it up on the main thread. Each play releases the old player, picks a data source, prepares
 * asynchronously and starts in onPrepared. A one-second runnable then broadcasts the position. The
 * service enters the foreground when playback starts and leaves it on pause, stop or error.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: a bundled track from the playlist's asset
 * folder, the cached copy of a remote track when the audio cache holds one, else the track's uri.
 * Screens drive it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions and follow it through
 * its local broadcasts. The playlist managers hand it their playlists through the static hooks
 * below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The names are sent as EXTRA_STATE strings, so renaming a constant changes what receivers
     * see.
     */
    public enum PlaybackState {
        Playing,
        Paused,
        Preparing,
        Stopped
    }

    private static final String PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /** The audio cache file every screen switches the cache service to. */
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** Sent with the broadcasts; the screens act on type 2. */
    public int playerType;
    /** Index of the current item in the playlist; -1 before the first track. */
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    /**
     * This playlist is shared with the managers: play moves its current index and setState writes
     * its state.
     */
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    /** The display text a PLAY intent gave for its track, or null. */
    private String currentTitle;
    private MediaPlayer mediaPlayer;
    /**
     * This is true from onPrepared until release, and it guards every call that needs a prepared
     * player.
     */
    private boolean prepared;
    /**
     * This is set only when a track that is not an asset, not cached and not a local file is
     * handed to the player by its uri.
     */
    private boolean streaming;
    /** Where a track being prepared starts; negative for its beginning. */
    private int startPosition = -1;
    /** A PLAY that waits for its playlist to be loaded: the playlist id, track index and seek. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    /**
     * The handler is bound to the main looper, so queued work runs on the same thread as
     * onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            // The runnable re-posts itself every second. release and PAUSE remove it, and start
            // removes it before posting, so only one copy is queued.
            handler.postDelayed(this, 1000);
        }
    };

    /** The service while it runs, else null. */
    private static volatile AudioService runningService;
    /** The latest playlist a manager loaded, waiting to be taken up. */
    volatile Playlist loadedPlaylist;

    /**
     * Called by a playlist manager on its worker thread with a fresh playlist read from its file;
     * does nothing when the service does not run.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        // The field is read once into a local, so a service destroyed meanwhile cannot turn null
        // between the check and the call.
        AudioService service = runningService;
        if (service != null) {
            service.takeLoadedPlaylist(playlist);
        }
    }

    /**
     * Called by a playlist manager with the playlist a successful expansion made; does nothing
     * when the service does not run.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService service = runningService;
        if (service != null) {
            service.dropExpandedPlaylist(playlist);
        }
    }

    void takeLoadedPlaylist(final Playlist playlist) {
        // The playlist is stored at once from the worker thread and then checked on the main
        // thread, where the pending fields live.
        loadedPlaylist = playlist;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Playback starts only if a PLAY still waits for this id and no newer load or
                // expansion replaced or cleared loadedPlaylist in between. Otherwise the playlist
                // is only kept.
                if (pendingPlaylistId != null && pendingPlaylistId.equals(playlist.id)
                        && loadedPlaylist == playlist) {
                    pendingPlaylistId = null;
                    setPlaylist(playlist);
                    play(pendingTrackIndex, pendingSeekTo);
                }
            }
        });
    }

    /** A loaded playlist with the id of one just expanded is out of date. */
    void dropExpandedPlaylist(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        // isSamePlaylist decides what counts as the same playlist. Clearing the field makes a
        // queued takeLoadedPlaylist runnable find loadedPlaylist changed and skip playing.
        if (loaded != null && loaded.isSamePlaylist(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published so the static hooks can reach it, and onDestroy clears it
        // first.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        // This drops the position updater and any queued pending-playlist runnables, so nothing
        // runs against a destroyed service.
        handler.removeCallbacksAndMessages(null);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or unknown action does nothing. START_NOT_STICKY keeps the system from
        // recreating a killed service with a null intent.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Missing extras keep the current track and mean no seek. A seekTo of -1 leaves the
            // position alone on resume and starts a new track at its beginning.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            currentTitle = intent.getStringExtra(EXTRA_TITLE);
            // A playlist id counts as foreign when no playlist is held or its id differs. With no
            // id, the held playlist is used.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Played from outside a screen: the playlist's manager loads it, and
                // takeLoadedPlaylist plays it once it arrives.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingSeekTo = seekTo;
                try {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent stops playback with an error broadcast.
                    // pendingPlaylistId stays set, so a later load of that playlist still plays.
                    error(e.toString());
                }
            } else if (isPaused() && currentItem.isSameItem(playlist.getItem(index))) {
                // Resuming the same paused track reuses the prepared player. Every other case
                // builds a new player through play, so PLAY on the track already playing restarts
                // it.
                start(seekTo);
            } else {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track is paused. PAUSE while preparing or already paused does
            // nothing.
            if (isPlaying()) {
                mediaPlayer.pause();
                handler.removeCallbacks(positionUpdater);
                setState(PlaybackState.Paused);
                // One last position broadcast lets screens show where playback paused, since the
                // updater was just removed.
                broadcastPosition();
                // false leaves the foreground state but keeps the notification shown.
                stopForeground(false);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        } else if (ACTION_START.equals(action)) {
            // START only records the player type, and playback is untouched.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return START_NOT_STICKY;
    }

    /** Loads the playlist's track at index and starts it, at seekTo when that is not negative. */
    private void play(int index, int seekTo) {
        // The old player goes first, so a failed lookup below leaves nothing playing.
        release();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            error(getString(R.string.unable_to_play, String.valueOf(index)));
            return;
        }
        currentTrackIndex = index;
        // The playlist's own current index is kept in step, so its advance and previous move from
        // here.
        playlist.setCurrentIndex(index);
        currentItem = item;
        startPosition = seekTo;
        // The track-changed and Preparing broadcasts go out before the player exists, so screens
        // switch at once however long preparing takes.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_TITLE, getCurrentTitle()));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off, and it
        // needs the WAKE_LOCK permission.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            // An asset always plays from the APK, even when the cache holds a path for its uri.
            // For every other source, a cached copy wins over the uri.
            String cachedPath = getCachedPath(item.uri);
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(
                        TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player needs the descriptor only during setDataSource, so it is closed right
                // away.
                fd.close();
            } else if (cachedPath != null) {
                mediaPlayer.setDataSource(cachedPath);
            } else {
                streaming = !item.isLocalFile();
                mediaPlayer.setDataSource(item.uri);
            }
            // Preparation runs off the main thread, and onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            error(getString(R.string.unable_to_play, item.title));
        }
    }

    /** The path of the downloaded copy of uri in the audio cache, or null. */
    static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Only a downloaded entry counts, so an entry with a path but no downloaded flag is
        // ignored.
        return cache != null && cache.isDownloaded(uri) ? cache.getPath(uri) : null;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        // startPosition may have been changed by seekTo while the track was preparing.
        start(startPosition);
    }

    /** Starts or resumes the prepared player, first seeking to seekTo when it is not negative. */
    private void start(int seekTo) {
        if (seekTo >= 0) {
            // Seeking before start lets a PLAY with EXTRA_SEEK_TO begin mid-track, both after
            // preparing and on a paused player.
            mediaPlayer.seekTo(seekTo);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        // Entering the foreground on every start, resumes included, refreshes the notification
        // with the current title.
        startForeground(NOTIFICATION_ID, buildNotification());
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /** At the end of a track: the same again, or the next one the playlist's modes give, or stop. */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Repeat-one replays the same index from its start without asking the playlist to advance.
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(currentTrackIndex, -1);
        } else if (!skip(true)) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after it.
        error(getString(R.string.unable_to_play, currentItem.title));
        return true;
    }

    /** Plays the next or the previous track; false when the playlist has none. */
    private boolean skip(boolean forward) {
        if (playlist == null) {
            return false;
        }
        // advance and previous move from the playlist's own index, so that index is reset to the
        // playing track first.
        playlist.setCurrentIndex(currentTrackIndex);
        // Next always goes through advance with MANUAL, on completion too, so the playlist alone
        // decides which track follows.
        if (!(forward ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous())) {
            return false;
        }
        play(playlist.getCurrentIndex(), -1);
        return true;
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // Clearing the item makes isActive false and makes getCurrentTitle fall back to
        // R.string.no_track.
        currentItem = AudioItem.empty();
        currentTitle = null;
        stopForeground(true);
        // stopSelf ends the started state, and the service is destroyed once no screen is bound to
        // it.
        stopSelf();
    }

    /**
     * Unlike stop, error keeps the service running and keeps its current item. It sets Stopped
     * without a state broadcast, and only the error broadcast goes out.
     */
    private void error(String message) {
        release();
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.state = state;
        }
        stopForeground(true);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * This can be called with no player. It also clears prepared and streaming, so the getters
     * report no position or duration.
     */
    private void release() {
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        // Each state broadcast carries the player type and the current item, parcelled as a JSON
        // string.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    private void broadcastPosition() {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition())
                .putExtra(EXTRA_FILE, currentItem.uri));
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must also list CATEGORY_DEFAULT, since a filter must match every
        // category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The playing notification; a tap opens the playlist's list screen. */
    private Notification buildNotification() {
        // Channels exist only from Android O on. Creating a channel with an existing id does not
        // duplicate it, so this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // The screen class is the package name plus the playlist's classNameFragment, so a
        // playlist must be set. CLEAR_TOP brings an open copy of that screen forward.
        Intent screen = new Intent().setClassName(this, getPackageName() + "." + playlist.classNameFragment)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .setContentText(playlist.title)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist; what plays goes on. */
    public void setPlaylist(Playlist playlist) {
        // Only the reference changes. The player, current item and index stay as they are, so they
        // can still refer to the old playlist.
        this.playlist = playlist;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the player holds the current track ready, so its duration and position hold. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the current track plays from its remote uri. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Whether the current track plays from a bundled, local or cached file. */
    public boolean isPlayingLocalFile() {
        // A paused or preparing track counts too.
        return isActive() && !streaming;
    }

    /** Whether there is a current track. */
    public boolean isActive() {
        return !TextUtils.isEmpty(currentItem.uri);
    }

    /** The current track; an empty item when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in the current track in ms; -1 when there is none. */
    public int getCurrentPosition() {
        // The prepared check is needed because MediaPlayer's position and duration are not valid
        // before preparation.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The length of the current track in ms; 0 when not known. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        } else {
            // Before preparation the position is remembered, and onPrepared applies it through
            // start.
            startPosition = position;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * Called by a screen that hands the service its playlist: true keeps the service running
     * when the screens unbind; false lets a stopped service end.
     */
    public void setActive(boolean active) {
        if (active) {
            // The intent has no action, so onStartCommand only returns. It still makes this a
            // started service, which outlives unbinding until stopSelf.
            startService(new Intent(this, AudioService.class));
        } else if (isStopped()) {
            // A playing, paused or preparing service keeps running.
            stopSelf();
        }
    }

    /** The now-playing text: the title the PLAY gave, else the track's; R.string.no_track without a track. */
    public String getCurrentTitle() {
        if (!isActive()) {
            return getString(R.string.no_track);
        }
        if (!TextUtils.isEmpty(currentTitle)) {
            return currentTitle;
        }
        // An empty track title falls back to the uri.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported until a playlist is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // This is ignored with no playlist. The mode lives on the playlist, so a new playlist
            // brings its own.
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        // The action getters let callers build intents without using the package-prefixed
        // constants directly.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
