/*
 * Fills the activity's track-info fields for one audio item when track info arrives, then shows
 * dialog 2. Dialog 3 is removed and the pending item cleared first. Title and description always
 * come from the audio item.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32765Closure16 implements TrackInfoCallback {
    final Podcast32765 activity;
    final AudioItem audioItem;

    Podcast32765Closure16(Podcast32765 podcast32765, AudioItem audioItem) {
        this.activity = podcast32765;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Podcast32765.clearPendingTrackItem(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Podcast32765.resetTrackInfoScroll(this.activity);
        this.activity.trackInfoShowing = true;
        Podcast32765.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
