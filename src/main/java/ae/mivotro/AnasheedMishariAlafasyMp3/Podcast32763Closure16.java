/*
 * Fills the outer screen's track-info fields from the captured item and the received TrackInfo,
 * then removes dialog 3 and shows dialog 2.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32763Closure16 implements TrackInfoCallback {
	final Podcast32763 outer;
	final AudioItem item;

	Podcast32763Closure16(Podcast32763 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		outer.removeDialog(3);
		Podcast32763.clearPendingTrackItem(outer);
		outer.infoTitle = item.title;
		// A null track blanks artist, album and year, so no values from an earlier item remain.
		if (track != null) {
			outer.infoArtist = track.artist;
			outer.infoAlbum = track.album;
			outer.infoYear = track.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		Podcast32763.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Podcast32763.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}	
}
