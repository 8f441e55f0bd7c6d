/*
 * Loads, expands and saves playlists on an IntentService worker thread. Each stage is recorded as
 * a PlaylistStatus, both in a field and in a private SharedPreferences file, so other components
 * can query it through the static readStatus helpers. A load intent reads a playlist through
 * PlaylistStore, checks its age and, on success, keeps it in the static lastPlaylist. An expand
 * intent builds a new playlist from lastPlaylist plus four string-array resources with
 * PlaylistBuilder, hands it to AudioService and may save it, while a save intent writes
 * lastPlaylist, so a successful load must come first. Outcomes go out as local broadcasts, and a
 * cancel intent is acted on in onStartCommand by marking the current loader and builder cancelled.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import ae.mivotro.AnasheedMishariAlafasyMp3.Playlist.PlaylistBuilder;
import ae.mivotro.AnasheedMishariAlafasyMp3.Playlist.PlaylistStore;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast32763_PlaylistManager extends IntentService {

    // intent actions
    private static final String LOAD_PLAYLIST_ACTION = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32763.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32763.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32763.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32763.PlaylistManager.action.CANCEL";

    // broadcast actions
    private static final String PLAYLIST_SAVED_BROADCAST = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32763.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32763.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32763.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Every failure and cancellation, whether loading, expanding or saving, is reported under this
     * one action; receivers tell them apart by the STATUS extra.
     */
    private static final String EXPANDING_ERROR_BROADCAST = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32763.PlaylistManager.broadcast.ERROR";

    // Status name used when reading or writing SharedPreferences
    private static final String STATUS_PREFS_KEY = "STATUS";

    // Intent extra keys
    private static final String EXTRA_PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.";
    /**
     * Extra keys use EXTRA_PREFIX, which lacks the Podcast32763 segment found in the action and
     * broadcast names, so getActionPrefix does not match them.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Lifecycle state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand and read by the worker thread in onHandleIntent, hence volatile;
     * nothing in this class resets it, so after a cancel every later load or expand in the same
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;

    // Components used for loading, saving and expanding
    private volatile PlaylistStore loader;
    /**
     * loader and expander are replaced on each load, save or expand, and onStartCommand and
     * onDestroy read them to cancel whatever is in flight.
     */
    private volatile PlaylistBuilder expander;

    /**
     * Static, so it outlives a single service instance; it is set by a successful load, a
     * successful expand or setLastPlaylist, and it is the input for expand and save intents.
     */
    private static Playlist lastPlaylist;

    // Objects used to send broadcasts
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Podcast32763_PlaylistManager() {
        super("Podcast32763_PlaylistManager");
    }

    /**
     * Matches the start of the action and broadcast strings, not the extra keys.
     */
    public static String getActionPrefix() {
        return "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32763.PlaylistManager.";
    }


    /**
     * The field serves broadcasts from this instance, and the persisted copy serves readStatus
     * callers in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        // This file name must match the one in readStatus, or the status helpers would always see
        // UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32763.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the next step on
                // the worker thread runs.
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status has been written yet; a stored value must be a PlaylistStatus
     * constant name, as saveStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32763.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {

            if (prefs.contains(STATUS_PREFS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;

    }

    /**
     * Load intents that omit the max-age extra default to 86400000 ms (one day) in onHandleIntent;
     * this builder passes 0, so an existing file is read whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {

        // a MAX_AGE_MILLISECS of 0 disables the staleness check
        Intent loadIntent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Podcast32763_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        loadIntent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;

    }

    static void setLastPlaylist(Playlist playlist) {
        Podcast32763_PlaylistManager.lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return Podcast32763_PlaylistManager.lastPlaylist;
    }

    /**
     * These helpers read the persisted status, so a service stopped mid-load leaves LOADING in
     * place until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // initialize the broadcastManager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // cancel any in-progress loading, but do *not* cancel saving
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = PlaylistStore.LoaderState.CANCELLED;
        }
        // cancel any in-progress expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService hands over one intent at a time on its worker thread, so load, expand and
        // save never overlap within this instance.
        if (intent != null) {

            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);

                // Get the filename and MAX_AGE_MILLISECS from the intent extras
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra, a playlist older than 86400000 ms (24 hours) counts as stale.
                final long MAX_AGE_MILLISECS = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);

                // A null or empty filename skips the store entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    // Load the playlist
                    final Playlist playlist = this.loadPlaylist(filename, MAX_AGE_MILLISECS);

                    // Cancellation wins even if a playlist was read; expander here may be one left
                    // over from an earlier expand intent.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {

                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {
                            // Broadcast that the playlist has loaded
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes the source for later expand and save
                            // intents.
                            lastPlaylist = playlist;
                            loadedIntent.putExtra(FILENAME_EXTRA, filename);
                            loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }

                    } else {

                        // Broadcast that the playlist was *not* loaded
                        Intent notLoadedIntent = new Intent();
                        // The status extra lets receivers tell, for example, STALE from NOT_FOUND
                        // or ERROR_LOADING, since all of them return a null playlist.
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // include the status and filename in the intent
                        notLoadedIntent.putExtra(STATUS_EXTRA, this.status.name());
                        notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }

                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }


            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Needs a prior successful load or setLastPlaylist; with none, the intent ends as
                // ERROR_EXPANDING and the error broadcast carries no id.
                Playlist xmlPlaylist = lastPlaylist;
                String xmlPlaylistId = null;
                if (xmlPlaylist != null) {

                    xmlPlaylistId = xmlPlaylist.id;

                    // Get the resource ids from the intent extras
                    final int FILES_RES_ID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int TITLES_RES_ID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                    // Get the filename from the intent extra
                    String filename = intent.getStringExtra(FILENAME_EXTRA);

                    // Unless the filename is empty, save after expanding if the
                    // SAVE_AFTER_EXPANDING_EXTRA extra asks for it
                    boolean savePlaylist = false;
                    // A null filename passes this check, so the save flag is still read;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the build entirely.
                    if (this.cancelled) {

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, xmlPlaylist.id);
                        return;

                    } else if (xmlPlaylist != null) {

                        final Resources resources = getResources();
                        if (resources != null) {

                            // The builder gets only the id and title here; the other header fields
                            // are copied from the loaded playlist just below.
                            this.expander = new PlaylistBuilder(xmlPlaylist.id, xmlPlaylist.title);

                            if (this.expander != null) {

                                // Get the file names, song titles, song descriptions, and track types from the resources
                                final String[] file_names = resources.getStringArray(FILES_RES_ID);
                                final String[] song_titles = resources.getStringArray(TITLES_RES_ID);
                                final String[] song_descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                final String[] track_types = resources.getStringArray(TRACK_TYPES_RES_ID);

                                // Set the expander's fields with values from the loaded playlist
                                this.expander.description = xmlPlaylist.description;
                                this.expander.link = xmlPlaylist.link;
                                this.expander.author = xmlPlaylist.author;
                                this.expander.imageUrl = xmlPlaylist.imageUrl;

                                // Expand the playlist
                                playlist = this.expander.addTracks(file_names, song_titles,
                                        song_descriptions, track_types).build();
                            }
                        }
                    }

                    // The builder can be cancelled from onStartCommand while addTracks or build is
                    // running.
                    if (this.expander != null && this.expander.isCancelled()) {

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, xmlPlaylistId);

                    } else if (playlist != null) {

                        // Status becomes EXPANDED before AudioService and receivers are told; a
                        // following save moves it on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // Passes the expanded result to the audio service.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            // Broadcast that the playlist has expanded
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing lastPlaylist means a later save intent writes the expanded
                            // version.
                            lastPlaylist = playlist;
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs on this same worker thread after the broadcast, so
                        // receivers see the expanded broadcast before the saved one.
                        if (savePlaylist) {

                            // Save the playlist
                            this.savePlaylist(playlist, filename);
                        }

                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, xmlPlaylistId);
                    }

                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {

                // Saves whatever lastPlaylist holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                // Get the filename from the intent extra
                String filename = intent.getStringExtra(FILENAME_EXTRA);

                // Save the playlist
                this.savePlaylist(lastPlaylist, filename);

            } else if (CANCEL_ACTION.equals(action)) {
                // nothing needs to be done here when the CANCEL_ACTION is received
            }

        }

    }

    // Loads the playlist stored in filename. Assumes filename is not null.
    private Playlist loadPlaylist(String filename, long MAX_AGE_MILLISECS) {

        Playlist playlist = null;

        // A fresh store per call means onStartCommand and onDestroy always cancel the one in use.
        this.loader = new PlaylistStore();
        if (this.loader != null) {

            try {
                // The time is taken before open, so time spent opening is not counted in the age.
                long current_time = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancel without a failure leaves the status at LOADING and returns null; the
                // cancellation check in onHandleIntent then reports it.
                if (loader.isCancelled() || loader.hasFailed()) {

                    // playlist load was cancelled or an error occurred loading the playlist
                    if (loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // check to see if the playlist is stale
                    long playlistAge = current_time - loader.timestamp;

                    // Example: a timestamp of 10000, a current time of 90000000 and a maximum of
                    // 86400000 give an age of 89990000, which is over the maximum, so the result
                    // is STALE and null. A timestamp in the future also counts as stale, and a
                    // maximum of 0 skips the check.
                    if (MAX_AGE_MILLISECS > 0 && (playlistAge < 0 || playlistAge > MAX_AGE_MILLISECS)) {

                        // playlist exists, but is stale
                        this.setStatus(PlaylistStatus.STALE);

                    } else {
                        // playlist is fresh
                        playlist = loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);

                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Saves playlist to filename.
    private void savePlaylist(Playlist playlist, String filename) {

        // saved stays false on every failure path, including an IOException, so exactly one error
        // report is sent at the end.
        boolean saved = false;
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {

            this.setStatus(PlaylistStatus.SAVING);

            // create a PlaylistStore in order to be able to save the playlist
            this.loader = new PlaylistStore(playlist);
            // The loader now wraps the playlist being written; while status is SAVING, a cancel
            // intent and onDestroy leave it alone.
            if (loader != null) {

                try {
                    this.loader.save(this, filename);
                    saved = true;
                    this.setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast is sent only after save returns without throwing.
                    broadcastSaved(filename);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (saved == false) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME_EXTRA, filename);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this so that
     * receivers see the right outcome.
     */
    private void broadcastError(String filename, String playlistId) {
        // send a broadcast that an error occurred
        Intent errorIntent = new Intent();
        errorIntent.setAction(EXPANDING_ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches a
     * task already running on the worker thread; the queued cancel intent itself is then a no-op
     * in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL_ACTION.equals(action)) {
                // cancel any in-progress loading or expanding
                this.cancelled = true;
                // A save in progress is never cancelled, matching onDestroy.
                if (loader != null && this.status != PlaylistStatus.SAVING) {
                    loader.state = PlaylistStore.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also brings it to onDestroy, which repeats the cancel
                // checks.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
