/*
 * Exercises each Podcast327nn_PlaylistManager IntentService, found by name through reflection, for
 * nn from 61 to 75. use() points the fields at one manager and registers a receiver that logs its
 * broadcast names; intent() builds its action intents; run() handles one intent and returns the
 * broadcasts together with the STATUS the manager stores in shared preferences. Each manager's
 * static current playlist is read and set through current(). The tests cover expand, save and load
 * round trips, each load failure status, and AudioItem parceling and Playlist movement.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives each of the 15 playlist managers through its intents as a list screen does. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String PKG = "ae.mivotro.AnasheedMishariAlafasyMp3.";
    /**
     * Extra keys share one prefix across all managers, while actions carry a per-manager prefix.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private Class<? extends IntentService> manager;
    private String prefix;
    private String file;

    private void use(int nn) throws Exception {
        // nn 62 gives Podcast32762_PlaylistManager; asSubclass fails at once if the class is not
        // an IntentService.
        manager = Class.forName(PKG + "Podcast327" + nn + "_PlaylistManager").asSubclass(IntentService.class);
        // Actions and broadcasts start with this, e.g. an action ending in
        // "Podcast32762.PlaylistManager.action.LOAD".
        prefix = PKG + "Podcast327" + nn + ".PlaylistManager.";
        file = "Podcast327" + nn + "_playlist.json";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts off the prefix plus "broadcast." (10 characters), leaving names such as
                // "PLAYLIST_SAVED".
                received.add(intent.getAction().substring(prefix.length() + 10));
            }
        }, filter);
    }

    /** The manager's static setter (arg) or getter (no arg) of its current playlist. */
    private Playlist current(Playlist... arg) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            // With no argument the static method returning Playlist is picked; with one, the
            // static method taking a Playlist.
            if (Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == arg.length
                    && (arg.length == 0 ? m.getReturnType() == Playlist.class : m.getParameterTypes()[0] == Playlist.class)) {
                m.setAccessible(true);
                // The Object[] cast spreads arg as the argument list rather than passing the array
                // as one argument.
                return (Playlist) m.invoke(null, (Object[]) arg);
            }
        }
        throw new AssertionError(manager + " has no current playlist");
    }

    private Intent intent(String action) {
        // The explicit component sends the intent to this manager; every action carries the file
        // name.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", file);
    }

    /** Runs the intent and returns the broadcasts it sent and the stored status. */
    private String run(IntentServiceController<? extends IntentService> service) {
        received.clear();
        service.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The preferences name is the prefix without its trailing dot; STATUS reads null if never
        // written.
        return received + " " + app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    private String run(Intent intent) {
        return run(Robolectric.buildIntentService(manager, intent).create());
    }

    private int array(String family, String name) {
        return app.getResources().getIdentifier(family + "_track_" + name, "array", app.getPackageName());
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        for (int nn = 61; nn <= 75; nn++) {
            use(nn);
            // Math.max maps nn 61 onto the 32762 resources and folder; every other nn uses its
            // own.
            String family = "Podcast327" + Math.max(nn, 62);
            Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(app);
            base.id = family + "/podcast_playlist";
            base.author = "Author";
            base.link = "http://127.0.0.1/";
            // The base playlist has id, author and link but no tracks; EXPAND fills them from the
            // arrays.
            current(base.build());
            Intent expand = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", array(family, "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(family, "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(family, "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(family, "types"));
            // With SAVE_AFTER_EXPANDING the manager expands and then saves, ending with status
            // SAVED.
            assertEquals(nn + "", "[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", run(expand));
            Playlist expanded = current();
            assertTrue(app.getFileStreamPath(file).exists());

            // The cast makes the varargs call pass one null argument, so the setter runs; a bare
            // null would make arg itself null.
            current((Playlist) null);
            assertEquals(nn + "", "[PLAYLIST_LOADED] FRESH", run(intent("LOAD")));
            Playlist loaded = current();
            // Loading builds a new object equal to the expanded one, and AudioService's
            // loadedPlaylist is that same object.
            assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded) && audioService.loadedPlaylist == loaded);
            // Folder and classNameFragment both equal the family part of the id.
            assertEquals(Arrays.asList(expanded.author, expanded.link, family, family), Arrays.asList(loaded.author, loaded.link, loaded.folder, loaded.classNameFragment));
            assertEquals(2, loaded.size());
            for (int i = 0; i < 2; i++) {
                assertEquals(expanded.getItemUri(i), loaded.getItemUri(i));
                assertEquals("Nasheed " + (i + 1), loaded.getItem(i).title);
                assertTrue(loaded.getItem(i).isAsset());
                // Opening throws if the asset is missing, failing the test.
                app.getAssets().open(loaded.folder + "/" + loaded.getItemUri(i)).close();
            }
        }
    }

    @Test
    public void loadReportsMissingStaleCorruptAndCancelled() throws Exception {
        for (int nn = 61; nn <= 75; nn++) {
            use(nn);
            app.deleteFile(file);
            // With the file deleted, LOAD reports NOT_FOUND.
            assertEquals(nn + "", "[PLAYLIST_NOT_LOADED] NOT_FOUND", run(intent("LOAD")));

            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast327" + nn + "/p", "Title");
            current(builder.addTracks(new String[] {"http://127.0.0.1/a.mp3"}, null, null, new String[] {"remote"}).build());
            assertEquals(nn + "", "[PLAYLIST_SAVED] SAVED", run(intent("SAVE")));
            // Sleeping 5 ms makes sure the 2 ms max age below is exceeded.
            Thread.sleep(5);
            current((Playlist) null);
            assertEquals(nn + "", "[PLAYLIST_NOT_LOADED] STALE", run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 2L)));
            assertNull(current());

            IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, intent("LOAD")).create();
            // CANCEL reaches onStartCommand before the controller's LOAD intent is handled, so the
            // load ends CANCELLED_LOADING with no playlist set.
            service.get().onStartCommand(intent("CANCEL"), 0, 1);
            assertTrue(nn + "", run(service).endsWith(" CANCELLED_LOADING"));
            assertNull(current());

            OutputStream out = app.openFileOutput(file, 0);
            // A first line with timestamp 1, then a truncated JSON body.
            out.write("{\"timestamp\":1}\n[{".getBytes("UTF-8"));
            out.close();
            // With max age 0 no STALE is reported for the old timestamp; the broken body gives
            // ERROR_LOADING and no PLAYLIST_LOADED.
            assertTrue(nn + "", run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)).endsWith(" ERROR_LOADING"));
            assertFalse(received.contains("PLAYLIST_LOADED"));
        }
    }

    @Test
    public void audioItemKeepsItsKindThroughAParcelAndPlaylistMovesByItsModes() {
        Playlist playlist = new Playlist.PlaylistBuilder("P/p", "T").addTracks(new String[] {"a", "b", "c"},
                new String[] {"A", "B", "C"}, null, new String[] {"stream", "file", "remote"}).build();
        for (int i = 0; i < 3; i++) {
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(playlist.getItem(i), 0);
            // Rewinds to the start so the item is read back from the beginning of the parcel.
            parcel.setDataPosition(0);
            AudioItem item = parcel.readParcelable(AudioItem.class.getClassLoader());
            assertTrue(item.isSameItem(playlist.getItem(i)) && item.title.equals(playlist.getItem(i).title));
            // The types "stream", "file" and "remote" map one to one onto isLiveStream,
            // isLocalFile and isRemote.
            assertEquals(Arrays.asList(i == 0, i == 1, i == 2), Arrays.asList(item.isLiveStream(), item.isLocalFile(), item.isRemote()));
        }
        // Two advances leave index 1, so a new playlist starts before its first track.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL) && playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        // At the last track with repeat OFF, advancing fails.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS advancing wraps from the last track to 0, and previous from 0 wraps
        // back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL) && playlist.isCurrent(0));
        assertTrue(playlist.previous() && playlist.isCurrent(2) && playlist.indexOf("b") == 1);
    }
}
