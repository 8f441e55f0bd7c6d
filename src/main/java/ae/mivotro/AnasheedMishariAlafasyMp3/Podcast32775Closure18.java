/*
 * Removes dialog 3 and shows a long toast from the unable_to_get_track_info string, leaving the
 * podcast's trackInfo fields untouched.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

// Display Unable to Get Track Info message
final class Podcast32775Closure18 implements Runnable
{
	final Podcast32775 podcast;
	
	Podcast32775Closure18(Podcast32775 podcast)
		{this.podcast = podcast;}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
