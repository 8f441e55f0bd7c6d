package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

// Reports that the track info could not be fetched
final class Podcast32772Closure18 implements Runnable
{
   final Podcast32772 podcast;
   
   Podcast32772Closure18(Podcast32772 podcast)
   {
      this.podcast = podcast;
   }
   
   @Override
   public final void run()
   {
      podcast.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
   }
}
