/*
 * Fills the outer object's track fields from a TrackInfo result, then removes dialog 3 and shows
 * dialog 2, clearing the pending item and task along the way. A null info blanks artist, album and
 * year; title and description always come from the captured item.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

/**
 * Show the results contained in the TrackInfo object.
 */
final class Podcast32766Closure16 implements TrackInfoCallback
{
	final Podcast32766 outer;
	final AudioItem item;
	
	Podcast32766Closure16(Podcast32766 podcast, AudioItem audioItem)
	{
		this.outer = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Podcast32766.clearPendingTrackItem(this.outer);
		this.outer.trackTitle = this.item.title;
		if (info != null)
		{
			this.outer.trackArtist = info.artist;
			this.outer.trackAlbum = info.album;
			this.outer.yearText = info.year;
		}
		else
		{
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.yearText = "";
		}
		this.outer.shoutcastText = "";
		this.outer.descriptionText = this.item.description;
		
		Podcast32766.resetTrackInfoScroll(this.outer);
		this.outer.showingTrackInfo = true;
		
		Podcast32766.clearTrackInfoTask(this.outer);
		this.outer.showDialog(2);
	}
}
