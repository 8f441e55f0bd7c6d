/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

final class Podcast32762Closure18 implements Runnable {
    Podcast32762Closure18(final Podcast32762 podcast2) {
        podcast = podcast2;
    }

    final Podcast32762 podcast;

    @Override
    public final void run() {
        // Remove the old dialog.
        podcast.removeDialog(3);

        // The podcast serves as the toast's context.
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
