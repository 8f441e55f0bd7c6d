/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

final class Podcast32768Closure18 implements Runnable {
	final Podcast32768 podcast;

	Podcast32768Closure18(Podcast32768 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
