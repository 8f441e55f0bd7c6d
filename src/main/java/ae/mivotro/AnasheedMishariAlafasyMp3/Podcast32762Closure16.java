/*
 * Handles a track info callback for a captured audio item by filling the podcast's track info
 * fields and then reopening the info dialog.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32762Closure16 implements TrackInfoCallback {
    Podcast32762Closure16(final Podcast32762 podcast2, final AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    final Podcast32762 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Remove the old dialog.
        podcast.removeDialog(3);

        // Clear out the old track data.
        Podcast32762.clearPendingTrackItem(podcast);

        // Update the track info.
        podcast.trackInfoTitle = item.title;
        // A null info still shows the item's title and description, with artist, album and year
        // set to empty strings.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast32762.resetTrackInfoScroll(podcast);

        podcast.showingTrackInfo = true;

        // Update the track info UI.
        Podcast32762.clearTrackInfoTask(podcast);
        // The dialog is shown last, after every field and the scroll reset are in place for this
        // item.
        podcast.showDialog(2);
    }
}
