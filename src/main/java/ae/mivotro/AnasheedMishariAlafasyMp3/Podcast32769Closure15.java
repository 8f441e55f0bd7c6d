package ae.mivotro.AnasheedMishariAlafasyMp3;

/**
 * Track lookup listener that passes a successful result back to the activity for the given audio
 * item.
 */
final class Podcast32769Closure15 implements MetadataTask.TrackListener
{
	final Podcast32769 activity;
	final AudioItem audioItem;
	
	Podcast32769Closure15(Podcast32769 activity, AudioItem audioItem)
	{
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
    /** 
     * Handle ListenerStats successfully returned.
     * @param track
     */
	@Override
    public final void onTrackResult(final ListenerStats track) 
	{
    	Podcast32769.showTrackInfo(activity, audioItem, track);
    }

    /** 
     * Handle error in getting ListenerStats.
     * @param err
     * @param heardIt
     */
	@Override
    public final void onError(final String err, final int heardIt) 
    {
        // Remember what we failed on in case we want to look at it.
        if (heardIt == -3 || heardIt == -1)
        	activity.lastBadHtml = err;            	
    }
}
