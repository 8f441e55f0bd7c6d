/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

final class Podcast32773Closure18
        implements Runnable {
    final Podcast32773 podcast;

    Podcast32773Closure18(Podcast32773 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
