/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. It also saves its progress as a status name in private shared preferences,
 * which other components read through the static getStatus, isLoading, isExpanding and isSaving
 * helpers. LOAD reads a stored playlist through a PlaylistStore and checks its age; on success the
 * playlist becomes the static current playlist. EXPAND builds a new playlist from string-array
 * resources using the current playlist's metadata, and can then save it. SAVE writes the current
 * playlist. CANCEL is acted on in onStartCommand, so it can reach work already running in
 * onHandleIntent; onDestroy cancels the same way.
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

public class Podcast32773_PlaylistManager
	extends IntentService
{
	/**
	 * In-memory copy of the last status passed to setStatus. It is written on the worker thread
	 * and read on the main thread by CANCEL handling and onDestroy, hence volatile. The error and
	 * not-loaded broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by CANCEL on the main thread. It is checked after a load and before an expansion is
	 * built.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Obtained in onCreate; every broadcast goes through it, so broadcasts stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * The currently played or otherwise accessible playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * The store used by the latest load or save. It is a field so that CANCEL and onDestroy can
     * mark it cancelled from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistStore loader;
    
    /**
     * Builder of the latest expansion, kept as a field so it can be cancelled in the same way as
     * the store.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     *  Prefix of the actions, broadcasts and preferences of this service.
     */
    public static String getPrefix()
    {
        return "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32773.PlaylistManager.";
    }
    
    /**
     * The preferences file name is the prefix without its trailing dot. commit() writes
     * synchronously, so a getStatus call made right after the change already sees the new value.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
    	SharedPreferences sharedPreferences 
        	= getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), 
        			Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}    	
    }

	/**
	 * Every status change goes through here, so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	putStatus("STATUS", newStatus);
    }    
    
    /**
     * Builds an explicit LOAD intent for this service. Because the max-age extra is always set,
     * onHandleIntent never uses its one-day default for intents made here.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
         Intent intent 
         	= new Intent(getPrefix() + "action.LOAD", null, context, Podcast32773_PlaylistManager.class);
         intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", fileName);
         // a max age of 0 accepts a stored playlist of any age
         intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

         return intent;
    }    
    
    /**
     * Reads the last stored status from the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	// Stays UNKNOWN when no STATUS has been stored yet, for example before the service has
    	// handled any intent.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPreferences 
        	= context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), 
        			Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			// The stored string must be the name of a PlaylistStatus constant, as putStatus writes
			// it, because valueOf rejects any other name.
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    static final void setCurrentPlaylist(Playlist value)
    {
    	currentPlaylist = value;
    }
    
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus currentStatus = getStatus(context);
    	// EXPANDING counts as loading here and also counts as saving in isSaving.
    	return currentStatus == PlaylistStatus.LOADING 
    			|| currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus currentStatus = getStatus(context);
    	return currentStatus == PlaylistStatus.SAVING
    			|| currentStatus == PlaylistStatus.EXPANDING;
    }
    
    public Podcast32773_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Podcast32773_PlaylistManager");
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A store is left alone while the status is SAVING, so a save in progress is not marked
    	// cancelled. Loads, and saves that have not yet set SAVING, are marked cancelled.
    	if (status != PlaylistStatus.SAVING 
    			&& loader != null && (loader.isLoading() || loader.isSaving()))
    	{
    		loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    	}
    	// A pending expansion is cancelled as well as a running one.
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    private void broadcastLoaded(String filename, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set before sending, so a receiver calling getCurrentPlaylist sees
        // the playlist named in the broadcast.
        setCurrentPlaylist(playlist);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID", 
        		playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, such as NOT_FOUND, STALE or
        // ERROR_LOADING.
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Either argument may be null; a null argument is simply not added as an extra.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
        	intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * @param filename The filename of a serialized playlist.
     * @param maxAge The maximum age in milliseconds, which a stored playlist 
     * may have to be used; 0 or less accepts any age. The corresponding 
     * intent extra is called MAX_AGE_MILLISECS. 
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	// Worked example of the age check: maxAge is 86,400,000 and the stored timestamp is
    	// 90,000,000 ms before timeBefore, so timeSpan is 90,000,000 and the status becomes STALE
    	// with a null result. A timestamp later than timeBefore gives a negative span and is also
    	// stale. A maxAge of 0 or less skips the check.
    	Playlist result = null;
    	// The store is assigned to the field before open, so a CANCEL that arrives during open can
    	// reach it.
    	loader = new Playlist.PlaylistStore();
    	if (loader != null)
    	{
    		try
    		{
    			long timeBefore = System.currentTimeMillis();
    			loader.open(this, filename);
    			// A store that was cancelled without failing leaves the status at LOADING.
    			// onHandleIntent then detects the cancellation through isCancelled.
    			if (loader.isCancelled()
    					|| loader.hasFailed())
    			{
    				// nothing to return
    				if (loader.hasFailed())
    				{
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    			}
    			else
    			{
		    		long timeSpan = timeBefore - loader.timestamp;
	    			if (maxAge > 0 && (timeSpan < 0 || timeSpan > maxAge))
	    			{
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else
	    			{
	    				result = loader.readPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// AudioService gets the playlist here, before onHandleIntent broadcasts
	    				// it.
	    				AudioService.onPlaylistLoaded(result);
	    			}
    			}
    		}
    		catch(FileNotFoundException e)
    		{
    			// This catch must come before the IOException one, because FileNotFoundException
    			// is a subclass and would otherwise be reported as ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return result;
    }

    /**
     * @param playlist The playlist to be serialized and to be saved.
     * @param filename The filename of the serialized playlist.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
    	// broadcast. The success path returns early, so the error path runs only for bad input or
    	// an IOException.
    	if (playlist != null && filename != null && !"".equals(filename))
		{
			// Setting SAVING before the store is replaced means a CANCEL or onDestroy that arrives
			// meanwhile does not mark the new store cancelled.
			setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistStore(playlist);
	    	if (loader == null)
	    	{
	    		return;
	    	}
    		try
    		{
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastSaved(filename);
    			return;
    		}
    		catch(IOException e)
    		{
    			e.printStackTrace();
    		}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// This runs on the main thread before the intent is queued, so CANCEL takes effect while
    	// onHandleIntent is still busy. The CANCEL intent is still passed to super, which queues
    	// it.
    	if (intent != null)
    	{
	        final String action = intent.getAction();
	
	        if ((getPrefix() + "action.CANCEL").equals(action))
	        {
	        	cancelled = true;
	        	if (loader != null && status != PlaylistStatus.SAVING)
	        	{
	        		loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
	        	}
	        	if (expander != null)
	        	{
	        		expander.cancel();
	        	}
				stopSelf();	        	
	        }
        }
        
		return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ((getPrefix() + "action.LOAD").equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME");
        		// defaults to one day
        		final long maxAge = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        		if (filename == null || "".equals(filename))
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
        		}
        		else
        		{
                	Playlist playlist = loadPlaylist(filename, maxAge);
                	// Any one of the three cancellation signals overrides the load result, even
                	// when a playlist was read.
                	if (cancelled
                			|| (loader != null && loader.isCancelled()) 
                			|| (expander != null && expander.isCancelled()))
                	{
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
                	}
                	else
                	{
	                	if (playlist == null)
	                	{
			            	broadcastNotLoaded(filename);
	                	}
	                	else
	                	{
	                		broadcastLoaded(filename, playlist);
	                		return;
	                	}
                	}
        		}
            }
        	else if ((getPrefix() + "action.EXPAND").equals(action))
        	{
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// A snapshot of the static field is taken, because broadcasts on this or another
            	// path may replace it.
            	final Playlist playlistToBeExpanded = currentPlaylist;
            	if (playlistToBeExpanded == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	final String playlistToBeExpandedId = playlistToBeExpanded.id;
            	// Each resource id defaults to 0 when its extra is missing.
            	final int filesResourceId = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID", 0);
            	final int titlesResourceId = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
            	final int descriptionsResourceId = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	final int trackTypes = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	final String expandedPlaylistFileName = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME");
        		// Example: with SAVE_AFTER_EXPANDING true and no FILENAME extra, "".equals(null)
        		// is false, so saving is requested; savePlaylist then rejects the null name with
        		// ERROR_SAVING.
        		final boolean saveAfterExpanding 
        			= !"".equals(expandedPlaylistFileName) && intent.getBooleanExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        	
	        	// the expanded playlist is built as a copy of the current one
	        	Playlist expandedPlaylist = null;
	        	// Checked before building, so a CANCEL received earlier skips the expansion
	        	// entirely.
	        	if (cancelled)
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistToBeExpanded.id);
	        		return;
	        	}
	        	else if (playlistToBeExpanded != null)
	        	{
		    		final Resources resources = getResources();
		    		if (resources != null)
		    		{
			        	// The builder starts from the current playlist's id and title, copies its
			        	// type, category, description and language, and then adds tracks from the
			        	// four parallel resource arrays.
			        	this.expander = new Playlist.PlaylistBuilder(playlistToBeExpanded.id, playlistToBeExpanded.title);
	                	if (expander == null)
	                	{
	                		expandedPlaylist = null;
	                	}
	                	else
	                	{
			        		final String[] filenames = resources.getStringArray(filesResourceId);
			        		final String[] titles = resources.getStringArray(titlesResourceId);
			        		final String[] descriptions = resources.getStringArray(descriptionsResourceId);
			        		final String[] trackTypesFromArray = resources.getStringArray(trackTypes);
	                		
	                		expander.type = playlistToBeExpanded.type;
	                		expander.category = playlistToBeExpanded.category;
	                		expander.description = playlistToBeExpanded.description;
	                		expander.language = playlistToBeExpanded.language;

		                	expandedPlaylist 
		                		= expander.addTracks(filenames, titles, descriptions, trackTypesFromArray).build();
	                	}
		    		}
		    		else
		    		{
		    			expandedPlaylist = null;
		    		}
	        	}
	        	else
	        	{
	        		expandedPlaylist = null;
	        	}
        		
	        	// A cancellation during building is reported as CANCELLED_EXPANDING, even if build
	        	// produced a playlist.
	        	if (expander != null && expander.isCancelled())
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistToBeExpandedId);
	        		return;
	        	}

            	if (expandedPlaylist != null)
            	{
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService and receivers both get the expanded playlist.
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		if (expandedPlaylist != null)
            		{
                		broadcastExpanded(expandedPlaylist);
            		}
            		// Saving comes after the expanded broadcast, so the status moves from EXPANDED
            		// to SAVING and then to SAVED or ERROR_SAVING.
            		if (saveAfterExpanding)
            		{
            			savePlaylist(expandedPlaylist, expandedPlaylistFileName);
            		}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistToBeExpandedId);
            	}
        		return;
        	}
        	else if ((getPrefix() + "action.SAVE").equals(action))
        	{
            	setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME");
            	// SAVE always writes the static current playlist; if it is null, savePlaylist
            	// reports ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	savePlaylist(playlist, filename);
        	}
        	else if ((getPrefix() + "action.CANCEL").equals(action))
        	{
        		// handled in onStartCommand
        	}
        }
    }

}
