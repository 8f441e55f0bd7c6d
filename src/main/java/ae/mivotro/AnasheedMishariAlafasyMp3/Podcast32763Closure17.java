/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and shoutcast left blank. The pending item and task are cleared before the fields are set.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32763Closure17 implements Runnable {
	final Podcast32763 outer;
	final AudioItem item;

	Podcast32763Closure17(Podcast32763 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Podcast32763.clearPendingTrackItem(outer);
		Podcast32763.clearTrackInfoTask(outer);

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		Podcast32763.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
