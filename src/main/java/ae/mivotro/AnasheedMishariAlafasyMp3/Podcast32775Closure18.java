package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

// Display Unable to Get Track Info message
final class Podcast32775Closure18 implements Runnable
{
	final Podcast32775 this$0;
	
	Podcast32775Closure18(Podcast32775 this$0)
		{this.this$0 = this$0;}
	
	@Override
	public final void run()
	{
		// Dismisses dialog 3 first so the message is not hidden behind it.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
