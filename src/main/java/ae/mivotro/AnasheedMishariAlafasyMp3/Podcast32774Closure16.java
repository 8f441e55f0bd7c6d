/*
 * Fills the podcast's track-info fields for an item once its info arrives. It removes dialog 3,
 * clears the pending item, and sets the title and description from the item. Artist, album and
 * year come from trackInfo, or are empty strings when it is null, and the shoutcast field is
 * always emptied. It then resets the scroll, marks the info as showing, clears the task and shows
 * dialog 2.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

// shows the track info dialog once the track info is loaded
final class Podcast32774Closure16 implements TrackInfoCallback
{
	final Podcast32774 podcast;
	final AudioItem item;
	Podcast32774Closure16(Podcast32774 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);

		Podcast32774.clearPendingTrackItem(podcast);

		podcast.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";

		podcast.trackInfoDescription = item.description;

		Podcast32774.resetTrackInfoScroll(podcast);

		podcast.showingTrackInfo = true;

		Podcast32774.clearTrackInfoTask(podcast);

		podcast.showDialog(2);
	}
}
