/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

final class Podcast32764Closure18 implements Runnable {
    final Podcast32764 owner;
    Podcast32764Closure18(Podcast32764 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
