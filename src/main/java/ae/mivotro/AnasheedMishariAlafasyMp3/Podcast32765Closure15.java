/*
 * Receives metadata callbacks for one audio item, passing track results with that item to
 * showTrackInfo.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32765Closure15 implements MetadataTask.TrackListener {
    final Podcast32765 activity;
    final AudioItem audioItem;

    Podcast32765Closure15(Podcast32765 podcast32765, AudioItem audioItem) {
        this.activity = podcast32765;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String errorText, int errorCode) {
        // Only codes -3 and -1 store the error text on the activity; any other error is ignored.
        if(errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = errorText;
        }
    }

    @Override
    public final void onTrackResult(ListenerStats trackStats) {
        Podcast32765.showTrackInfo(this.activity, this.audioItem, trackStats);
    }
}
