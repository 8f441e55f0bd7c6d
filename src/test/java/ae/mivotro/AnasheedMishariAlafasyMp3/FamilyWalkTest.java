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
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        final int number;
        final Class<? extends Activity> list;
        final Class<? extends Activity> episode;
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
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private StartedServices services;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services = new StartedServices();
    }

    /** Opens the family's list from the launcher and runs the services until its rows show. */
    static Activity openList(StartedServices services, Family family) {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView titles = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes)).indexOf(family.list.getName());
        titles.performItemClick(null, position, position);
        return services.open(launcher);
    }

    private static View row(Activity list, int index) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index);
    }

    static String rowText(Activity list, int index, int id) {
        return ((TextView) row(list, index).findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the entry with that title from its context menu. */
    private static void contextEntry(Activity list, int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(list.getString(title))) {
                list.onContextItemSelected(item);
                return;
            }
        }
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
            Activity list = openList(services, family);
            assertEquals(family.list, list.getClass());
            String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
            List<String> shownTitles = new ArrayList<>();
            for (int i = 0; i < titles.length; i++) {
                shownTitles.add(rowText(list, i, R.id.row_title));
            }
            assertEquals(name, Arrays.asList(titles), shownTitles);
            assertTrue(name, app.getFileStreamPath(name + "_playlist.json").exists());

            AudioService audio = services.audio();
            contextEntry(list, 1, R.string.audio_context_menu_play);
            services.run();
            assertTrue(name, audio.isPlaying() && audio.currentTrackIndex == 1);
            assertEquals(name, titles[1], audio.getCurrentItem().title);
            assertEquals(name, list.getString(R.string.cache_state_playing), rowText(list, 1, R.id.row_status));
            contextEntry(list, 1, R.string.audio_context_menu_stop);
            services.run();
            assertTrue(name, audio.isStopped());
            assertEquals(name, "", rowText(list, 1, R.id.row_status));

            row(list, 0).performClick();
            Activity episode = services.open(list);
            assertEquals(family.episode, episode.getClass());
            assertEquals(name, titles[0] + " 1 of " + titles.length, text(episode, R.id.title_text) + " " + text(episode, R.id.track_text));
            episode.findViewById(R.id.play).performClick();
            services.run();
            assertTrue(name, audio.isPlaying() && audio.currentTrackIndex == 0 && shown(episode, R.id.pause) && !shown(episode, R.id.play));
            assertEquals(name, episode.getString(R.string.cache_state_playing), text(episode, R.id.status_text));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            episode.findViewById(R.id.pause).performClick();
            services.run();
            SeekBar seekBar = episode.findViewById(R.id.seekbar);
            assertTrue(name, audio.isPaused() && seekBar.getProgress() == audio.getCurrentPosition() && seekBar.getProgress() >= 300);
            assertEquals(name, episode.getString(R.string.cache_state_paused) + " 1000", text(episode, R.id.status_text) + " " + seekBar.getMax());
            assertTrue(name, shown(episode, R.id.play) && !shown(episode, R.id.pause));

            shadowOf(list).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(list).getNextStartedActivity();
            assertTrue(name, list.isFinishing() && up.getComponent().getClassName().equals(MainActivity.class.getName()));
        }
    }
}
