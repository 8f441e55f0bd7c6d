/*
 * Fills the podcast's track fields for the held item from a TrackInfo result, removing dialog 3
 * before showing dialog 2.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32768Closure16 implements TrackInfoCallback {
	final Podcast32768 podcast;
	final AudioItem item;

	Podcast32768Closure16(Podcast32768 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast32768.clearPendingTrackItem(podcast);
		podcast.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			podcast.artist = trackInfo.artist;
			podcast.album = trackInfo.album;
			podcast.year = trackInfo.year;
		} else {
			podcast.artist = "";
			podcast.album = "";
			podcast.year = "";
		}
		podcast.trackSource = "";
		podcast.trackUrl = item.uri;
		Podcast32768.resetTrackInfoScroll(podcast);
		podcast.trackLoaded = true;
		Podcast32768.clearTrackInfoTask(podcast);
		podcast.showDialog(2);
	}
}
