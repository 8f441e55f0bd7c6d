/*
 * Relays the outcome of a metadata task for one audio item back to its Podcast32771 instance.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32771Closure15 implements MetadataTask.TrackListener {
    final Podcast32771 podcast;
    final AudioItem item;

    Podcast32771Closure15(Podcast32771 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackResult(ListenerStats result) {
        Podcast32771.showTrackInfo(this.podcast, this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; other codes leave it unchanged.
        if ((code == -3) || (code == -1))
            this.podcast.lastBadHtml = html;
    }
}
