/*
 * Fills Podcast32770's dialog fields for one AudioItem: title and URI come from the item, artist,
 * album and year from the TrackInfo, and comment is always emptied. The pending item is cleared
 * before the fields are filled, and the task only after trackInfoReady is set.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32770Closure16
        implements TrackInfoCallback {
    final Podcast32770 podcast;
    final AudioItem item;

    Podcast32770Closure16(Podcast32770 podcast1, AudioItem audioitem) {
        podcast = podcast1;
        item = audioitem;
    }

    /**
     * Replaces dialog 3 with dialog 2; when no track info arrives, the artist, album and year
     * fields become empty strings.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        podcast.removeDialog(3);
        Podcast32770.clearPendingTrackItem(podcast);
        podcast.dialogTitle = item.title;
        if (trackinfo != null) {
            podcast.dialogArtist = trackinfo.artist;
            podcast.dialogAlbum = trackinfo.album;
            podcast.dialogYear = trackinfo.year;
        } else {
            podcast.dialogArtist = "";
            podcast.dialogAlbum = "";
            podcast.dialogYear = "";
        }
        podcast.dialogComment = "";
        podcast.dialogUrl = item.uri;
        Podcast32770.resetTrackInfoScroll(podcast);
        // All dialog fields and trackInfoReady are set before showDialog(2) is called.
        podcast.trackInfoReady = true;
        Podcast32770.clearTrackInfoTask(podcast);
        podcast.showDialog(2);
    }
}
