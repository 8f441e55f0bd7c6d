/*
 * Shows the track-info dialog for one audio item without fetched metadata. Title and description
 * come from the item, and dialog 3 is swapped for dialog 2.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32765Closure17 implements Runnable {
    final Podcast32765 activity;
    final AudioItem audioItem;

    Podcast32765Closure17(Podcast32765 podcast32765, AudioItem audioItem) {
        this.activity = podcast32765;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Podcast32765.clearPendingTrackItem(this.activity);
        // Unlike in Closure16, clearTrackInfoTask runs here before the fields are filled in.
        Podcast32765.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // Artist, album, year and shoutcast are all set to empty strings, so values left from a
        // previously shown item do not carry over.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Podcast32765.resetTrackInfoScroll(this.activity);
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
