package ae.mivotro.AnasheedMishariAlafasyMp3;

// Shows the track info dialog without extra track info
final class Podcast32775Closure17 implements Runnable
{
	private final AudioItem item;
	final Podcast32775 this$0;
	
	Podcast32775Closure17(Podcast32775 this$0, AudioItem item)
		{this.this$0 = this$0; this.item = item;}
	
	@Override
	public final void run()
	{
		// Same steps as the callback for received track info, but artist, album and year are
		// always left empty.
		this$0.removeDialog(3);
		Podcast32775.clearPendingTrackItem(this$0);
		Podcast32775.clearTrackInfoTask(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast32775.resetTrackInfoScroll(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
