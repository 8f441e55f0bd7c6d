package ae.mivotro.AnasheedMishariAlafasyMp3;

/**
 * Fallback that shows the track with only its title and URL, leaving artist, album and year
 * blank.
 */
final class Podcast32768Closure17 implements Runnable {
	final Podcast32768 podcast;
	final AudioItem item;

	Podcast32768Closure17(Podcast32768 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast32768.clearPendingTrackItem(podcast);
		Podcast32768.clearTrackInfoTask(podcast);
		podcast.trackTitle = item.title;
		podcast.artist = "";
		podcast.album = "";
		podcast.year = "";
		podcast.trackSource = "";
		podcast.trackUrl = item.uri;
		Podcast32768.resetTrackInfoScroll(podcast);
		podcast.trackLoaded = true;
		podcast.showDialog(2);
	}
}
