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

public class Podcast32764_PlaylistManager extends IntentService {
	private static String ACTION_PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32764.PlaylistManager."; 
	private static String EXTRA_PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.";
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * so it must stay volatile. It is never reset, so once a CANCEL arrives every later intent on
	 * this instance sees it.
	 */
	private volatile boolean cancelled; 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager; 
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static so the loaded playlist outlives this service instance. It is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist without locking.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Creates a playlist manager. 
	 */
	public Podcast32764_PlaylistManager() {
		super("Podcast32764_PlaylistManager");
	}

	/**
	 * Gets the prefix for playlist manager actions.
	 * 
	 * @return the prefix for playlist manager actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}	 

	/**
	 * Reads out the most recently set status value.
	 * 
	 * @param contextWrapper any non-null instance of a ContextWrapper subclass
	 * @return the most recently set status value
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = contextWrapper.getSharedPreferences(
				"ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32764.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant, for example after a constant is renamed.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	} 

	/**
	 * Creates an Intent which instructs the PlaylistManager to load a playlist.
	 * 
	 * The PlaylistManager will broadcast separate Intents for success and
	 * for failure to load. 
	 * 
	 * @param context this is used to create the Intent. it cannot be null.
	 * @param filename the name of the file to be loaded
	 * @return an Intent of this type
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result =
				new Intent(ACTION_PREFIX + "action.LOAD", null, context,
						Podcast32764_PlaylistManager.class);
		result.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		// 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent falls back
		// to one day (86,400,000 ms).
		result.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L); 
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}

	/**
	 * Indicates whether the current playlist is expanding.
	 *  
	 * @param contextWrapper any non-null instance of a ContextWrapper subclass
	 * @return true if a playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Indicates whether the current playlist is loading. This will also be 
	 * the case while the current playlist is expanding. 
	 *  
	 * @param contextWrapper any non-null instance of a ContextWrapper subclass
	 * @return true if a playlist is loading
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.LOADING ||
		 	   readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the current playlist is saving. This will also be 
	 * the case while the current playlist is expanding. 
	 *  
	 * @param contextWrapper any non-null instance of a ContextWrapper subclass
	 * @return true if a playlist is saving
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.SAVING ||
			   readStatus == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Returns the current loaded playlist.
	 * 
	 * NOTE: A playlist will be returned even while it is still being
	 * expanded. Therefore, it is critical to determine the status of the 
	 * playlist expansion before using this playlist.
	 * 
	 * @return the loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Initializes a new instance of PlaylistManager after it is created. 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cleans up a PlaylistManager before it is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file is not cut off mid-write. Only reads, or
		// writes made by a loader not in SAVING status, are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isLoading() || loader.isSaving())) {	
			loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;		
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles LOAD, EXPAND and SAVE actions. Cancellation requests are
	 * acted on in onStartCommand. 
	 *
	 * @param intent Intent with one of the above actions 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				// The status is persisted before any validation, so the error and cancel paths
				// below always overwrite it with a terminal value.
				setStatus(PlaylistStatus.LOADING);
				
				//obtain information about the playlist to load
				String filename = 
						intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				//handle errors
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} 
				//load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				//handle cancellation
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				//generate playlist loaded broadcast
				if (playlist != null) {
					if (playlist != null) { 
						Intent i = new Intent();
						i.setAction(
							ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT); 		
						// The playlist becomes current only on success, so a failed load keeps the
						// previous playlist.
						currentPlaylist = playlist;
						i.putExtra(
							EXTRA_PREFIX + "extra.FILENAME", filename);	
						i.putExtra(
							EXTRA_PREFIX + "extra.PLAYLIST_ID",
							playlist.id);					
						broadcastManager.sendBroadcast(i);	
					}
				} else {
					//generate playlist not loaded broadcast
					Intent i = new Intent();
					i.setAction(
						ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT); 		
					i.putExtra(
						EXTRA_PREFIX + "extra.STATUS",
						status.name());	
					i.putExtra(
						EXTRA_PREFIX + "extra.FILENAME",
						filename);					
					broadcastManager.sendBroadcast(i);	
				}
				return;
			} else if ((ACTION_PREFIX +
					"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//obtain information about the playlist to expand
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = playlist.id;

				//obtain the expansion information
				int idFilesResId = intent.getIntExtra(
					EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				int idTitlesResId = intent.getIntExtra(
					EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				int idDescResId = intent.getIntExtra(
					EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				int idTypesResId = intent.getIntExtra(
					EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);

				//obtain filename for saving
				String filename =
						intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// A null filename passes this test. savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) &&
					intent.getBooleanExtra(
						EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
				
				//handle cancellation
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					//expand the playlist
					Resources resources = getResources();
					if (resources != null) {
						this.expander =
							new Playlist.PlaylistBuilder(
								playlist.id,
								playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(idFilesResId);
							String[] titles = resources.getStringArray(idTitlesResId);
							String[] desc = resources.getStringArray(idDescResId);
							String[] types = resources.getStringArray(idTypesResId);
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;	
							expander.description = playlist.description;
							expander.link = playlist.link;
							expandedPlaylist =
									expander.addTracks(
										files, titles, desc, types).build();
						} 
					}
				} 
				//handle cancellation
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						//signal audio service that the playlist
						//has been expanded
						AudioService.onPlaylistExpanded(expandedPlaylist);
						//generate playlist expanded broadcast
						if (expandedPlaylist != null) { 
							Intent i = new Intent();
							i.setAction(
								ACTION_PREFIX +
									"broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT); 		
							// Replaced before the broadcast is sent, so receivers reading
							// getCurrentPlaylist see the expanded version.
							currentPlaylist = expandedPlaylist;		
							i.putExtra(
								EXTRA_PREFIX + "extra.PLAYLIST_ID",
								expandedPlaylist.id);					
							broadcastManager.sendBroadcast(i);	
						}
						//save the playlist automatically after expanding
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);	
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, id);
					}
				}
				return;
			} else if ((ACTION_PREFIX +
					"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename =
						intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
				return;
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// CANCEL is fully handled in onStartCommand. It only arrives here because it is
				// still queued.
				return;
			}
		}
	}

	/**
	 * Called to start the Service using a designated Intent immediately. If 
	 * the Intent designates the CANCEL action, the current loader and expander, 
	 * if any, will be cancelled and the Service is stopped. 
	 * 
	 * @param intent the Intent being used to start the Service
	 * @param flags flags.
	 * @param startId unique identifier for this Intent
	 * @return the value returned by the superclass
	 */	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
				// Runs on the main thread while onHandleIntent may be blocked in work, which is
				// why cancellation is handled here and not in the queue.
				cancelled = true;
				if (loader != null && status != PlaylistStatus.SAVING) { 
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				//the CANCEL Intent itself is still queued for onHandleIntent,
				//which ignores it
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Tries to load a playlist synchronously.
	 * 
	 * @param filename the file to load
	 * @param maxAgeMillis the maximum age of the file, or 0 for no limit
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A fresh store for each load, kept in a field so that onStartCommand and onDestroy can
		// cancel it.
		loader = new Playlist.PlaylistStore();
		Playlist result = null;
		if (loader != null) {
			try {
				// The time is sampled before open, so a slow open does not inflate the computed
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled open returns null and leaves the status at LOADING; a failed open
				// sets ERROR_LOADING. The caller then reports cancellation or not-loaded.
				if (!loader.isCancelled() && !loader.hasFailed()) {
				long ageMillis = currentTimeMillis - loader.timestamp;
				if (maxAgeMillis > 0 && 
					(ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Tries to save a playlist synchronously.
	 * 
	 * @param playlistToSave the playlist to save
	 * @param filename the name of the file to save it in
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the field, so a later cancel or onDestroy targets this save store.
		loader = new Playlist.PlaylistStore(playlistToSave);
		if (loader == null) {
			return; 
		}
		try {
			// keeps the IOException handler valid even if save declares no checked exception
			if (false) {
				throw new IOException();
			}
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcasts that a playlist has been successfully saved.
	 * 
	 * @param filename the name of the saved file
	 */
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT); 		
		i.putExtra(EXTRA_PREFIX +  "extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Broadcasts an error together with the current status.
	 * 
	 * @param filename the file involved, or null
	 * @param id optional id of the (partially expanded) playlist 
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT); 		
		i.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (id != null) {
			i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Sets the current playlist status.
	 * 
	 * @param newStatus the new playlist status.
	 */ 
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persisted so that readStatus, which other components call from outside this service,
		// sees the change.
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Saves a playlist status to shared preferences.
	 * 
	 * @param key the key under which the status is being saved 
	 * @param value the playlist status to be saved
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = null;
		SharedPreferences.Editor editor = null;
		prefs = getSharedPreferences(
				"ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32764.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a readStatus call right
				// after setStatus reads the new value.
				editor.commit();
			}
		}
	}
}
