/*
 * Passes a metadata track result, with the item captured at construction, to
 * Podcast32763.showTrackInfo. On error codes -3 or -1 it keeps the message in lastBadHtml, and it
 * ignores other errors.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32763Closure15 implements MetadataTask.TrackListener {
	final Podcast32763 outer;
	final AudioItem item;

	Podcast32763Closure15(Podcast32763 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackResult(ListenerStats result) {
		Podcast32763.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = message;
		}	
	}
}
