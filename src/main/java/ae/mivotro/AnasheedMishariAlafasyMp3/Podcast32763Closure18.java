/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

final class Podcast32763Closure18 implements Runnable {
	final Podcast32763 outer;

	Podcast32763Closure18(Podcast32763 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
