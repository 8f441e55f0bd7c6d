/*
 * Shows the track-info dialog for one item using only its title and description, and blanks the
 * artist, album, year and shoutcast fields.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32771Closure17
  implements Runnable
{
  final Podcast32771 podcast;
  final AudioItem item;

  Podcast32771Closure17(Podcast32771 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Does the same dialog switch as the TrackInfo callback, but clears the pending item and the
    // task before setting the fields.
    this.podcast.removeDialog(3);
    Podcast32771.clearPendingTrackItem(this.podcast);
    Podcast32771.clearTrackInfoTask(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast32771.resetTrackInfoScroll(this.podcast);
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
