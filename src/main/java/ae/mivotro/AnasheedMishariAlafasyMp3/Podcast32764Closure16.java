/*
 * Fills the owner's track-info fields from a TrackInfo result for one audio item, then shows
 * dialog 2 after removing dialog 3. Artist, album and year become empty strings when the result is
 * null, while the title and description always come from the item.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32764Closure16 implements TrackInfoCallback {
    final Podcast32764 owner;
    final AudioItem item;
    Podcast32764Closure16(Podcast32764 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track_info) {
        owner.removeDialog(3);
        Podcast32764.clearPendingTrackItem(owner);
        owner.infoTitle = item.title;
        if (track_info != null) {
            owner.infoArtist = track_info.artist;
            owner.infoAlbum = track_info.album;
            owner.infoYear = track_info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Podcast32764.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Podcast32764.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
