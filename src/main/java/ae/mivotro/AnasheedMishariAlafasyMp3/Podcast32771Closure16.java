/*
 * Fills the podcast's track-info fields for one item from a TrackInfo result, then closes dialog 3
 * and opens dialog 2 to show them.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32771Closure16
  implements TrackInfoCallback
{
  final Podcast32771 podcast;
  final AudioItem item;

  Podcast32771Closure16(Podcast32771 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    Podcast32771.clearPendingTrackItem(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings;
    // title and description always come from the item.
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast32771.resetTrackInfoScroll(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast32771.clearTrackInfoTask(this.podcast);
    this.podcast.showDialog(2);
  }
}
