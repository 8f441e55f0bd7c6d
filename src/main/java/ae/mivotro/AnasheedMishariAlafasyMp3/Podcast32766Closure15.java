/*
 * Passes a resolved track's result, with the captured item, to Podcast32766.showTrackInfo. On
 * error codes -3 or -1 it stores the message in the outer object's lastBadHtml and ignores other
 * codes.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

/**
 * Listener for the result of resolving a track.
 */
final class Podcast32766Closure15 implements MetadataTask.TrackListener
{
	final Podcast32766 outer;
	final AudioItem item;
	
	Podcast32766Closure15(Podcast32766 podcast, AudioItem audioItem)
	{
		this.outer = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onTrackResult(ListenerStats result)
	{
		Podcast32766.showTrackInfo(this.outer, this.item, result);
	}
	
	@Override
	public final void onError(String message, int result)
	{
		if ((result == -3) || (result == -1))
		{
			this.outer.lastBadHtml = message;
		}
	}
}
