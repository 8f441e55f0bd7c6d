/*
 * Shows dialog 2 for one audio item with no fetched track info. It removes dialog 3, clears the
 * pending item and the info task, and fills only the item's title and description.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

// Shows the track info dialog with only the item's own title and description
final class Podcast32772Closure17 implements Runnable
{
   final Podcast32772 podcast;
   final AudioItem item;
   
   Podcast32772Closure17(Podcast32772 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      podcast.removeDialog(3);
      Podcast32772.clearPendingTrackItem(podcast);
      Podcast32772.clearTrackInfoTask(podcast);
      podcast.infoTitle = item.title;
      podcast.infoArtist = "";
      podcast.infoAlbum = "";
      podcast.infoYear = "";
      podcast.infoShoutcast = "";
      podcast.infoDescription = item.description;
      // Scroll reset and showingInfo are set before showDialog(2), in the same order used when
      // track info was fetched.
      Podcast32772.resetTrackInfoScroll(podcast);
      podcast.showingInfo = true;
      podcast.showDialog(2);
   }
}
