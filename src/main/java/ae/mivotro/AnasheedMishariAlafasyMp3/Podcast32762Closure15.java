/*
 * Passes a metadata task's track callbacks to a Podcast32762 and audio item captured at
 * construction: a result goes to showTrackInfo, while an error only records its HTML text on the
 * podcast.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32762Closure15 implements MetadataTask.TrackListener {
    Podcast32762Closure15(final Podcast32762 podcast, final AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    final Podcast32762 podcast;
    final AudioItem item;

    @Override
    public final void onTrackResult(final ListenerStats listenerStats) {
        Podcast32762.showTrackInfo(this.podcast, this.item, listenerStats);
    }

    @Override
    public final void onError(final String html, final int format) {
        // Keep the text for the formats -1 and -3.
        switch (format) {
        case -1:
            //$FALL-THROUGH$

        case -3:
            // Only formats -1 and -3 reach this line, so any other format leaves the previously
            // stored text in place.
            this.podcast.lastBadHtml = html;
            //$FALL-THROUGH$
        default:
            break;
        }
    }
}
