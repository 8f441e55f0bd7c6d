/*
 * Shows the track info dialog for the captured item with only its title and description, blanking
 * artist, album, year and shoutcast text. Before filling the fields it removes dialog 3 and clears
 * the pending item and task.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

/**
 * Shows the track info dialog without any retrieved metadata.
 */
final class Podcast32766Closure17 implements Runnable
{
	final Podcast32766 outer;
	final AudioItem item;
	
	Podcast32766Closure17(Podcast32766 podcast, AudioItem audioItem)
	{
		this.outer = podcast;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Podcast32766.clearPendingTrackItem(this.outer);
		Podcast32766.clearTrackInfoTask(this.outer);
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.yearText = "";
		this.outer.shoutcastText = "";
		this.outer.descriptionText = this.item.description;
		Podcast32766.resetTrackInfoScroll(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
