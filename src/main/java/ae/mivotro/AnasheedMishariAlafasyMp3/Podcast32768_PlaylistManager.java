/*
 * Runs playlist work on an IntentService worker thread. Load intents read a saved playlist file.
 * Expand intents add tracks from string-array resources to the current playlist and can save the
 * result. Save intents write the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so static helpers such as isLoading can check
 * progress without binding to the service. Outcomes go out as local broadcasts carrying the
 * filename, playlist id or status name. A cancel intent is acted on in onStartCommand, before it
 * reaches the queue, so it can stop work that is already running.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Podcast32768_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name below; getActionPrefix returns it with a trailing
     * dot so receivers can match on it.
     */
    private static final String action = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32768.PlaylistManager";

    private static final String extraFilename = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME";
    private static final String extraFilesResId = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String extraTitlesResId = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypeResources = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extraPlaylistId = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extraStatus = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS";
    /**
     * The value is in milliseconds and must be stored as a long, because the load path reads it
     * with getLongExtra.
     */
    private static final String extraMaxAge = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only by the expand path, which uses it to decide whether to write the expanded playlist
     * to the filename extra.
     */
    private static final String extraSaveAfterLoading = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String actionLoad = action + ".action.LOAD";
    private static final String actionExpand = action + ".action.EXPAND";
    private static final String actionSave = action + ".action.SAVE";
    private static final String actionCancel = action + ".action.CANCEL";

    private static final String broadcastPlaylistLoaded = action + ".broadcast.PLAYLIST_LOADED";
    private static final String broadcastPlaylistExpanded = action + ".broadcast.PLAYLIST_EXPANDED";
    private static final String broadcastPlaylistSaved = action + ".broadcast.PLAYLIST_SAVED";
    private static final String broadcastPlaylistNotLoaded = action + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcastError = action + ".broadcast.ERROR";

    /**
     * The preferences file holds just the status enum name, under the STATUS key.
     */
    private static final String sharedPreferencesName = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32768.PlaylistManager";
    private static final String sharedPreferencesKeyStatus = "STATUS";

    /**
     * Replaced by each load or save and kept in a field so that onStartCommand and onDestroy, on
     * the main thread, can flag it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives a service instance and the static accessors can reach it; a
     * successful load or expand sets it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only in onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last setStatus call; error and not-loaded broadcasts send its name, so callers
     * must set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Podcast32768_PlaylistManager() {
        super("Podcast32768_PlaylistManager");
    }

    /**
     * Returns null unless the file opens, passes the age check and reads cleanly, and sets STALE,
     * NOT_FOUND or ERROR_LOADING to record why. If the store reports cancellation or failure, the
     * status is left as the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // Load the playlist.
        playlistStore = new Playlist.PlaylistStore();
        if (null == playlistStore)
            return playlist;

        try {
            // The time is taken before open, so the time spent opening does not count toward the
            // age.
            final long now = System.currentTimeMillis();
            playlistStore.open(this, filename);
            // We could have been cancelled.
            if (playlistStore.isCancelled() || playlistStore.hasFailed())
                return playlist;
            // Example: with maxAge 86,400,000 (one day) and a timestamp two days old, age is
            // 172,800,000, which is over the limit, so the file is reported STALE.
            final long age = now - playlistStore.timestamp;
            // We could have a negative age.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                // The playlist is older than the specified max age, so report it as stale.
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // Ok to proceed.
            playlist = playlistStore.readPlaylist(this);
            // FRESH is set only after readPlaylist returns; if it throws, one of the catch blocks
            // below sets the status instead.
            setStatus(PlaylistStatus.FRESH);
            // Ensure that AudioService has up-to-date playlist.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass of it; a missing file is reported apart from read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so any component can call this
     * with just a context, even when no service instance exists.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(sharedPreferencesName,
                        Podcast32768_PlaylistManager.MODE_PRIVATE);
        // With no stored key the result is UNKNOWN; a stored value is turned back into the enum by
        // its exact name.
        if (null != prefs && prefs.contains(sharedPreferencesKeyStatus))
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            sharedPreferencesKeyStatus, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Creates an intent that starts this service to load the playlist
     * from the given file. Results are provided via broadcast intents.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent that names this class, so only this service receives it.
        Intent sIntent = new Intent(actionLoad, null, context, Podcast32768_PlaylistManager.class);
        sIntent.putExtra(extraFilename, filename);
        // A max age of 0 disables the age check of the saved playlist.
        final long extraMaxAgeVal = 0;
        // The value is stored as a long, so getLongExtra finds it; an int extra would not match,
        // and the one-day default would apply instead.
        sIntent.putExtra(extraMaxAge, extraMaxAgeVal);
        return sIntent;
    }

    public static String getActionPrefix() {
        return action + ".";
    }

    /**
     * Lets other components choose the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise a
     * store built from the playlist writes the file, and the outcome is broadcast either as saved
     * or as an error.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the store exists, so onStartCommand and onDestroy skip flagging
        // this store as cancelled while the write runs.
        setStatus(PlaylistStatus.SAVING);

        playlistStore = new Playlist.PlaylistStore(playlist);
        if (null == playlistStore)
            return;

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Each status change goes to both the field and the preferences, keeping worker-side checks
     * and the static query helpers in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus(sharedPreferencesKeyStatus, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastPlaylistSaved);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraFilename, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs =
                getSharedPreferences(sharedPreferencesName, Podcast32768_PlaylistManager.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns; this is acceptable because it runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are optional and are added only when non-null, so receivers
     * must check for them before reading.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastError);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraStatus, status.name());
        if (null != filename)
            broadcastIntent.putExtra(extraFilename, filename);
        if (null != playlistId)
            broadcastIntent.putExtra(extraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Podcast32768_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving below, since an expand can finish
        // with a save.
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager keeps every result broadcast inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished loader work unless saving, and cancel any unfinished expansion.
        if (status != PlaylistStatus.SAVING) {
            // The store is not flagged while SAVING, so a write already in progress is not marked
            // cancelled when the service is destroyed.
            if (null != playlistStore && (playlistStore.isLoading() || playlistStore.isSaving()))
                playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so load, expand and
     * save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (actionLoad.equals(action)) {

                // LOADING is persisted before the filename is checked, so isLoading is already
                // true while loadPlaylist runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                // If the extra is absent, the default allows one day; createLoadIntent always
                // sends 0, which turns the check off.
                final long maxAge = intent.getLongExtra(extraMaxAge, TimeUnit.DAYS.toMillis(1));
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Start a new playlist loader with given filename.
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Cleanup and close if cancelled, else fall through to
                // call the BroadcastReceiver that handles the result.
                if (cancelled ||
                        (null != playlistStore && playlistStore.isCancelled()) ||
                        (null != playlistExpander && playlistExpander.isCancelled())) {
                    // Cancellation is checked after the load, whether it came from the flag, the
                    // store or a leftover expander, and it overrides any playlist that was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (null != playlist && null != playlist) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastPlaylistLoaded);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so a receiver that reacts by sending an expand
                    // or save intent finds the loaded playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(extraFilename, filename);
                    broadcastIntent.putExtra(extraPlaylistId, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastPlaylistNotLoaded);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                    // the store reported a failure without throwing.
                    broadcastIntent.putExtra(extraStatus, status.name());
                    broadcastIntent.putExtra(extraFilename, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

            } else if (actionExpand.equals(action)) {

                // Expansion needs a playlist from an earlier load or from setCurrentPlaylist;
                // without one it ends below with ERROR_EXPANDING and no ids.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (null != playlist) {
                    final String playlistId = playlist.id;
                    // Callers must supply all four resource ids, because the 0 default names no
                    // resource and getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    final int trackTypeResources = intent.getIntExtra(extraTrackTypeResources, 0);
                    final String filename = intent.getStringExtra(extraFilename);
                    // An empty filename turns the save off, but a missing one does not:
                    // savePlaylist then rejects the null and sets ERROR_SAVING.
                    final boolean saveAfterLoading =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(extraSaveAfterLoading, false);

                    Playlist extendedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {

                        final Resources resources = getResources();
                        if (null != resources) {

                            // The builder is kept in a field so that onStartCommand and onDestroy
                            // can cancel it from the main thread.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (null != playlistExpander) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResources);

                                // Merge the known data with the new data.
                                final Playlist.PlaylistBuilder expander = playlistExpander;
                                // The builder starts from the current playlist's four track arrays
                                // before addTracks receives the four resource arrays.
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;

                                extendedPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();

                            }

                        }

                    }

                    // Cleanup and close if cancelled, else fall through to
                    // call the BroadcastReceiver that handles the result.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        // A builder cancelled during addTracks or build discards the result, even
                        // if a playlist was produced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (null != extendedPlaylist) {
                        // Order matters: AudioService gets the expanded playlist first, then
                        // currentPlaylist is replaced and receivers are told, and only then is the
                        // optional save run.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Ensure that AudioService has up-to-date playlist.
                        AudioService.onPlaylistExpanded(extendedPlaylist);
                        // Notify any interested activities.
                        if (null != extendedPlaylist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcastPlaylistExpanded);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = extendedPlaylist;
                            broadcastIntent.putExtra(extraPlaylistId, extendedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Save after expanding if requested.
                        if (saveAfterLoading) {
                            // The status then moves from EXPANDED to SAVING and ends at SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            savePlaylist(extendedPlaylist, filename);
                            return;
                        }
                    } else {
                        // Reached when getResources returns null or the builder yields no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if (actionSave.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(extraFilename);
                final Playlist playlist = currentPlaylist;
                // savePlaylist applies the checks for a null playlist and an empty filename, so a
                // save with nothing loaded ends as ERROR_SAVING.
                savePlaylist(playlist, filename);

                return;

            } else if (actionCancel.equals(action)) {
                // ACTION_CANCEL has no meaning here.
                // It's handled by onStartCommand()
                return;
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * takes effect while the worker thread is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionCancel.equals(action)) {
                // Cancel now rather than when control comes out of the IntentService
                // which might be too late.
                cancelled = true;
                // A store that is saving is left alone, matching onDestroy, so only loads are
                // flagged cancelled.
                if (null != playlistStore && status != PlaylistStatus.SAVING)
                    playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                if (null != playlistExpander)
                    playlistExpander.cancel();
                // stopSelf leads to onDestroy, which cancels again; the cancel intent is still
                // passed to super and later reaches onHandleIntent, which ignores it.
                stopSelf();
            }
        }
        // The return value is whatever IntentService's own onStartCommand returns.
        return super.onStartCommand(intent, flags, startId);
    }

}
