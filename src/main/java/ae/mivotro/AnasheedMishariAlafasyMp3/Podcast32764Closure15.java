/*
 * Forwards a track lookup result for one audio item to Podcast32764.showTrackInfo; on an error
 * with status code -3 or -1, it keeps the returned page in the owner's lastBadHtml.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32764Closure15 implements MetadataTask.TrackListener {
    final Podcast32764 owner;
    final AudioItem item;
    Podcast32764Closure15(Podcast32764 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackResult(ListenerStats tr) {
        Podcast32764.showTrackInfo(owner, item, tr);
    }

    @Override
    public final void onError(String bad_html_page, int statuscode) {
        // the page is only kept for these two status codes
        if (statuscode == -3 || statuscode == -1) {
            owner.lastBadHtml = bad_html_page;
        }
    }
}
