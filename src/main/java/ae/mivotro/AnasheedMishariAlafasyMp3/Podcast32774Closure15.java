/*
 * Passes MetadataTask track results for one item to Podcast32774.showTrackInfo. On an error with
 * response code -3 or -1 it stores the HTML in the podcast's lastBadHtml; other codes are ignored.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

// receives the result of loading a track
final class Podcast32774Closure15 implements MetadataTask.TrackListener
{
	final Podcast32774 podcast;
	final AudioItem item;
	Podcast32774Closure15(Podcast32774 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackResult(ListenerStats listenerStats)
	{
		Podcast32774.showTrackInfo(podcast, item, listenerStats);
	}
	
	@Override
	public final void onError(String html, int response)
	{
		if (response == -3 || response == -1)
		{
			podcast.lastBadHtml = html;
		}
	}
}
