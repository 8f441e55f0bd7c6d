/*
 * Passes MetadataTask results for one AudioItem to its Podcast32770: a track result goes to
 * Podcast32770.showTrackInfo with that item, and an error is kept only for codes -3 and -1.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32770Closure15
        implements MetadataTask.TrackListener {
    final Podcast32770 podcast;
    final AudioItem item;

    Podcast32770Closure15(Podcast32770 podcast1, AudioItem audioitem) {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onTrackResult(ListenerStats trackresult) {
        Podcast32770.showTrackInfo(podcast, item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Every other code returns without touching podcast, so an earlier trackStatusMessage
        // stays.
        switch (i) {
            default:
                return;

            case -3:
            case -1:
                break;
        }
        // For -3 and -1, the message replaces any earlier one.
        podcast.trackStatusMessage = s;
    }
}
