/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

final class Podcast32765Closure18 implements Runnable {
    final Podcast32765 activity;

    Podcast32765Closure18(Podcast32765 podcast32765) {
        this.activity = podcast32765;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
