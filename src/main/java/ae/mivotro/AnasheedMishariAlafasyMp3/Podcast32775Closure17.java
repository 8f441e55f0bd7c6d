/*
 * Follows the same dialog setup as Podcast32775Closure16 but with no looked-up data: artist,
 * album, year and Shoutcast are blanked, and only the item's title and description are filled in
 * before dialog 3 gives way to dialog 2.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

// Shows the track info dialog without extra track info
final class Podcast32775Closure17 implements Runnable
{
	private final AudioItem item;
	final Podcast32775 podcast;
	
	Podcast32775Closure17(Podcast32775 podcast, AudioItem item)
		{this.podcast = podcast; this.item = item;}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Podcast32775.clearPendingTrackItem(podcast);
		Podcast32775.clearTrackInfoTask(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = podcast.trackInfoAlbum = podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast32775.resetTrackInfoScroll(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
