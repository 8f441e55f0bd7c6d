/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info string, leaving the
 * track-info fields untouched.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.widget.Toast;

final class Podcast32771Closure18
  implements Runnable
{
  final Podcast32771 podcast;

  Podcast32771Closure18(Podcast32771 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
