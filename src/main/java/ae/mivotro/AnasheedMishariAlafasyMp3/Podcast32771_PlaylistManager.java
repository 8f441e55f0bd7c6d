/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a saved
 * playlist through a PlaylistStore. EXPAND builds a new playlist from four string-array resources
 * through a PlaylistBuilder, and SAVE writes the current playlist out. Each outcome goes out as a
 * local broadcast, and each status change is kept both in a field and in shared preferences, so
 * other components can read it through the static getStatus helpers. EXPAND and SAVE act on the
 * static current playlist, which a successful LOAD or EXPAND sets, while CANCEL is handled on the
 * calling thread in onStartCommand.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast32771_PlaylistManager extends IntentService
{
   private LocalBroadcastManager broadcastManager;
   /**
    * These fields are volatile because the CANCEL branch of onStartCommand reads them on the main
    * thread while onHandleIntent replaces them on the worker thread.
    */
   private volatile Playlist.PlaylistStore store;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Static, so it is shared by every instance and by the static accessors, and it outlives the
    * service.
    */
   private static Playlist currentPlaylist;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND that this same
    * instance handles ends as cancelled.
    */
   private volatile boolean cancelled;
   
   public Podcast32771_PlaylistManager()
   {
      super("Podcast32771_PlaylistManager");
   }

   /**
    * Prefix for every action and broadcast name, so LOAD is matched as the prefix followed by
    * "action.LOAD". Extras use their own key namespace without "Podcast32771.".
    */
   public static String getPrefix()
   {
      return "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager.";
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ((Podcast32771_PlaylistManager.getPrefix() + "action.CANCEL").equals(action))
         {
            cancelled = true;
            // A running save is not marked cancelled, so a save in progress is left to finish.
            if (store != null && status != PlaylistStatus.SAVING)
               store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
         }
      }
      // CANCEL intents are also passed on and queued, and onHandleIntent matches none of its
      // actions for them, so it does nothing with them.
      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         
         if ((Podcast32771_PlaylistManager.getPrefix() + "action.LOAD").equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME");            
            // If the extra is absent the default is 86400000 ms, which is 24 hours.
            // createLoadIntent passes 0, which turns the age check off.
            final long maxAge = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAge);
               // Cancellation is checked after loading, so even a playlist that was read is
               // dropped. The expander check can see a builder left from an earlier EXPAND.
               if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  if (playlist != null)
                  {
                     if (playlist != null)
                     {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Podcast32771_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before sending, so receivers that call
                        // getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                     }
                  }
                  else
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction(Podcast32771_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status carries the reason set by loadPlaylist, such as STALE, NOT_FOUND
                     // or ERROR_LOADING. It stays LOADING when the store failed without throwing.
                     broadcast.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS", status.name());
                     broadcast.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
                     broadcastManager.sendBroadcast(broadcast);
                  }
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if ((Podcast32771_PlaylistManager.getPrefix() + "action.EXPAND").equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist currentPlaylist = getCurrentPlaylist();            
            if (currentPlaylist != null)
            {
               final String playlistId = currentPlaylist.id;
               // All four ids must be supplied. A missing one stays 0, which getStringArray
               // rejects with Resources.NotFoundException.
               int filesResId = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME");
               // An empty filename turns saving off. A null filename passes this test, so
               // savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expandedPlaylist = null;
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylist.id);
                  return;
               }
               else if (currentPlaylist != null)
               {                  
                  Resources res = getResources();
                  if (res != null)
                  {
                     // The builder is kept in the field so that a CANCEL arriving during addTracks
                     // or build can reach it through expander.cancel().
                     expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                     if (expander != null)
                     {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The header fields are carried over from the current playlist, and the
                        // tracks come from the four resource arrays.
                        expander.author = currentPlaylist.author;  
                        expander.link = currentPlaylist.link;   
                        expander.description = currentPlaylist.description;   
                        expander.imageUrl = currentPlaylist.imageUrl;
                        expandedPlaylist = expander
                                 .addTracks(files, titles, descriptions, trackTypes)
                                 .build();
                     }                     
                  }
               }
               // Builder cancellation is checked first, so a built playlist is discarded if cancel
               // arrived during the build.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // The audio service is told about the expanded playlist, which also becomes the
                  // static current playlist.
                  AudioService.onPlaylistExpanded(expandedPlaylist); 
                  if (expandedPlaylist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction(Podcast32771_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);    
                     // The current playlist is replaced before the broadcast, so receivers read
                     // the expanded one.
                     setCurrentPlaylist(expandedPlaylist);
                     broadcast.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
                  // The save runs after the EXPANDED broadcast, so the status then moves on to
                  // SAVING and ends at SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                     savePlaylist(expandedPlaylist, filename);
               } 
               else 
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ((Podcast32771_PlaylistManager.getPrefix() + "action.SAVE").equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME");
            // savePlaylist itself reports ERROR_SAVING when there is no current playlist or no
            // filename.
            savePlaylist(getCurrentPlaylist(), filename);
         }
      }
   }

   /**
    * Returns null unless the store opens without cancelling or failing and the saved copy is
    * within maxAge. The status records which case happened.
    */
   private Playlist loadPlaylist(final String filename, final long maxAge)
   {
      Playlist playlist = null;
      store = new Playlist.PlaylistStore();
      if (store != null)
      {
         try 
         {
            // The time is read before opening, so the age is measured from when loading began.
            final long now = System.currentTimeMillis();
            store.open(this, filename);
            if (!store.isCancelled() && !store.hasFailed())
            {
               // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the age
               // exceeds maxAge and the result is STALE. A timestamp in the future gives a
               // negative age, which is also STALE, and a maxAge of 0 skips the test.
               long age = now - store.timestamp;
               // a saved playlist older than maxAge is not used
               if (maxAge > 0 && (age < 0 || age > maxAge))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = store.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told about the loaded playlist before onHandleIntent sends
                  // PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } 
         catch (FileNotFoundException ex)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         } 
         catch (IOException ex)
         {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast
      // and nothing written.
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else 
      {
         setStatus(PlaylistStatus.SAVING);         
         // This replaces any earlier store, so a later cancel now reaches this store and not the
         // earlier load; while SAVING it leaves the save alone.
         store = new Playlist.PlaylistStore(playlist);
         if (store != null)
         {
            try 
            {
               store.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
            } 
            catch (IOException ex)
            {
               ex.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }
   
   /**
    * Keeps the in-memory status and the stored one in step. commit writes synchronously, so
    * getStatus elsewhere sees the new value once this returns.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      saveStatus("STATUS", newStatus);
   }
   
   private void saveStatus(final String key, final PlaylistStatus value)
   {
      // This preferences name must match the one getStatus reads. Mode 0 is MODE_PRIVATE.
      SharedPreferences prefs = getSharedPreferences("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager", 0);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
   }
   
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcast = new Intent();
      broadcast.setAction(Podcast32771_PlaylistManager.getPrefix() + "broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The current status goes along with the error, so receivers can tell a cancel from a
      // failure. Filename and id are added only when known.
      broadcast.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
         broadcast.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null)
         broadcast.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcastManager.sendBroadcast(broadcast);
   }
   
   private void broadcastPlaylistSaved(String filename)
   {
      Intent broadcast = new Intent();
      broadcast.setAction(Podcast32771_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(broadcast);
   }
   
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(Podcast32771_PlaylistManager.getPrefix() + "action.LOAD", null, context, Podcast32771_PlaylistManager.class);
      intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
      // A maxAge of 0 accepts a saved playlist of any age.
      intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }
   
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   /**
    * Reads the stored status, so it works from other components even when the service is not
    * running. It returns UNKNOWN if no status was ever written.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32771.PlaylistManager", 0);
      if (prefs != null && prefs.contains("STATUS"))
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return status;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast path uses this manager, and onCreate runs before any intent is handled.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // On destroy, which follows stopSelf or an empty queue, a load still running is marked
      // cancelled unless a save is in progress. A running or pending builder is cancelled too.
      if (status != PlaylistStatus.SAVING)
      {
         if (store != null && (store.isLoading() || store.isSaving()))
            store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isRunning() || expander.isPending()))
         expander.cancel();   
      super.onDestroy();
   }   
}
