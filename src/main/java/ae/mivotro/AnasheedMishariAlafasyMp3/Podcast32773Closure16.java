/*
 * Fills the podcast's track fields for one AudioItem from a TrackInfo result, removing dialog 3
 * and then showing dialog 2. Title and location come from the item. Artist, album and year come
 * from trackInfo, or become empty strings when it is null; the comment is always empty.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32773Closure16
        implements TrackInfoCallback {
    final Podcast32773 podcast;
    final AudioItem item;

    Podcast32773Closure16(Podcast32773 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast32773.clearPendingTrackItem(this.podcast);
        this.podcast.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackYear = trackInfo.year;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        this.podcast.trackComment = "";
        this.podcast.trackLocation = this.item.location;
        Podcast32773.resetTrackInfoScroll(this.podcast);
        this.podcast.trackInfoReady = true;
        Podcast32773.clearTrackInfoTask(this.podcast);
        // Called last, once every field and trackInfoReady are set.
        this.podcast.showDialog(2);
    }
}
