/*
 * Fills the podcast's info fields for one audio item and replaces dialog 3 with dialog 2. The
 * title and description always come from the item, and a null TrackInfo leaves artist, album and
 * year empty.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

// Shows the track info dialog once the track info has been fetched
final class Podcast32772Closure16 implements TrackInfoCallback
{
   final Podcast32772 podcast;
   final AudioItem item;
   
   Podcast32772Closure16(Podcast32772 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      // Dialog 3 is removed and the pending item cleared first. All info fields are set before
      // showDialog(2) at the end.
      podcast.removeDialog(3);
      Podcast32772.clearPendingTrackItem(podcast);
      podcast.infoTitle = item.title;
      if (trackInfo != null)
      {
         podcast.infoArtist = trackInfo.artist;
         podcast.infoAlbum = trackInfo.album;
         podcast.infoYear = trackInfo.year;
      }
      else
      {
         podcast.infoArtist = "";
         podcast.infoAlbum = "";
         podcast.infoYear = "";
      }
      // The shoutcast field is always cleared, since a TrackInfo supplies only artist, album and
      // year.
      podcast.infoShoutcast = "";
      podcast.infoDescription = item.description;
      Podcast32772.resetTrackInfoScroll(podcast);
      podcast.showingInfo = true;
      Podcast32772.clearTrackInfoTask(podcast);
      podcast.showDialog(2);
   }
}
