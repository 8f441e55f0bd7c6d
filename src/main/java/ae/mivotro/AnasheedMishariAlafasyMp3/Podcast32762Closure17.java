/*
 * A Runnable that shows the track info dialog for a captured audio item with no fetched metadata,
 * using only the item's title and description.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32762Closure17 implements Runnable {
    Podcast32762Closure17(final Podcast32762 podcast2, final AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    final Podcast32762 podcast;
    final AudioItem item;

    @Override
    public final void run() {
        // Remove the old dialog.
        podcast.removeDialog(3);

        // Clear out the old track data.
        Podcast32762.clearPendingTrackItem(podcast);
        Podcast32762.clearTrackInfoTask(podcast);

        // Artist, album, year and shoutcast are always cleared on this path, and the pending item
        // and task are cleared before any field is set.
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast32762.resetTrackInfoScroll(podcast);

        podcast.showingTrackInfo = true;

        // Update the track info UI.
        podcast.showDialog(2);
    }
}
