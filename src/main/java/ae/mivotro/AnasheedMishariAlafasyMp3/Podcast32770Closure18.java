/*
 * Runnable that closes dialog 3 on Podcast32770 and shows a long toast with the
 * unable_to_get_track_info string, using the podcast as its Context.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

final class Podcast32770Closure18
        implements Runnable {
    final Podcast32770 podcast;

    Podcast32770Closure18(Podcast32770 podcast1) {
        podcast = podcast1;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
