/*
 * Runs playlist work (LOAD, EXPAND and SAVE) one intent at a time on the IntentService worker
 * thread. CANCEL is handled earlier, in onStartCommand on the main thread: it sets a flag and
 * cancels the current store or builder while the worker may still be busy. Each step records its
 * status both in a field and in a private prefs file, so the static helpers readStatus, isBusy and
 * isWorking can query progress from other components. Results go out as local broadcasts. A loaded
 * or expanded playlist is kept in a static field, which EXPAND and SAVE then read, so a LOAD or
 * setCurrentPlaylist must come first.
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

/**
 * Loads a playlist on a background thread.
 *
 */

public class Podcast32765_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every broadcast method uses it, and onHandleIntent only runs after
	 * onCreate.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private static final String uniqueName = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32765.PlaylistManager";
	private static final String PREFS_FILE_NAME = uniqueName;
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
	 * callers for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true, in onStartCommand, so once CANCEL arrives every later LOAD or EXPAND
	 * handled by this instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value in prefs. onStartCommand and onDestroy compare it with SAVING before
	 * cancelling the store, and error broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public static final String FILES_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String FILENAME = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns the age check off; if the extra is absent, onHandleIntent uses
	 * 86400000.
	 */
	public static final String MAX_AGE_MILLISECS = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String STATUS = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS";
	public static final String SAVE_AFTER_EXPANDING = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Actions and broadcasts all start with getActionPrefix(), while extras use a different
     * prefix.
     */
    public static final String ACTION_LOAD = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32765.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32765.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32765.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32765.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32765.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32765.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32765.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32765.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	
    public Podcast32765_PlaylistManager()
    {
        super("Podcast32765_PlaylistManager");
    }
    
    /**
     * Load a playlist from file.
     */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
    	Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
    	if (loader != null)
    	{
    		try
    		{
        		// Taken before opening, so the age is measured against the request time.
        		long now = System.currentTimeMillis();
    			loader.open(this, fileName);
    			// A cancelled open returns null without changing the status, so it stays
    			// LOADING; a failed open sets ERROR_LOADING.
    			if (!loader.isCancelled() && !loader.hasFailed())
    			{
    				long age = now - loader.timestamp;
    				// Example: maxAge 86400000 with a file saved 172800000 ms ago gives age >
    				// maxAge, so STALE. A timestamp in the future gives a negative age, which is
    				// also STALE unless maxAge <= 0.
    				if (maxAge <= 0L || (age >= 0L && age <= maxAge))
    				{
    		    		playlist = loader.readPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					// AudioService gets the playlist before onHandleIntent stores it as
    					// current and broadcasts.
    					AudioService.onPlaylistLoaded(playlist);
    				}
    				else
    				{
    					setStatus(PlaylistStatus.STALE);
    				}
    			}
    			else if (loader.hasFailed())
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
	}
	
	/**
	 * Reads the last recorded status of the playlist manager from the local prefs file.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    
    /**
     * Creates an intent that makes this service perform action LOAD with the given file name.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
		// An explicit intent aimed at this service class, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32765_PlaylistManager.class);
		intent.putExtra(FILENAME, fileName);
		// An explicit zero skips the age check, unlike the one-day default used when the extra is
		// missing.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);	// no age limit
		return intent;
    	
    }
    
    public static String getActionPrefix() 
    {
		return uniqueName + ".";
	}
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
    
    
	/**
	 * An empty or null playlist or file name skips the save and goes straight to ERROR_SAVING and
	 * an error broadcast; ioe stays null, so no stack trace is printed. Success returns early
	 * after SAVED and the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		IOException ioe = null;
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
    		// Also reached after EXPAND with saveAfter, where it moves the status from EXPANDED to
    		// SAVING. While the status is SAVING, cancellation leaves the store alone.
    		setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so cancel paths now see this saving store instead of the
			// last loading one.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null)
			{
				return;
			}
			try 
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e) 
			{
				ioe = e;
			}
		}
		if (ioe != null)
		{
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Records the current status to a local prefs file and to internal reference.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
    	// Field and prefs are updated together, so callers must set the status before
    	// broadcasting; broadcastError reads the field.
    	this.status = status;
    	writeStatus(PREF_STATUS, status);
	}
	
	/**
	 * Broadcasts a message to indicate that a playlist has been successfully saved.
	 * 
	 * @param fileName
	 */
	private void broadcastPlaylistSaved(String fileName)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	
	/**
	 * Broadcasts an error message carrying the current status.
	 * 
	 * @param fileName
	 * @param playlistId
	 */
	private void broadcastError(String fileName, String playlistId)
	{
        // The STATUS extra comes from the field, so each caller first records why it failed, for
        // example CANCELLED_LOADING or ERROR_EXPANDING.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (fileName != null)
        {
        	intent.putExtra(FILENAME, fileName);
        }
        if (playlistId != null)
        {
        	intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// These helpers read the persisted status, not the field, so they reflect the last
		// recorded step even with no service instance running.
		PlaylistStatus ps = readStatus(context);
		return (PlaylistStatus.EXPANDING.equals(ps));
	}

	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus ps = readStatus(context);
		// Busy means LOADING or EXPANDING, while isWorking below means SAVING or EXPANDING; only
		// EXPANDING counts for both.
		return (PlaylistStatus.LOADING.equals(ps) || PlaylistStatus.EXPANDING.equals(ps));
	}

    static boolean isWorking(ContextWrapper context)
    {
		PlaylistStatus ps = readStatus(context);
		return (PlaylistStatus.SAVING.equals(ps) || PlaylistStatus.EXPANDING.equals(ps));
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// Broadcasts sent through it reach only receivers in this process.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// Cancel loading or expanding if we are destroyed before we finish. 
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
    	{
    		loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending() ))
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
    }
   
    /**
     * Intents arrive here one at a time in queue order; a CANCEL is also queued after
     * onStartCommand has acted on it.
     */
    @Override
	protected void onHandleIntent(Intent intent)
	{
		// Get operation requested from intent.
		if (intent != null)
		{
			final String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action))
	    	{
	    		// Recorded before the file name is checked, so an empty name goes from LOADING to
	    		// ERROR_LOADING.
	    		setStatus(PlaylistStatus.LOADING);
	    		String fileName = intent.getStringExtra(FILENAME);
	    		// Defaults to one day when the caller omits the extra; createLoadIntent always
	    		// passes 0.
	    		long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
	    		if (fileName != null && !"".equals(fileName))
	    		{
	        		Playlist playlist = loadPlaylist(fileName, maxAge);
	        		
	        		// If the load was cancelled, report that instead.
	        		if (!cancelled &&
	        			(loader == null || !loader.isCancelled()) &&
	        			(expander == null || !expander.isCancelled()))
	        		{
		        		// Broadcast whether the playlist was loaded.
		        		if (playlist == null)
		        		{
							// Carries the status loadPlaylist recorded, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							Intent bcintent = new Intent();
							bcintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcintent.addCategory(Intent.CATEGORY_DEFAULT);
							bcintent.putExtra(STATUS, status.name());
							bcintent.putExtra(FILENAME, fileName);
			        		broadcaster.sendBroadcast(bcintent);
		        		}
		        		else
				        if (playlist != null)
				        {
				            Intent bcintent = new Intent();
				            bcintent.setAction(BROADCAST_PLAYLIST_LOADED);
				            bcintent.addCategory(Intent.CATEGORY_DEFAULT);
				            // Stored before broadcasting, so a receiver calling getCurrentPlaylist
				            // gets the new playlist.
				            Podcast32765_PlaylistManager.setCurrentPlaylist(playlist);
				            bcintent.putExtra(FILENAME, fileName);
				            bcintent.putExtra(PLAYLIST_ID, playlist.id);
				            broadcaster.sendBroadcast(bcintent);
				        }
	        		}
	        		else
	        		{
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(fileName, null);
	        		}
	    		}
	    		else
	    		{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(fileName, null);
	    		}
	    	}
	    	else if (ACTION_EXPAND.equals(action))
	    	{
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist expanded = null;
				// A local copy of the static field, so a setCurrentPlaylist from another thread
				// cannot swap it mid-expansion.
				Playlist cp = currentPlaylist;
				if (cp != null)
				{
					String playlistId = cp.id;
		        	
		    		// Get resource IDs and other data from intent.
		    		int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
		    		String fileName = intent.getStringExtra(FILENAME);
		    		// An empty name disables saving. A null name with the flag set still reaches
		    		// savePlaylist, which then reports ERROR_SAVING.
		    		boolean saveAfter = ("".equals(fileName)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false); 
		    		
		    		// Checked before any resource is read, so a cancel that came earlier skips the
		    		// build entirely.
		    		if (cancelled)
		    		{
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, cp.id);
		        		return;
		    		}
		    		else
			    	if (cp != null)
			    	{
			    		Resources resources = getResources();
			    		if (resources != null)
			    		{
			    			// Stored in the field before building, so onStartCommand or onDestroy
			    			// can cancel it while addTracks runs.
			    			expander = new Playlist.PlaylistBuilder(cp.id, cp.title);
			    			if (expander != null)
			    			{
			    				String[] files = resources.getStringArray(filesResId);
			    				String[] titles = resources.getStringArray(titlesResId);
			    				String[] descriptions = resources.getStringArray(descriptionsResId);
			    				String[] trackTypes = resources.getStringArray(trackTypesResId);
			    				Playlist.PlaylistBuilder currentExpander = expander;
			    				currentExpander.author = cp.author;
			    				currentExpander.imageUrl = cp.imageUrl;
			    				currentExpander.description = cp.description;
			    				currentExpander.link = cp.link;
			    				// Builds a new playlist from the four parallel arrays, keeping the
			    				// current playlist's id, title, author, image, description and
			    				// link.
			    				expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
			    			}
			    		}
			    	}
			    	

		    		// If the expansion was cancelled, report that instead.
		    		if (expander != null && expander.isCancelled())
		    		{
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		    		}
		    		else
		    		if (expanded != null)
		    		{
		        		setStatus(PlaylistStatus.EXPANDED);
		        		
		        		// The audio service is given the expanded playlist object.
		        		AudioService.onPlaylistExpanded(expanded);
		        		
				        if (expanded != null)
				        {
				            Intent bcintent = new Intent();
				            bcintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            bcintent.addCategory(Intent.CATEGORY_DEFAULT);
				            // It replaces the current playlist, so a later SAVE or EXPAND works on
				            // the expanded playlist.
				            Podcast32765_PlaylistManager.setCurrentPlaylist(expanded);
				            bcintent.putExtra(PLAYLIST_ID, expanded.id);
				            broadcaster.sendBroadcast(bcintent);
				        }
				        
			        	// The save runs after the EXPANDED broadcast, so receivers then see SAVING
			        	// followed by SAVED or ERROR_SAVING.
			        	if (saveAfter)
			        	{
				        	savePlaylist(expanded, fileName);
			        	}
		    		}
		    		else
		    		{
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		    		}
				}
				else
				{
	        		// No LOAD or setCurrentPlaylist has stored a playlist yet, so there is nothing
	        		// to expand and no id to report.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
				}
	    	}
	    	else // SAVE
	    	if (ACTION_SAVE.equals(action))
	    	{
	    		setStatus(PlaylistStatus.SAVING);
	    		String fileName = intent.getStringExtra(FILENAME);
				// Saves the shared current playlist; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);	
	    	}
	    	else
	    	if (ACTION_CANCEL.equals(action))
	    	{
	    		;// do nothing. onStartCommand takes care of everything if CANCEL.
	    	}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still inside onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handle cancellation here.
		if (intent != null && Podcast32765_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			// A store that is saving is never marked cancelled here.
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
		// Every intent, CANCEL included, still goes to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
