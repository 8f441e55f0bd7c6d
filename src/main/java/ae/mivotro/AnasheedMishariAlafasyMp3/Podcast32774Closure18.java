package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

// reports that the track info could not be retrieved
final class Podcast32774Closure18 implements Runnable
{
	final Podcast32774 podcast;
	Podcast32774Closure18(Podcast32774 podcast)
	{
		this.podcast = podcast;
	}
	@Override
	public final void run()
	{
		// The dialog with ID 3 is closed before the failure toast appears.
		podcast.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
