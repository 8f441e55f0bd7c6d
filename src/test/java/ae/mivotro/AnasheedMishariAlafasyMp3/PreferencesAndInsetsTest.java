/*
 * Robolectric tests for two parts of the UI: the settings screen's play-mode list and the two
 * scrim inset layouts. The first test opens PodcastPreferences, finds its preference fragment and
 * checks that the list's summary and the play mode read back through getDefaultPlayMode follow
 * each value set. The second test builds both layouts from one attribute set with a red
 * insetForeground. It then draws each layout into a bitmap before and after fitSystemWindows and
 * samples pixels inside and outside the inset bands.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndInsetsTest {

    @Test
    public void playModePreferenceShowsAndChangesTheDefaultPlayMode() {
        // setupActivity takes the activity through create, start and resume, so the fragment is
        // already attached when findFragmentById runs.
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With no value stored yet, the test expects the list to show Stream and
        // getDefaultPlayMode to map it to PlayerType.STREAM.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // The test expects the value set here to be stored where getDefaultPlayMode reads it, and
        // the summary to switch to the matching entry label.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void insetLayoutsDrawTheScrimOverTheInsetsOnlyAfterFitSystemWindows() {
        // An opaque red foreground lets drawn scrim pixels be compared directly with Color.RED.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        android.app.Activity activity = Robolectric.setupActivity(android.app.Activity.class);
        View[] layouts = {new ScrimInsetsFrameLayout(activity, attributes),
                new ScrimInsetsLinearLayout(activity, attributes)};
        for (View layout : layouts) {
            // Before any insets arrive, the layout skips its own drawing, so a freshly created
            // ARGB_8888 bitmap keeps its transparent 0 at (50,5).
            assertTrue(layout.willNotDraw());
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            assertEquals(0, bitmap.getPixel(50, 5));

            // A top inset of 10 and a bottom inset of 20 in a 100 px high layout should paint rows
            // 0 to 9 and 80 to 99. So y=5 and y=90 fall inside the bands and y=50 falls between
            // them.
            Rect insets = new Rect(0, 10, 0, 20);
            // fitSystemWindows is called through each concrete class, because the two layouts
            // share no type here that declares it.
            if (layout instanceof ScrimInsetsFrameLayout) {
                assertTrue(((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets));
            } else {
                assertTrue(((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets));
            }
            assertFalse(layout.willNotDraw());
            layout.draw(new Canvas(bitmap));
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
            assertEquals(0, bitmap.getPixel(50, 50));
        }
    }
}
