package ae.mivotro.AnasheedMishariAlafasyMp3;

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
 * The start command: runs the launcher under Robolectric and prints what it shows.
 * mvn -q test-compile exec:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=ae.mivotro.AnasheedMishariAlafasyMp3.Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = launcher.findViewById(android.R.id.content);
        ListView list = (ListView) content.getChildAt(0);
        System.out.println("Playlists:");
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + adapter.getItem(i));
        }
        if (adapter.getCount() == 0) {
            System.out.println("  (none)");
        }
    }
}
