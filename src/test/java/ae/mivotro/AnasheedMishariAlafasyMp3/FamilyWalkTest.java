/*
 * Walks every family's screens under Robolectric as a user would: launcher, track list, row
 * context menu, episode screen play and pause, and Up, asserting the AudioService state and screen
 * texts after each step. FAMILIES pairs each family number with its list, episode and manager
 * classes so one loop covers them all. A StartedServices object made per test carries the services
 * the screens start; after each click the test calls its run() before reading state. The remaining
 * tests use single families for a download from a local HTTP server, resuming a paused track, the
 * repeat and shuffle entries and an out-of-range track index.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Walks each family as a user would: from the launcher to its list, its rows' Play and Stop, a
 * tap to its episode and that screen's play and pause; then family 32762's own cases.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyWalkTest {

    /** A family's list screen, episode screen and playlist manager. */
    static final class Family {
        /**
         * Builds resource and file names such as Podcast32762_track_titles and
         * Podcast32762_playlist.json.
         */
        final int number;
        final Class<? extends Activity> list;
        final Class<? extends Activity> episode;
        /**
         * Reached only by reflection, for its static setCurrentPlaylist.
         */
        final Class<?> manager;

        Family(int number, Class<? extends Activity> list, Class<? extends Activity> episode, Class<?> manager) {
            this.number = number;
            this.list = list;
            this.episode = episode;
            this.manager = manager;
        }
    }

    /** The families the launcher lists; one line per family. */
    static final Family[] FAMILIES = {
        new Family(32762, Podcast32762.class, Podcast32762_Episode.class, Podcast32762_PlaylistManager.class),
        new Family(32763, Podcast32763.class, Podcast32763_Episode.class, Podcast32763_PlaylistManager.class),
        new Family(32764, Podcast32764.class, Podcast32764_Episode.class, Podcast32764_PlaylistManager.class),
        new Family(32765, Podcast32765.class, Podcast32765_Episode.class, Podcast32765_PlaylistManager.class),
        new Family(32766, Podcast32766.class, Podcast32766_Episode.class, Podcast32766_PlaylistManager.class),
        new Family(32767, Podcast32767.class, Podcast32767_Episode.class, Podcast32767_PlaylistManager.class),
        new Family(32768, Podcast32768.class, Podcast32768_Episode.class, Podcast32768_PlaylistManager.class),
        new Family(32769, Podcast32769.class, Podcast32769_Episode.class, Podcast32769_PlaylistManager.class),
        new Family(32770, Podcast32770.class, Podcast32770_Episode.class, Podcast32770_PlaylistManager.class),
        new Family(32771, Podcast32771.class, Podcast32771_Episode.class, Podcast32771_PlaylistManager.class),
        new Family(32772, Podcast32772.class, Podcast32772_Episode.class, Podcast32772_PlaylistManager.class),
        new Family(32773, Podcast32773.class, Podcast32773_Episode.class, Podcast32773_PlaylistManager.class),
        new Family(32774, Podcast32774.class, Podcast32774_Episode.class, Podcast32774_PlaylistManager.class),
        new Family(32775, Podcast32775.class, Podcast32775_Episode.class, Podcast32775_PlaylistManager.class),
    };

    /**
     * Family 32762, used for the single-family cases.
     */
    private static final Family F62 = FAMILIES[0];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh in setUp for each test.
     */
    private StartedServices services;

    @Before
    public void setUp() {
        // Every track lasts 1000 ms and prepares at once; the episode's seekbar max is checked
        // against this duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Code that checks external storage sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services = new StartedServices();
    }

    @After
    public void tearDown() {
        // The registry of loaded caches is static: it lives as long as the process.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Opens the list screen listClass from the launcher and runs the services until its rows show. */
    static Activity openList(StartedServices services, String listClass) {
        // setupActivity takes the launcher through create, start and resume.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The first child of the launcher's content root is taken as its list of titles.
        ListView titles = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The row position is the class name's index in launcher_classes; a name not listed gives
        // -1.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes)).indexOf(listClass);
        titles.performItemClick(null, position, position);
        return services.open(launcher);
    }

    static View row(Activity list, int index) {
        // Advances the main looper clock by 20 ms so posted adapter updates and layout have run
        // before the row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // getChildAt counts attached child views, so index is a position among rows laid out.
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index);
    }

    static String rowText(Activity list, int index, int id) {
        return ((TextView) row(list, index).findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the entry with that title from its context menu. */
    private static void contextEntry(Activity list, int index, int title) {
        // The row's createContextMenu fills this internal framework builder as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by title text, not by id.
            if (item.getTitle().toString().equals(list.getString(title))) {
                list.onContextItemSelected(item);
                return;
            }
        }
        // Reached only when no entry had the title.
        fail("no " + list.getString(title) + " on row " + index);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachFamilyPlaysFromItsListAndItsEpisode() {
        for (Family family : FAMILIES) {
            String name = "Podcast" + family.number;
            Activity list = openList(services, family.list.getName());
            assertEquals(family.list, list.getClass());
            // Expected titles come from the family's "<name>_track_titles" array, in order.
            String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
            List<String> shownTitles = new ArrayList<>();
            for (int i = 0; i < titles.length; i++) {
                shownTitles.add(rowText(list, i, R.id.row_title));
            }
            assertEquals(name, Arrays.asList(titles), shownTitles);
            // Opening the list leaves the family's playlist saved in app storage.
            assertTrue(name, app.getFileStreamPath(name + "_playlist.json").exists());

            // Taken once; the same instance is checked after every click below.
            AudioService audio = services.audio();
            // Plays the second row from its context menu; services.run() lets the started command
            // reach the service before the asserts.
            contextEntry(list, 1, R.string.audio_context_menu_play);
            services.run();
            assertTrue(name, audio.isPlaying() && audio.currentTrackIndex == 1);
            assertEquals(name, titles[1], audio.getCurrentItem().title);
            // The row status shows the playing string now, and an empty string once stopped.
            assertEquals(name, list.getString(R.string.cache_state_playing), rowText(list, 1, R.id.row_status));
            contextEntry(list, 1, R.string.audio_context_menu_stop);
            services.run();
            assertTrue(name, audio.isStopped());
            assertEquals(name, "", rowText(list, 1, R.id.row_status));

            row(list, 0).performClick();
            // Tapping the first row starts the episode screen, which services.open returns.
            Activity episode = services.open(list);
            assertEquals(family.episode, episode.getClass());
            // The track text reads "1 of N", e.g. "1 of 2" for a two-track family.
            assertEquals(name, titles[0] + " 1 of " + titles.length, text(episode, R.id.title_text) + " " + text(episode, R.id.track_text));
            episode.findViewById(R.id.play).performClick();
            services.run();
            assertTrue(name, audio.isPlaying() && audio.currentTrackIndex == 0 && shown(episode, R.id.pause) && !shown(episode, R.id.play));
            assertEquals(name, episode.getString(R.string.cache_state_playing), text(episode, R.id.status_text));
            // 300 ms of simulated playback before pausing, so the paused position is at least 300.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            episode.findViewById(R.id.pause).performClick();
            services.run();
            SeekBar seekBar = episode.findViewById(R.id.seekbar);
            // The seekbar shows exactly the paused position, and its max is the 1000 ms duration.
            assertTrue(name, audio.isPaused() && seekBar.getProgress() == audio.getCurrentPosition() && seekBar.getProgress() >= 300);
            assertEquals(name, episode.getString(R.string.cache_state_paused) + " 1000", text(episode, R.id.status_text) + " " + seekBar.getMax());
            assertTrue(name, shown(episode, R.id.play) && !shown(episode, R.id.pause));

            // Up on the list finishes it and starts the launcher.
            shadowOf(list).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(list).getNextStartedActivity();
            assertTrue(name, list.isFinishing() && up.getComponent().getClassName().equals(MainActivity.class.getName()));
        }
    }

    /** Hands the playlist to the family's manager, as the list does, and opens the episode on index. */
    private Activity openEpisode(Family family, Playlist playlist, int index) throws Exception {
        // setCurrentPlaylist is a private static method, so it is made accessible and invoked with
        // a null receiver.
        Method setter = family.manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        setter.setAccessible(true);
        setter.invoke(null, playlist);
        // "TRACK_INDEX" is the extra the episode screen reads for the track to show.
        Intent intent = new Intent(app, family.episode).putExtra("TRACK_INDEX", index);
        Activity episode = Robolectric.buildActivity(family.episode, intent).setup().get();
        services.run();
        return episode;
    }

    @Test
    public void episodeDownloadsARemoteTrackWithProgressAndDeletesIt() throws Exception {
        // Holds back the second half of the body until the test has seen progress.
        CountDownLatch gate = new CountDownLatch(1);
        // Only the length of the body matters.
        byte[] body = new byte[40000];
        // Port 0 lets the system pick a free loopback port, read back below for the URI.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces all 40000 bytes so the client knows the total, then sends only the first
            // half.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, 20000);
            out.flush();
            try {
                // Blocks the server's handler thread until the gate is counted down.
                gate.await();
                out.write(body, 20000, 20000);
            } catch (InterruptedException e) {
                // the test is over
            }
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
            Activity episode = openEpisode(F62, new Playlist.PlaylistBuilder("Podcast32762/remote", "Remote")
                    .addTracks(new String[] {uri}, new String[] {"Remote"}, null, new String[] {"remote"}).build(), 0);
            // A remote track that was never fetched shows the cache_state_none status.
            assertEquals("Remote " + episode.getString(R.string.cache_state_none), text(episode, R.id.title_text) + " " + text(episode, R.id.status_text));
            shadowOf(episode).clickMenuItem(R.id.download);
            // services.await reports whether the condition came true, here that the progress bar
            // appeared.
            assertTrue(services.await(() -> shown(episode, R.id.download_progress)));
            ProgressBar progress = episode.findViewById(R.id.download_progress);
            // Half the body has arrived, so progress is above zero and the status starts with
            // "Downloading".
            assertTrue(progress.getProgress() > 0 && progress.getMax() == 39 && text(episode, R.id.status_text).startsWith("Downloading"));
            // Releases the second half so the download can finish.
            gate.countDown();
            String downloaded = episode.getString(R.string.cache_state_downloaded);
            assertTrue(services.await(() -> text(episode, R.id.status_text).equals(downloaded) && !shown(episode, R.id.download_progress)));

            shadowOf(episode).clickMenuItem(R.id.delete);
            String deleted = episode.getString(R.string.status_deleted);
            assertTrue(services.await(() -> text(episode, R.id.status_text).equals(deleted)));
            AudioCacheService cache = services.cache();
            // Delete drops both the cache entry and the file at the cached path.
            assertTrue(!cache.isCached(uri) && !new File(cache.getItemPath(uri)).exists());
        } finally {
            // Counted down again so a failed assertion never leaves the handler thread waiting on
            // the gate.
            gate.countDown();
            server.stop(0);
        }
    }

    /** Taps the list's first row and shows its episode with the list stopped beneath, as the system would. */
    private ActivityController<? extends Activity> openFirstTrack(Family family, ActivityController<? extends Activity> list) {
        row(list.get(), 0).performClick();
        // The tap's intent is only recorded by the shadow; it is taken here and built into a real
        // activity below.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Pausing and stopping the list lets the test later restart and resume it through a valid
        // lifecycle.
        list.pause().stop();
        ActivityController<? extends Activity> episode = Robolectric.buildActivity(family.episode, intent).setup();
        services.run();
        return episode;
    }

    /** A track paused on its episode, left, and played again once the service is on another track resumes where it paused. */
    @Test
    public void episodeResumesAPausedTrackFromTheCachedPosition() {
        // FAMILIES[6] is family 32768.
        Family f68 = FAMILIES[6];
        ActivityController<? extends Activity> list = Robolectric.buildActivity(f68.list).setup();
        services.run();
        ActivityController<? extends Activity> episode = openFirstTrack(f68, list);
        episode.get().findViewById(R.id.play).performClick();
        services.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        episode.get().findViewById(R.id.pause).performClick();
        services.run();
        // At least 300 after the 300 ms idle.
        int paused = services.audio().getCurrentPosition();
        // Closing the episode and resuming the list returns to the list with track 0 paused.
        episode.pause().stop().destroy();
        list.restart().resume();
        services.run();
        // Playing row 1 moves the service to another track before track 0 is opened again.
        contextEntry(list.get(), 1, R.string.audio_context_menu_play);
        services.run();

        episode = openFirstTrack(f68, list);
        // Bounds the check below: paused at 310 with 4 ms elapsed since the press allows positions
        // from 310 to 314.
        long pressed = SystemClock.uptimeMillis();
        episode.get().findViewById(R.id.play).performClick();
        services.run();
        // Playback started at some moment after the press: it went on at most the time since.
        AudioService audio = services.audio();
        int position = audio.getCurrentPosition();
        assertTrue(paused + " " + position, paused >= 300 && audio.isPlaying() && audio.currentTrackIndex == 0
                && position >= paused && position <= paused + SystemClock.uptimeMillis() - pressed);
        episode.get().findViewById(R.id.pause).performClick();
        services.run();
        episode.pause().stop().destroy();
    }

    @Test
    public void listRepeatEntriesReachTheServiceAndShuffleStaysOff() {
        Activity list = openList(services, F62.list.getName());
        // Taken once; the menu entries are expected to change this same object's repeat mode.
        Playlist playing = services.audio().getPlaylist();
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        // The repeat indicator steps on from the mode in force: one track, all tracks, off.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        // The shuffle entry leaves the service's shuffle mode SEQUENTIAL.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, services.audio().getShuffleMode());
    }

    @Test
    public void episodeLaunchedWithAnInvalidTrackShowsNoTrack() throws Exception {
        // These arrays hold two tracks, so index 7 is out of range.
        Playlist playlist = new Playlist.PlaylistBuilder("Podcast32762/p", "P").fromResources(app, R.array.Podcast32762_track_files,
                R.array.Podcast32762_track_titles, R.array.Podcast32762_track_descriptions, R.array.Podcast32762_track_types).build();
        Activity episode = openEpisode(F62, playlist, 7);
        episode.findViewById(R.id.play).performClick();
        services.run();
        // Title, track and status texts are all empty, which joins to "||".
        assertEquals("||", text(episode, R.id.title_text) + "|" + text(episode, R.id.track_text) + "|" + text(episode, R.id.status_text));
        assertTrue(services.audio().isStopped());
    }
}
