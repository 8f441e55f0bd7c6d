/*
 * Receives the result of a MetadataTask track lookup for one AudioItem and hands it to
 * Podcast32767.showTrackInfo. On errors with status -1 or -3 it keeps the returned HTML in the
 * activity's lastBadHtml; other error codes are ignored.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32767Closure15 implements MetadataTask.TrackListener {
    final Podcast32767 activity;
    final AudioItem item;

    Podcast32767Closure15(Podcast32767 podcast32767, AudioItem audioItem) {
        this.activity = podcast32767;
        this.item = audioItem;
    }

    @Override
    public void onTrackResult(ListenerStats result) {
        Podcast32767.showTrackInfo(this.activity, this.item, result);
    }

    @Override
    public void onError(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
