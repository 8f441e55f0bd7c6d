/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome as a local broadcast and records every status change in a private
 * SharedPreferences entry, which other components poll through the static readStatus helpers.
 * Loading goes through Playlist.PlaylistStore with an age check. Expanding rebuilds the static
 * currentPlaylist from four string-array resources with Playlist.PlaylistBuilder. Saving writes
 * currentPlaylist, so a load, expand or setCurrentPlaylist must come first. Cancel requests are
 * handled in onStartCommand on the main thread, which flags and marks the loader and expander that
 * the worker thread checks afterwards.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast32775_PlaylistManager extends IntentService {

    /**
     * Cancel is acted on in onStartCommand, before the intent is queued; when onHandleIntent later
     * receives it there is nothing left to do.
     */
    private static final String ACTION_CANCEL
            = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32775.PlaylistManager.action.CANCEL";

    private static final String ACTION_LOAD
            = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32775.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32775.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32775.PlaylistManager.action.SAVE";

    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers registered in this
     * app's process get it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32775.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32775.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32775.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR
            = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32775.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys lack the "Podcast32775." segment that the actions and broadcasts carry, so
     * getPrefix does not cover them.
     */
    private static final String EXTRA_FILENAME
            = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID
            = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE
            = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS
            = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID
            = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms. It applies only when a LOAD intent has no
     * EXTRA_MAX_AGE; createLoadIntent puts 0 there.
     */
    private static final long DEFAULT_PLAYLIST_FRESHNESS
            = (1000L*60L*60L*24L); // 24 hours

    /**
     * Name of the SharedPreferences file; STATUS_FIELD holds the PlaylistStatus constant name as a
     * string.
     */
    private static final String STATUS_STORE
            = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32775.PlaylistManager";
    private static final String STATUS_FIELD = "STATUS";

    private static final String EMPTY_STRING = "";

    /**
     * Volatile because onStartCommand and onDestroy read and change these fields on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status set; setStatus keeps it equal to the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand writes this, and only to true, so it stays set for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance; callers share it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast32775_PlaylistManager() {
        super("Podcast32775_PlaylistManager");
    }

    /**
     * Returns the read playlist only when the store opened without cancel or failure and its
     * timestamp is fresh; otherwise returns null, with the reason in status. Example: with maxAge
     * 86,400,000 and a timestamp 90,000,000 ms before the start, age exceeds max, giving STALE and
     * null. A timestamp in the future gives a negative age, also STALE. A maxAge of 0 skips the
     * age test.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening the file doesn't count toward the
                // playlist's age.
                final long timePlaylistLoadStart = System.currentTimeMillis();
                loader.open(this, filename);
                // If the store was cancelled or failed, no status is set here, so status stays
                // LOADING from the caller.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long ageMillis = timePlaylistLoadStart - loader.timestamp;
                    if ((maxAgeMillisecs > 0L)
                            && ((ageMillis < 0L) || (ageMillis > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Create the playlist
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component holding a context can check progress without a
     * service instance. Returns UNKNOWN when no entry exists; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusStore
                = contextWrapper.getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);
        if (statusStore != null) {
            if (statusStore.contains(STATUS_FIELD)) {
                loadedStatus = PlaylistStatus.valueOf(statusStore.getString(
                        STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return loadedStatus;
    }

    /**
     * Max age 0 turns off the freshness check, so a load started here reads the stored playlist
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Podcast32775_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return loadIntent;
    }

    /**
     * Shared prefix of the ACTION_ and BROADCAST_ strings above.
     */
    public static String getPrefix() {
        return "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32775.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE later work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null playlist, null filename or empty filename yields ERROR_SAVING and an error broadcast
     * without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || (EMPTY_STRING.equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before loader is replaced, so a cancel arriving now skips the save store;
        // onStartCommand and onDestroy both leave the loader alone while status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStore(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every transition goes through here, so the field, the stored entry and any error broadcast's
     * EXTRA_STATUS agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_FIELD, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent playlistSavedBroadcastIntent = new Intent();
        playlistSavedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager
                .sendBroadcast(playlistSavedBroadcastIntent);
    }

    /**
     * commit() writes synchronously, so readStatus on another thread sees the new value once
     * setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences statusStore
                = getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);
        if (statusStore != null) {
            final SharedPreferences.Editor editor = statusStore.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers set the failure status before calling;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent playlistErrorBroadcastIntent = new Intent();
        playlistErrorBroadcastIntent.setAction(BROADCAST_ERROR);
        playlistErrorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistErrorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistErrorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager
                .sendBroadcast(playlistErrorBroadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the in-memory field, so they work from static
     * context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus storedStatus = readStatus(contextWrapper);
        return (storedStatus == PlaylistStatus.LOADING)
                || (storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus storedStatus = readStatus(contextWrapper);
        return (storedStatus == PlaylistStatus.SAVING)
                || (storedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast sender finds this set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an in-progress load cancelled but leaves a save running, and cancels an expander
        // that is running or pending.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        String filename = null;
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE,
                    DEFAULT_PLAYLIST_FRESHNESS);
            if ((filename == null) || (EMPTY_STRING.equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel from any source wins over a loaded playlist: it becomes
                // CANCELLED_LOADING and an error broadcast.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoadedBroadcastIntent = new Intent();
                            playlistLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver that calls getCurrentPlaylist sees
                            // the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager
                                    .sendBroadcast(playlistLoadedBroadcastIntent);
                        }
                    } else {
                        // Status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // store reported failure.
                        final Intent playlistNotLoadedBroadcastIntent = new Intent();
                        playlistNotLoadedBroadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedBroadcastIntent
                                .putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager
                                .sendBroadcast(playlistNotLoadedBroadcastIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Local snapshot, so a concurrent setCurrentPlaylist can't swap the source midway
            // through the build.
            final Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlistToExpand.id;
            // A missing extra leaves 0, an id for which getStringArray throws
            // Resources.NotFoundException, so all four ids must be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename disables saving here; a null filename passes this test and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !EMPTY_STRING.equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            // Checked before reading any resources, so a cancel that arrived earlier skips all
            // work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
                            playlistToExpand.title);
                    if (expander != null) {
                        final String files[]
                                = resources.getStringArray(filesResId);
                        final String titles[]
                                = resources.getStringArray(titlesResId);
                        final String descriptions[]
                                = resources.getStringArray(descriptionsResId);
                        final String trackTypes[]
                                = resources.getStringArray(trackTypesResId);
                        // Local copy keeps using this builder even if the volatile field changes;
                        // the source playlist's description, category, link and image carry over.
                        final Playlist.PlaylistBuilder playlistExpander = expander;
                        playlistExpander.description = playlistToExpand.description;
                        playlistExpander.category = playlistToExpand.category;
                        playlistExpander.link = playlistToExpand.link;
                        playlistExpander.imageUrl = playlistToExpand.imageUrl;
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked before the result, so a cancel during the build wins even if build()
            // returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService, receivers and currentPlaylist all get the expanded result.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    final Intent playlistExpandedBroadcastIntent = new Intent();
                    playlistExpandedBroadcastIntent
                            .setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    playlistExpandedBroadcastIntent
                            .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager
                            .sendBroadcast(playlistExpandedBroadcastIntent);
                }
                // Runs after the expanded broadcast, so status moves EXPANDED → SAVING → SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist turns this into
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist playlistToSave = currentPlaylist;
            savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work that
     * onHandleIntent is still running. stopSelf then leads to onDestroy, which cancels any loader
     * or expander still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Same exception as onDestroy: a save in progress is not cancelled.
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
