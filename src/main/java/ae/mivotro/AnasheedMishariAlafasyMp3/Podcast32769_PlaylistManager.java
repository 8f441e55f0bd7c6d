/*
 * Runs playlist jobs on the IntentService worker thread: a load reads a cached playlist file
 * through Playlist.PlaylistStore and rejects it if too old, an expand builds a new playlist from
 * the last one plus string-array resources, and a save writes the last playlist to a file. Each
 * step records a PlaylistStatus in a field and in private SharedPreferences, which the static
 * getStatus helpers read. Results go out as local broadcasts. The static lastPlaylist links the
 * jobs: load and expand set it, while expand and save read it, so it must be set before either
 * runs.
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
 * IntentService queues intents and handles them one at a time on one worker thread, so load,
 * expand and save never overlap; onStartCommand and onDestroy run on the main thread.
 */
public class Podcast32769_PlaylistManager extends IntentService {
    /**
     * Action and broadcast strings share the prefix returned by getActionPrefix; the extra keys
     * use a different prefix, so receivers must use these exact strings.
     */
    private static final String ACTION_LOAD =
    		"ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32769.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
    		"ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32769.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32769.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
    		"ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32769.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED =
    		"ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32769.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		"ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32769.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    		"ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32769.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
    		"ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32769.PlaylistManager.broadcast.ERROR";
       
    private static final String EXTRA_FILENAME = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";  
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Name of the preferences file whose "STATUS" key holds the last PlaylistStatus name.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32769.PlaylistManager";
    
	/**
	 * Static, so it outlives the service, which stops itself once its queue is empty; an expand or
	 * save in a later run still sees the playlist from an earlier load.
	 */
	private static Playlist lastPlaylist;
	static Playlist getLastPlaylist() { return lastPlaylist; }
	static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }

	/**
	 * Volatile because the main thread reads and writes these in onStartCommand and onDestroy
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any age is
     * accepted; load intents without this extra default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32769_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    	
    	return intent;
    }
    
    public static String getActionPrefix() {
    	return "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32769.PlaylistManager.";
	}

	public Podcast32769_PlaylistManager() {
        super("Podcast32769_PlaylistManager");
    }
    
	/**
	 * These helpers read the persisted status rather than a live instance, so they answer with no
	 * service running, but then report whatever status was last written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast32769_PlaylistManager.getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast32769_PlaylistManager.getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast32769_PlaylistManager.getStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf needs the stored string to be a constant
	 * name, which is what saveStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS"))
			{	status = PlaylistStatus.valueOf(
					sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * The field feeds broadcast extras; the preference is what the static helpers see.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		this.saveStatus("STATUS", status);
	}
	
	@Override
	public void onCreate() {
		// The broadcast manager is created here because every onHandleIntent branch sends through
		// it.
		super.onCreate();
        // Get a broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is acted on here, on arrival, instead of waiting behind queued work; the intent
		// still goes to super and reaches onHandleIntent, where it does nothing.
		if (intent != null) {
	    	final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	// A store that is saving is left alone, so a write is not cut off by a cancel.
	        	if (playlistStore != null && status != PlaylistStatus.SAVING)
	        		playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
	        	if (playlistExpander != null)
	        		playlistExpander.cancel();
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
    	// The same rule as for cancel: a store is marked cancelled only when the status is not
    	// SAVING.
    	if (status != PlaylistStatus.SAVING &&
    			playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
    		playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// The default is 86,400,000 ms, one day.
        		final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Default 1 day
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
        		// Checked after the load returns, so any of the three cancellation sources gives
        		// CANCELLED_LOADING even when a playlist was read.
        		if (cancelled || (playlistStore != null && playlistStore.isCancelled()) 
        					|| (playlistExpander != null && playlistExpander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		if (playlist != null) {
                	if (playlist != null) {
                		Intent broadcastIntent = new Intent(); 
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// lastPlaylist is set before the broadcast, so a receiver calling
        				// getLastPlaylist gets this playlist.
        				lastPlaylist = playlist;
        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				broadcastManager.sendBroadcast(broadcastIntent);
                	}
                	return;        			
        		}
       			Intent broadcastIntent = new Intent(); 
       			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
       			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       			// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
       			// LOADING when open reported cancel or failure without an exception.
       			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
       			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
       			broadcastManager.sendBroadcast(broadcastIntent);
        		return;
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		Playlist originalPlaylist = lastPlaylist;
        		if (originalPlaylist != null) {
            		String playlistId = originalPlaylist.id;
            		// Each resource id defaults to 0 when its extra is missing.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// A null filename passes the empty check; savePlaylist then rejects it and
        			// reports ERROR_SAVING.
        			boolean saveAfterExpanding = (!"".equals(filename) && 
        					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        			Playlist expandedPlaylist = null;
        			if (cancelled)
        			{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, originalPlaylist.id);
            			return;
        			} else if (originalPlaylist != null) {
            			Resources res = getResources();
            			if (res != null) {
            				// The builder is kept in a field so onStartCommand or onDestroy can
            				// cancel it while tracks are being added.
            				playlistExpander = new Playlist.PlaylistBuilder(
                				originalPlaylist.id, originalPlaylist.title);
            				if (playlistExpander != null) {
                				String[] files = res.getStringArray(filesResId);
                				String[] titles = res.getStringArray(titlesResId);
                				String[] descriptions = res.getStringArray(descriptionsResId);
                				String[] trackTypes = res.getStringArray(trackTypesResId);
                				playlistExpander.author = originalPlaylist.author;
                				playlistExpander.author = originalPlaylist.author;
                				playlistExpander.link = originalPlaylist.link;
                				playlistExpander.copyright = originalPlaylist.copyright;
            					expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            				}        		            			
            			}
            		}
        			// A cancel during the build gives CANCELLED_EXPANDING even if build returned a
        			// playlist.
        			if (playlistExpander != null && playlistExpander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);				
            			return;
            		}
        			if (expandedPlaylist != null) {
        				// Order: AudioService gets the playlist, then lastPlaylist is replaced and
        				// broadcast, then the optional save moves the status on to SAVING and then
        				// SAVED or ERROR_SAVING.
        				setStatus(PlaylistStatus.EXPANDED);
                		// AudioService is given the expanded playlist.
                		AudioService.onPlaylistExpanded(expandedPlaylist);
                    	if (expandedPlaylist != null) {
                    		Intent broadcastIntent = new Intent(); 
                    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		lastPlaylist = expandedPlaylist;
                    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    		broadcastManager.sendBroadcast(broadcastIntent);
                    	}
                		if (saveAfterExpanding) {
                			savePlaylist(expandedPlaylist, filename);
                		}
                		return;            			
        			} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
        			}
        		} else {
        			// Reached when lastPlaylist was null, so there is no id to report.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        	} else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		// savePlaylist sets SAVING again itself, since expand also calls it.
        		savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        	} else if (ACTION_CANCEL.equals(action)) {
        		// Cancellation is handled in onStartCommand
        	}	
        }
    }
	
	/**
	 * Returns null whenever the cached file is missing, unreadable, cancelled, failed or too old;
	 * the reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// A new store per load, held in the field so a cancel can reach it.
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore == null)
			return null;
		try {
			// Read internal playlist file
			long loadStartTime = System.currentTimeMillis();
			playlistStore.open(this, filename);
			// These early returns leave the status at LOADING.
			if (playlistStore.isCancelled() 
					|| playlistStore.hasFailed()) {
				return null;
			}
			// Check if cached playlist out of date
			long playlistAge = loadStartTime - playlistStore.timestamp;
			// Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms before
			// the start, the age exceeds the limit and the result is STALE; a timestamp later than
			// the start gives a negative age, also STALE.
			if (maxAgeMilliseconds > 0
					&& (playlistAge < 0 
						|| playlistAge > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = playlistStore.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
  	    	// AudioService is told before FRESH reaches the caller, so the service and receivers
  	    	// of the loaded broadcast see the same playlist.
  	    	AudioService.onPlaylistLoaded(playlist);
  	    	return playlist;
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {			
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast, the same as an IOException.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) return;
			try {
				// SAVED is set only after save returns without throwing.
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify UI of saved playlist status
		   		Intent broadcastIntent = new Intent(); 
		   		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		   		// Add the filename to the broadcast
		   		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		   		broadcastManager.sendBroadcast(broadcastIntent);				
				return;
			} catch (IOException e) {			
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status extra comes from the field, so callers set the status before calling this;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
   		Intent broadcastIntent = new Intent(); 
   		broadcastIntent.setAction(BROADCAST_ERROR);
   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		// Add the status to the broadcast
   		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
   		// Add the filename to the broadcast, if specified
   		if (filename != null)
   			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
   		// Add the playlist ID to the broadcast, if specified
   		if (playlistId != null)
   			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
   		broadcastManager.sendBroadcast(broadcastIntent);				
	}
	
	private void saveStatus(String attribute, PlaylistStatus status) {
		SharedPreferences sharedPrefs = 
				getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs == null) return;
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		if (prefsEditor != null)		{
			prefsEditor.putString(attribute, status.name());
			// commit writes synchronously, so the value is stored before the next step reads it
			// through getStatus.
			prefsEditor.commit();
		}	
	}
}
