/*
 * Removes dialog 3 from the activity, then shows a long toast using the unable_to_get_track_info
 * string resource.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

/**
 * Reports an error attempting to get track info.
 *
 */
final class Podcast32769Closure18 implements Runnable 
{
	final Podcast32769 activity;
	
    Podcast32769Closure18(Podcast32769 activity) 
    { 
    	super();
    	this.activity = activity;
    }
    
    @Override
    public final void run() 
    {
    	activity.removeDialog(3);
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
