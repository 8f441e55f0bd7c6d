package ae.mivotro.AnasheedMishariAlafasyMp3;

// shows the track info dialog without any loaded track info
final class Podcast32774Closure17 implements Runnable
{
	final Podcast32774 podcast;
	final AudioItem item;
	Podcast32774Closure17(Podcast32774 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run()
	{
		// Same result as a load with no track info, except that clearTrackInfoTask runs before the fields
		// are set, not after.
		podcast.removeDialog(3);

		Podcast32774.clearPendingTrackItem(podcast);

		Podcast32774.clearTrackInfoTask(podcast);

		podcast.trackInfoTitle = item.title;
		// Empty strings replace values left from an earlier track.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";

		podcast.trackInfoDescription = item.description;

		Podcast32774.resetTrackInfoScroll(podcast);

		podcast.showingTrackInfo = true;

		podcast.showDialog(2);
	}
}
