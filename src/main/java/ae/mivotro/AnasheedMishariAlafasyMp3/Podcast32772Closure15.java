/*
 * Passes a metadata task's result for one audio item to Podcast32772.showTrackInfo. For error
 * codes -3 and -1 it keeps the message in the podcast's lastBadHtml, and it ignores any other
 * code.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32772Closure15 implements MetadataTask.TrackListener
{
   final AudioItem item;
   final Podcast32772 podcast;
   
   Podcast32772Closure15(Podcast32772 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }
   
   @Override
   public final void onTrackResult(ListenerStats listenerStats)
   {
      Podcast32772.showTrackInfo(podcast, item, listenerStats);
   }
   
   @Override
   public final void onError(String message, int errorCode)
   {
      if (errorCode == -3 || errorCode == -1)
      {
         podcast.lastBadHtml = message;
         return;
      }
   }
}
