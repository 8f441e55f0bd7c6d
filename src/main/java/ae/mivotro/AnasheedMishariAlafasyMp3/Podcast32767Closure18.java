/*
 * Dismisses dialog 3 and shows the "unable to get track info" message as a long toast (duration 1
 * is Toast.LENGTH_LONG).
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

final class Podcast32767Closure18 implements Runnable {
    final Podcast32767 activity;

    Podcast32767Closure18(Podcast32767 podcast32767) {
        this.activity = podcast32767;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
