/*
 * Fills the podcast's trackInfo fields from the item and the looked-up result, leaving artist,
 * album and year empty when the result is null. It then clears the pending item and info task and
 * swaps dialog 3 for dialog 2, and the Shoutcast field is blanked in every case.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

// Shows the track info dialog once the track info has arrived
final class Podcast32775Closure16 implements TrackInfoCallback
{
	private final AudioItem item;
	final Podcast32775 podcast;
	
	Podcast32775Closure16(Podcast32775 podcast, AudioItem item)
		{this.podcast = podcast; this.item = item;}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		Podcast32775.clearPendingTrackItem(podcast);
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else podcast.trackInfoArtist = podcast.trackInfoAlbum = podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast32775.resetTrackInfoScroll(podcast);
		podcast.showingTrackInfo = true;
		Podcast32775.clearTrackInfoTask(podcast);
		podcast.showDialog(2);
	}
}
