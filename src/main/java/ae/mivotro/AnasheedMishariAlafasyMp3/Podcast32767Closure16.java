/*
 * Receives the track metadata lookup result for one AudioItem. It removes dialog 3, clears the
 * pending item, fills the activity's track fields from the item and the result, and then shows
 * dialog 2.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32767Closure16 implements TrackInfoCallback {
    final Podcast32767 activity;
    final AudioItem item;

    Podcast32767Closure16(Podcast32767 podcast32767, AudioItem audioItem) {
        this.activity = podcast32767;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Podcast32767.clearPendingTrackItem(this.activity);
        this.activity.trackTitle = this.item.title;
        // With a null result, artist, album and year become empty strings, so only the item's
        // title and URI carry data.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.uri;
        Podcast32767.resetTrackInfoScroll(this.activity);
        // The ready flag and the cleared task are set before showDialog(2) is called.
        this.activity.trackInfoReady = true;
        Podcast32767.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
