/*
 * Handles the case with no TrackInfo. It removes dialog 3, fills only title and location from the
 * item, blanks the other track fields, marks the info ready and shows dialog 2.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32773Closure17 implements Runnable {
    final Podcast32773 podcast;
    final AudioItem item;

    Podcast32773Closure17(Podcast32773 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast32773.clearPendingTrackItem(this.podcast);
        // The task is cleared before the fields are filled, while Podcast32773Closure16 clears it
        // afterwards.
        Podcast32773.clearTrackInfoTask(this.podcast);
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackComment = "";
        this.podcast.trackLocation = this.item.location;
        Podcast32773.resetTrackInfoScroll(this.podcast);
        this.podcast.trackInfoReady = true;
        this.podcast.showDialog(2);
    }
}
