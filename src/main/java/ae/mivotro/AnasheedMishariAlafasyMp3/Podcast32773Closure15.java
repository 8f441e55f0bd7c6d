/*
 * Forwards a metadata task's result for one AudioItem to Podcast32773.showTrackInfo, and records
 * the path of certain errors on the podcast.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32773Closure15
        implements MetadataTask.TrackListener {
    final Podcast32773 podcast;
    final AudioItem item;

    Podcast32773Closure15(Podcast32773 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackResult(ListenerStats stats) {
        Podcast32773.showTrackInfo(this.podcast, this.item, stats);
    }

    @Override
    public final void onError(String path, int error) {
        // Only error codes -3 and -1 set errorPath; any other code is ignored.
        if ((error == -3) || (error == -1)) {
            this.podcast.errorPath = path;
        }
    }
}
