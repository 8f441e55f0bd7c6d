/*
 * Receives the looked-up TrackInfo for one AudioItem and fills in the activity's track-info
 * fields. The title and description come from the item; artist, album and year come from the
 * lookup and are left empty when it returns null. It then removes dialog 3, clears the pending
 * item and task, resets scrolling and shows dialog 2.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

final class Podcast32769Closure16 implements TrackInfoCallback
{
	final Podcast32769 activity;
	final AudioItem audioItem;
	
	Podcast32769Closure16(Podcast32769 activity, AudioItem audioItem)
	{
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) 
    {
    	activity.removeDialog(3);
    	Podcast32769.clearPendingTrackItem(activity);
        activity.trackInfoTitle = audioItem.title;
        if (null != trackInfo)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always emptied, since neither the item nor the TrackInfo provides
        // it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Activate the request flag, and display the box.
        Podcast32769.resetTrackInfoScroll(activity);
        activity.trackInfoShowing = true;
        Podcast32769.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
