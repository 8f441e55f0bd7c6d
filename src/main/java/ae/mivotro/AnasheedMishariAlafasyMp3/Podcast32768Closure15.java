/*
 * Passes a metadata task's track result for the held item to Podcast32768.showTrackInfo.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32768Closure15 implements MetadataTask.TrackListener {
	final Podcast32768 podcast;
	final AudioItem item;

	Podcast32768Closure15(Podcast32768 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackResult(ListenerStats result) {
		Podcast32768.showTrackInfo(podcast, item, result);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 store the message on the podcast; any other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				podcast.errorMessage = error;
				break;
		}
	}
}
