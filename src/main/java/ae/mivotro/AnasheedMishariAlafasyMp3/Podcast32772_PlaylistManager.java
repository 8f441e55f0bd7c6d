/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are acted on at once in onStartCommand on the main thread. Each status change is
 * kept in a volatile field and also committed to SharedPreferences, so the static helpers can read
 * the last status from any ContextWrapper without a running service. Results go out as local
 * broadcasts that carry a filename, a playlist id or a status name. The static currentPlaylist is
 * set by each load or expand broadcast, and it is the input for both expand and save requests.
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

public class Podcast32772_PlaylistManager extends IntentService {
    /**
     * Action, broadcast and preference names share the prefix returned by getPrefix; the EXTRA_
     * keys below use a shorter prefix without the podcast segment.
     */
    private static final String ACTION_LOAD = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32772.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32772.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32772.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32772.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32772.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32772.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32772.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32772.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_PREFS = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32772.PlaylistManager";
    private static final String EXTRA_FILENAME = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_ARRAY_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_ARRAY_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Default maximum playlist age for a load intent with no EXTRA_MAX_AGE: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long ONE_DAY = 86400000L;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; the static readers use the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand; the worker checks it after a load and before
     * an expand reads its resources.
     */
    private volatile boolean cancelled;
    /**
     * Store of the current load or save, held in a field so a cancel or onDestroy can mark it
     * CANCELLED while the worker is still using it.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Builder of the current expand, held so the main thread can cancel it.
     */
    private volatile Playlist.PlaylistBuilder expandBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; EXPAND uses it as the base playlist and
     * SAVE writes it.
     */
    private static Playlist currentPlaylist;

    public Podcast32772_PlaylistManager() {
        super("Podcast32772_PlaylistManager");
    }

    /**
     * Returns the stored playlist only when its timestamp is within maxAge; otherwise it returns
     * null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING). With maxAge
     * ONE_DAY and a store saved two hours ago, age is 7,200,000 ms, which is at most 86,400,000,
     * so the playlist is read and status becomes FRESH. A timestamp later than now gives a
     * negative age and counts as STALE, unless maxAge is zero or less, which accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Assigned to the field before open so a cancel arriving during the read can reach it.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before open, so time spent opening the store does not add to the age.
                long now = System.currentTimeMillis();
                store.open(this, filename);
                // A cancelled open sets no status here; the caller records the cancellation.
                // A failed open is recorded as ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Reads the status last committed by setStatus; a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The max age is 1000 × 60 × 60 × 0 = 0 ms, and loadPlaylist treats zero as no limit, so any
     * stored copy is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32772_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 1000l * 60 * 60 * 0);
        return intent;
    }

    /**
     * Matches the action, broadcast and preference names, not the EXTRA_ keys.
     */
    public static String getPrefix() {
        return "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32772.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
     * an error broadcast with the filename. Success sets SAVED and sends a SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, neither onDestroy nor a cancel marks this store cancelled.
            store = new Playlist.PlaylistStore(playlist);

            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * The field is updated first, then the same value is persisted with a synchronous commit, so
     * it is stored before the caller broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is whatever setStatus stored last, so callers set the error status before
     * calling this; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report what the last instance wrote even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = readStatus(contextWrapper);
        return statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = readStatus(contextWrapper);
        return statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a load or save in progress as cancelled unless status is SAVING, and cancels a running
     * or pending expand, so the worker sees them as cancelled once the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isLoading() || store.isSaving()) {
                store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if (expandBuilder != null) {
            if (expandBuilder.isRunning() || expandBuilder.isPending()) {
                expandBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. LOAD and EXPAND check for cancellation
     * after their work; if cancelled, they report CANCELLED_LOADING or CANCELLED_EXPANDING through
     * an error broadcast instead of a result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING stays the status for the whole read, which isLoadingOrExpanding reports
                // to other components.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three signals turns the result into CANCELLED_LOADING: the service
                    // flag, a cancelled store, or a cancelled expand builder left from an earlier
                    // request. A null playlist with none of these gives a NOT_LOADED broadcast
                    // whose status extra says why.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expandBuilder == null || !expandBuilder.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(playlist,filename);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expand works on one base even if currentPlaylist is
                // replaced meanwhile.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (basePlaylist != null) {
                    boolean savePlaylist = false;
                     int filesArrayResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag is read for any filename except the empty string. A null filename
                    // still reads it, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this intent ran stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before the arrays are read, so a cancel during
                            // addTracks or build can reach it.
                            expandBuilder = new Playlist.PlaylistBuilder(basePlaylist.id,basePlaylist.title);
                            if (expandBuilder != null) {
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                                Playlist.PlaylistBuilder builder = expandBuilder;
                                // The expanded playlist keeps the base playlist's id, title,
                                // description, image URL, author and language; only its tracks
                                // come from the resource arrays.
                                builder.description = basePlaylist.description;
                                builder.imageUrl = basePlaylist.imageUrl;
                                builder.author = basePlaylist.author;
                                builder.language = basePlaylist.language;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();

                            }
                        }
                    }
                    // A null builder here means resources were unavailable; expandedPlaylist is
                    // then also null and the result is ERROR_EXPANDING.
                    if (expandBuilder == null || !expandBuilder.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service, the broadcast and the current playlist all use
                            // the expanded one.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastExpanded(expandedPlaylist);
                            // The save runs after the EXPANDED broadcast, and a failed save
                            // replaces the EXPANDED status with ERROR_SAVING.
                            if (savePlaylist) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylist.id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now: the last loaded or expanded playlist,
                // or one set through setCurrentPlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Sets currentPlaylist before sending, so a receiver that calls getCurrentPlaylist gets the
     * playlist named in the broadcast; the local variable is the same reference, not a copy.
     */
    private void broadcastLoaded(Playlist playlist,String filename) {
        Playlist playlistCopy = playlist;
        if (playlistCopy != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlistCopy);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistCopy.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    /**
     * Same order as broadcastLoaded: currentPlaylist is updated before the EXPANDED broadcast goes
     * out.
     */
    private void broadcastExpanded(Playlist playlist) {
        Playlist playlistCopy = playlist;
        if (playlistCopy != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlistCopy);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistCopy.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * The status extra carries the reason nothing was returned, such as STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is busy instead of
     * waiting in the queue. Every intent, cancel included, is still passed to super.onStartCommand
     * and queued; a queued cancel does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // A save in progress is left alone, so its store is not marked cancelled.
                if (store != null && status != PlaylistStatus.SAVING) {
                    store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expandBuilder != null) {
                    expandBuilder.cancel();
                }
                // Once the service stops, onDestroy repeats the cancel checks on the store and
                // builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
