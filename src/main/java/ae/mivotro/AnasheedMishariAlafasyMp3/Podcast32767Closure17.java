/*
 * Fallback for a track info request that gets no metadata. It removes dialog 3, clears the pending
 * item and the task, and shows dialog 2 with only the item's title and URI set.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32767Closure17 implements Runnable {
    final Podcast32767 activity;
    final AudioItem item;

    Podcast32767Closure17(Podcast32767 podcast32767, AudioItem audioItem) {
        this.activity = podcast32767;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Podcast32767.clearPendingTrackItem(this.activity);
        Podcast32767.clearTrackInfoTask(this.activity);
        this.activity.trackTitle = this.item.title;
        // Each metadata field is blanked, so values from a previous track never carry over.
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.uri;
        Podcast32767.resetTrackInfoScroll(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
