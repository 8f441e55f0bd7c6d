/*
 * Runnable that fills Podcast32770's dialog fields for one AudioItem with no track info: title and
 * URI from the item, artist, album, year and comment empty, the same values Podcast32770Closure16
 * sets for a null TrackInfo. Here the task is cleared before the fields are filled.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32770Closure17
        implements Runnable {
    final Podcast32770 podcast;
    final AudioItem item;

    Podcast32770Closure17(Podcast32770 podcast1, AudioItem audioitem) {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast32770.clearPendingTrackItem(podcast);
        Podcast32770.clearTrackInfoTask(podcast);
        podcast.dialogTitle = item.title;
        podcast.dialogArtist = "";
        podcast.dialogAlbum = "";
        podcast.dialogYear = "";
        podcast.dialogComment = "";
        podcast.dialogUrl = item.uri;
        Podcast32770.resetTrackInfoScroll(podcast);
        podcast.trackInfoReady = true;
        podcast.showDialog(2);
    }
}
