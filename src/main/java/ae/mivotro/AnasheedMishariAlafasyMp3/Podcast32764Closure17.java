/*
 * Shows dialog 2 for one audio item with only its title and description, blanking artist, album,
 * year and shoutcast, after removing dialog 3 and clearing the owner's pending item and info task.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32764Closure17 implements Runnable {
    final Podcast32764 owner;
    final AudioItem item;

    Podcast32764Closure17(Podcast32764 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast32764.clearPendingTrackItem(owner);
        Podcast32764.clearTrackInfoTask(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Podcast32764.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
