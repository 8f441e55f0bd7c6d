package ae.mivotro.AnasheedMishariAlafasyMp3;

// Shows the track info dialog with only the item's own title and description
final class Podcast32772Closure17 implements Runnable
{
   final Podcast32772 podcast;
   final AudioItem item;
   
   Podcast32772Closure17(Podcast32772 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      // Unlike the fetched-info case, no lookup result is used; only the item's own fields fill
      // the dialog.
      podcast.removeDialog(3);
      Podcast32772.access$4700(podcast);
      Podcast32772.access$4900(podcast);
      podcast.infoTitle = item.title;
      podcast.infoArtist = "";
      podcast.infoAlbum = "";
      podcast.infoYear = "";
      podcast.infoShoutcast = "";
      podcast.infoDescription = item.description;
      Podcast32772.access$4500(podcast);
      podcast.showingInfo = true;
      podcast.showDialog(2);
   }
}
