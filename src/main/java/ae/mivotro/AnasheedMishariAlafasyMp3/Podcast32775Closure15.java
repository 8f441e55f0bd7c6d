package ae.mivotro.AnasheedMishariAlafasyMp3;

// Passes the track's listener stats to the activity and keeps the last failed response
final class Podcast32775Closure15 implements MetadataTask.TrackListener
{
	private final AudioItem item;
	final Podcast32775 podcast;
	
	Podcast32775Closure15(Podcast32775 podcast, AudioItem item)
		{this.podcast = podcast; this.item = item;}
	
	@Override
	public final void onTrackResult(ListenerStats stats)
	{
		Podcast32775.showTrackInfo(podcast, item, stats);
	}
	
	@Override
	public final void onError(String trackHtml, int responseCode)
	{
		// Only response codes -3 and -1 keep the HTML. Any other code leaves the last stored
		// failure in place.
		if (responseCode == -3 || responseCode == -1)
			podcast.lastFailedHtml = trackHtml;
	}
}
