package ae.mivotro.AnasheedMishariAlafasyMp3;

/**
 * Presents the track info box and fills it in with
 * only the title and description of the audio item.
 *
 */
final class Podcast32769Closure17 implements Runnable
{
	final Podcast32769 activity;
	final AudioItem audioItem;
	
    Podcast32769Closure17(Podcast32769 activity, AudioItem audioItem) 
    { 
    	super();
    	this.activity = activity;
    	this.audioItem = audioItem;
    }
    
    @Override
    public final void run() 
    {
        activity.removeDialog(3);
        Podcast32769.clearPendingTrackItem(activity);
        Podcast32769.clearTrackInfoTask(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Podcast32769.resetTrackInfoScroll(activity);
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
