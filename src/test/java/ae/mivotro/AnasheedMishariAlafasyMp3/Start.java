/*
 * A command-line entry point that runs the single test show() through JUnitCore under the
 * RobolectricTestRunner, so an Android environment exists without a device. show() reads the
 * launcher's ListView adapter. If the family property is set, it then uses StartedServices with
 * FamilyWalkTest's helpers to open that family's list screen and, optionally, one track screen.
 * All output goes to standard output. Failures print their traces and set the exit status.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs the launcher under Robolectric and prints what it shows; with
 * -Dfamily=327NN opens that family's list and prints its tracks, with -Dtrack=N (1 = first) too
 * opens that track's screen and prints its title and status.
 * mvn -q test-compile exec:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=ae.mivotro.AnasheedMishariAlafasyMp3.Start [-Dfamily=32762 [-Dtrack=1]]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // This is set before runClasses, so the Robolectric runner sees it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when show() passed. A failed assertion or any exception gives
        // 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = launcher.findViewById(android.R.id.content);
        // This assumes the launcher's content root is a ListView; any other view makes the cast
        // throw.
        ListView list = (ListView) content.getChildAt(0);
        System.out.println("Playlists:");
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are numbered from 1 and printed by the adapter item's toString.
            System.out.println("  " + (i + 1) + ". " + adapter.getItem(i));
        }
        if (adapter.getCount() == 0) {
            System.out.println("  (none)");
        }
        String family = System.getProperty("family");
        // Without -Dfamily, only the launcher's playlists are printed.
        if (family == null) {
            return;
        }
        StartedServices services = new StartedServices();
        // The screen class name is derived from the property. For example, family=32762 gives
        // ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.
        Activity screen = FamilyWalkTest.openList(services, getClass().getPackage().getName() + ".Podcast" + family);
        System.out.println(screen.getTitle() + ":");
        int count = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            System.out.println("  " + (i + 1) + ". " + FamilyWalkTest.rowText(screen, i, R.id.row_title));
        }
        String track = System.getProperty("track");
        if (track != null) {
            // The track number is 1-based, so track=1 clicks row 0; a non-numeric value throws
            // NumberFormatException. The click only records an activity start, which services.open
            // then builds and runs.
            FamilyWalkTest.row(screen, Integer.parseInt(track) - 1).performClick();
            Activity episode = services.open(screen);
            System.out.println("Track " + track + ": " + FamilyWalkTest.text(episode, R.id.title_text));
            System.out.println("Status: " + FamilyWalkTest.text(episode, R.id.status_text));
        }
    }
}
