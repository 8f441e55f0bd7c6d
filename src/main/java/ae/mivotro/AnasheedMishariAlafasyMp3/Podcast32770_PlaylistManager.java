package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands or saves a playlist on a separate thread.
 */
public class Podcast32770_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Basename that's used for the name of the SharedPreferences file for this class.
     */
	private static final String PREFS_NAME = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager";
	
	/**
	 * Preference for the status of the last operation.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Prefix shared by the actions and broadcasts of this service.
	 */
	private static final String ACTION_PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32770.PlaylistManager.";
	
	/**
	 * Action for loading a playlist (usually from a resource).
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Action for cancelling an action that's being performed in the background.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Action for expanding a playlist (usually from a resource).
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Action for saving a playlist to a file.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		
	/**
	 * Action for broadcasting to other components when a playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Action for broadcasting to other components when a playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Action for broadcasting to other components when a playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Action for broadcasting to other components when an operation failed or was cancelled.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Action for broadcasting to other components when a playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
     * Filename of the persisted (saved) playlist file.
     */
	private static final String EXTRA_FILENAME = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME";
	
	/**
	 * String for passing the current status as the "extra" in the "not loaded" and error broadcasts.
	 */
	private static final String EXTRA_STATUS = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS";
	
	/**
	 * String for passing the id of the playlist as an "extra" in the broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Maximum age of a saved playlist that may still be loaded.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
	/**
	 * Resource from where the list of files is retrieved.
	 */
	private static final String EXTRA_FILES_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Resource from where the list of audio item titles is retrieved.
	 */
	private static final String EXTRA_TITLES_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Resource from where the list of audio item descriptions is retrieved.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Resource from where the list of track types is retrieved.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Tells the service to save the playlist after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistSaver;
	/**
	 * Static, so it outlives this service instance and is shared with callers through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
	
	/**
	 * @see IntentService
	 */
	public Podcast32770_PlaylistManager() {
		super("Podcast32770_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (24 * 60 * 60 * 1000 = 86,400,000 ms) when the intent
				// carries no max age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// The loaded playlist is dropped if a cancel arrived meanwhile, the loader was
				// cancelled, or an expander was cancelled; nothing is registered as current and
				// an error broadcast goes out instead.
				if (cancelled || (playlistSaver != null && playlistSaver.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
		    	if (playlist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    		return;
		    	}
				final String playlistId = playlist.id;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs a non-empty filename plus the flag. A null filename passes this
				// check, but savePlaylist rejects it later with an error broadcast.
				final boolean saveFile = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				final Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					expandedPlaylist = null;
					return;
				} else {
					expandedPlaylist = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				// The early-cancel path has returned above, so only a cancel during this expansion
				// is reported here.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service, the broadcast and the current playlist all use the
						// expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveFile) {
							// Saving happens only after the expanded broadcast, so listeners see
							// EXPANDED before SAVING and SAVED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * @see Service
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the intent arrives, so it can flag work
				// already running in onHandleIntent; the queued CANCEL itself does nothing there.
				// The cancelled flag is never reset for the life of this service instance.
				cancelled = true;
				if (playlistSaver != null && status != PlaylistStatus.SAVING) {
					playlistSaver.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
		    		playlistExpander.cancel();
		    	}
				stopSelf();
			}
		}
		// The super call must still run so that IntentService queues the intent and tracks the
		// start id.
		return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Method which performs the loading of the specified playlist file.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist newChannel = null;
		playlistSaver = new Playlist.PlaylistStore();
		if (playlistSaver != null) {
	    	try {
	        	final long now = System.currentTimeMillis();
	        	playlistSaver.open(this, filename);
	        	if (!playlistSaver.isCancelled() && !playlistSaver.hasFailed()) {
		        	final long timestamp = playlistSaver.timestamp;
		        	final long age = now - timestamp;
					// A max age of zero or less accepts any age. Otherwise a timestamp in the
					// future (negative age) counts as too old, just like one older than the limit.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
			    		// load the saved playlist only if it is not older than the maximum age
			    		newChannel = playlistSaver.readPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		// The status becomes FRESH even when the loader returns null. The caller
			    		// then broadcasts "not loaded" rather than an error.
			    		AudioService.onPlaylistLoaded(newChannel);
	            	} else {
			    		setStatus(PlaylistStatus.STALE);
	            	}
	        	}
	    	} catch (final FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (final IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newChannel;
	}
	
    /**
     * Expands the specified playlist using string-array resources to fill the contents.
     */
    private Playlist expand(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
    	Playlist result = null;
    	// A resource id of 0, the default when an extra is missing, makes getStringArray throw
    	// Resources.NotFoundException, which is not caught here.
    	final Resources resources = getResources();
		if (resources != null) {
			playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
			if (playlistExpander != null) {
	            final String[] files = resources.getStringArray(filesResId);
	            final String[] titles = resources.getStringArray(titlesResId);
	            final String[] descriptions = resources.getStringArray(descriptionsResId);
	            final String[] trackTypes = resources.getStringArray(trackTypesResId);
	            playlistExpander.baseDirectory = playlist.baseDirectory;
	            playlistExpander.sortOrder = playlist.sortOrder;
	            playlistExpander.imageUrl = playlist.imageUrl;
	            playlistExpander.fileExtension = playlist.fileExtension;
	            result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}
		return result;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// This replaces the loader used for loading, so onStartCommand and onDestroy then act on
    	// the saver.
    	playlistSaver = new Playlist.PlaylistStore(playlist);
        if (playlistSaver != null) {
        	try {
        		playlistSaver.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		broadcastPlaylistSaved(filename);
        		return;
        	} catch (final IOException e) {
        		e.printStackTrace();
        	}
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
	
	/**
	 * The status is kept both in memory, for broadcast extras, and in preferences, so other
	 * components can read it through readStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
	    this.status = status;
	    storeStatus(PREF_STATUS, status);
    }
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (settings != null && settings.contains(PREF_STATUS)) {
			// valueOf throws if the stored string is not a current PlaylistStatus name, for
			// example after an enum constant is renamed.
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
	    return status;
    }
	
	static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32770_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 means a saved playlist of any age is loaded.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    	return intent;
    }
	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
    	final Intent loadedIntent = new Intent();
	    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The current playlist is set before the broadcast is sent, so receivers can read it
	    // through getCurrentPlaylist.
	    setCurrentPlaylist(playlist);
	    loadedIntent.putExtra(EXTRA_FILENAME, filename);
	    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(loadedIntent);
		
    }
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notLoadedIntent);
    }
	
	private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent loadedIntent = new Intent();
		    loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    setCurrentPlaylist(expandedPlaylist);
		    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    broadcastManager.sendBroadcast(loadedIntent);
		}
    }
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
    	final Intent loadedIntent = new Intent();
	    loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    loadedIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(loadedIntent);
		
    }
    
    private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status right away.
				editor.commit();
			}
		}
	}
	
	/**
     * Broadcast manager that sends broadcasts within the app.
     */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// An active save is not cancelled when the service stops, so a file being written is left
		// to finish.
		if (status != PlaylistStatus.SAVING && playlistSaver != null && (playlistSaver.isLoading() || playlistSaver.isSaving())) {
            playlistSaver.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
	    final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
    }
}
