package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Podcast32766Closure18 implements Runnable
{
	final Podcast32766 outer;
	
	Podcast32766Closure18(Podcast32766 podcast)
	{
		this.outer = podcast;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is dismissed before the toast appears, so the dialog does not stay open after
		// the failure.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
