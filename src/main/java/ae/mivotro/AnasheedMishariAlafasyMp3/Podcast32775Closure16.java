package ae.mivotro.AnasheedMishariAlafasyMp3;

// Shows the track info dialog once the track info has arrived
final class Podcast32775Closure16 implements TrackInfoCallback
{
	private final AudioItem item;
	final Podcast32775 this$0;
	
	Podcast32775Closure16(Podcast32775 this$0, AudioItem item)
		{this.this$0 = this$0; this.item = item;}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dismisses dialog 3 before dialog 2 is shown with the collected fields.
		this$0.removeDialog(3);
		Podcast32775.clearPendingTrackItem(this$0);
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast32775.resetTrackInfoScroll(this$0);
		this$0.showingTrackInfo = true;
		Podcast32775.clearTrackInfoTask(this$0);
		this$0.showDialog(2);
	}
}
