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
 * Background service that loads, expands and saves playlists one intent at a time on a worker
 * thread. Results go out as local broadcasts, and the status of the last operation is persisted to
 * shared preferences.
 */
public class Podcast32761_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32761.PlaylistManager.";

	// prefix used for the extras of intents and broadcasts
	private static final String EXTRA_PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.";

	// action is cancel, which interrupts a current load or expansion (should
	// work independently of other intents in the queue)
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// specify ID for current playlist if in memory, and filename
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";	
	
	// action is load, specify filename and max age in milliseconds; zero max
	// age means don't expire
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * A zero max age disables the age check in loadPlaylist. createLoadIntent always passes zero,
	 * so files loaded through it never count as stale.
	 */
	private static final String EXTRA_MAX_AGE_IN_MS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// max age used when a load intent does not specify one (one day)
	private static final long DEFAULT_MAX_AGE_IN_MS = 86400000L;
	
	// action is expand, specify cue file to use by indicating resource IDs for
	// files, titles, descriptions, etc.
	// a playlist must have been loaded before
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";	
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// action is save, specify filename
	// the current playlist must be in memory
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";	

	// broadcast playlist loaded or not loaded (specify playlist ID, file name,
	// and status)
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";	

	// broadcast playlist expanded (specify playlist ID)
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";		

	// broadcast playlist saved (specify file name)
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";	
	
	// broadcast error (specify status, which describes the type of error, and
	// file name or playlist ID where known)
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";	

	// Return the action prefix for intents and broadcasts.
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Read the status of the last operation from shared preferences.
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		// A stored name that no longer matches a PlaylistStatus constant makes valueOf throw
		// instead of falling back to UNKNOWN.
		return prefs != null && prefs.contains(PREF_STATUS)
				? PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : fallback;
	}

	// Return the most recently-loaded playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so other components can check this from outside the running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = getStatus(wrapper);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = getStatus(wrapper);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	// Save the specified playlist using the specified filename. Broadcasts an
	// error if either is null or the filename is empty.
	private void savePlaylist(Playlist playlist, String filename) {

		// An empty filename is rejected the same way as a null one: status becomes ERROR_SAVING
		// and an error broadcast follows.
		if ((playlist != null) && (filename != null) && ! "".equals(filename)) {

			// set status to reflect that we are saving
			setStatus(PlaylistStatus.SAVING);

			// instantiate objects to save playlist
			playlistStore  = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {

				try {

					// SAVED is only set and broadcast after save returns without an IOException.
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;

				} catch (IOException e) {

					// record exception trace in logs
					e.printStackTrace();
				}
			} else {
				// This branch returns without setting a status or broadcasting anything.
				return;
			}

			// set status for exception error condition
			setStatus(PlaylistStatus.ERROR_SAVING);

		} else {

			// set status for was-not-saving error condition
			setStatus(PlaylistStatus.ERROR_SAVING);
		}

		// send broadcast
		broadcastError(filename, null);		
	}

	// Load the named playlist. If a non-zero value for max age is given and the
	// playlist on internal storage is older than the max age (or dated in the
	// future) it will not be loaded.
	private Playlist loadPlaylist(String filename, long maxAge) {

		// instantiate objects to load playlist
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {

			try {

				// Read the timestamp from the saved file.
				long now = System.currentTimeMillis();
				// The file's timestamp is only valid after open, so the age is computed here and
				// not before.
				playlistStore.open(this, filename);
				long age = now - playlistStore.timestamp;

				// A cancelled or failed open falls through to return null with no status change,
				// leaving whatever status was set earlier.
				if (! (playlistStore.isCancelled() || playlistStore.hasFailed())) {

					// If an actual maximum age was specified, ensure the file is not too old or from
					// the future.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {

						setStatus(PlaylistStatus.STALE);
						return null;

					} else {

						Playlist playlist = playlistStore.readPlaylist(this);
						// FRESH is set before the audio service is handed the tracks.
						setStatus(PlaylistStatus.FRESH);

						// load tracks into audio service
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}

			} catch (FileNotFoundException e) {

				// Set status to reflect that we were unable to load because
				// the file was not found.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				// record exception trace in logs
				e.printStackTrace();

				// Set status to reflect that we were unable to load for an
				// unknown reason.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		// If we get to this point for whatever reason, return the null
		return null;
	}
	
	// Set the status of the last operation.
	private void setStatus(PlaylistStatus newStatus) {

		// set status and save status in shared storage
		status = newStatus;
		// Status is written both to the field and to preferences. Broadcasts read the field, while
		// the static queries read preferences.
		saveStatus(PREF_STATUS, status);
	}
	
	// Send a broadcast that a playlist has been saved, using a local
	// broadcaster, after a successful saving operation.
	private void broadcastPlaylistSaved(String filename) {

		// report playlist saved using local broadcaster
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);   
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	// broadcaster for local broadcasts
	private LocalBroadcastManager broadcaster;
	
	private static final String PREF_STATUS = "STATUS";
	
	// file with preferences
	private static final String PREF_FILE = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32761.PlaylistManager";
	
	// status indicates, after it is set, how a given manager instance has
	// handled the last playlist (or failed to)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Save the specified status to shared preferences.
	private void saveStatus(String pref, PlaylistStatus statusValue) {

		// Get the shared preferences in internal storage.
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {

			// get editor for preferences
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				// record status in internal storage
				editor.putString(pref, statusValue.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}
	
	// store most recently-loaded playlist
	private static Playlist currentPlaylist = null;
	
	// playlist loader must be persistent across multiple intents and thus is
	// an instance variable
	private volatile Playlist.PlaylistStore playlistStore;
	
	// playlist expander must be persistent across multiple intents and thus is
	// an instance variable
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	// Broadcast playlist loaded, e.g., after a successful loading operation.
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		
		// sanity check
		if (playlist != null) {

			// record current playlist
			currentPlaylist = playlist;

			// send a notice
			Intent intent = new Intent();
			intent.setAction(Podcast32761_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Podcast32761_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Podcast32761_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	// boolean that indicates if the last operation was cancelled
	private volatile boolean cancelled;
	
	// Send a broadcast that a playlist was not loaded, e.g., an error occurred.
	private void broadcastPlaylistNotLoaded(String filename) {

		// report playlist not loaded using local broadcaster
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);		
	}
	
	/**
	 * Create an intent to load a previously-saved playlist.
	 * @param context The application context for the playlist file.
	 * @param filename The name of the file.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast32761_PlaylistManager.ACTION_LOAD, null, context, Podcast32761_PlaylistManager.class);
		intent.putExtra(Podcast32761_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast32761_PlaylistManager.EXTRA_MAX_AGE_IN_MS, 0L);
		return intent;
	}	
	
	/**
	 * IntentService needs a no-argument constructor; the name is used for its worker thread.
	 */
	public Podcast32761_PlaylistManager() {
		super("Podcast32761_PlaylistManager");
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// get the local broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override	
	public void onDestroy() {

		// cancel a running load unless we are saving
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
				(playlistStore.isLoading() || playlistStore.isSaving())) {

			// cancel loading by setting loader state to cancelled
			playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {

			// cancel expansion
			playlistExpander.cancel();
		}

		// release resources bound to IntentService
		super.onDestroy();
	}		
	
	// note: runs on worker thread, but it will not be called until onCreate
	// finishes
	@Override
	protected void onHandleIntent(Intent intent) 
	{	
		// sanity check
		if (intent != null) 
		{
			// cancel is handled in onStartCommand
			String action = intent.getAction();
			//CANCEL
			if (ACTION_CANCEL.equals(action)) 
				return;

			// otherwise act on the intent's associated action
			if (ACTION_LOAD.equals(action)) 
			{
				// tell other classes through the shared status that we are loading now
				setStatus(PlaylistStatus.LOADING);
				// get filename (could be null) and max age
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day. Intents built by createLoadIntent supply
				// zero instead, which disables the check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MS, DEFAULT_MAX_AGE_IN_MS);
				// a filename is needed to load from local storage
				Playlist playlist = null;
				// Only a non-empty filename reaches loadPlaylist. Otherwise the result is
				// ERROR_LOADING, with the filename included in the error only if it is non-null.
				if (filename!=null && !"".equals(filename))
				{
					// load from local storage
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					// nothing to load from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// if we were cancelled, or the loader or the expander was
				// cancelled, then make status reflect that we cancelled this
				// operation
				if (cancelled || 
						((playlistStore != null) && playlistStore.isCancelled()) || 
						((playlistExpander != null) && playlistExpander.isCancelled())) {
					
					// Cancellation takes precedence even if a playlist was returned. The cancelled
					// flag is never reset, so after one CANCEL every later load in this instance
					// reports as cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					// report playlist not loaded using local broadcaster
					broadcastError(filename, null);
				}
				// handle the failure case
				else if(playlist==null)
				{
					// report playlist not loaded using local broadcaster
					broadcastPlaylistNotLoaded(filename);

				}
				else if(playlist!=null)
				{
					// This also makes the loaded playlist the static current playlist.
					broadcastPlaylistLoaded(filename,playlist);
					// success!
				}
				return;
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				// set expanding status
				setStatus(PlaylistStatus.EXPANDING);
				
				// get external playlist
				Playlist external = currentPlaylist;
				// id stays null only on the early-return path, so error broadcasts after this
				// point carry the playlist ID.
				String id = null;
				//currentPlaylist is a static variable that is stored in this class
				//so, if the current playlist is empty then
				if (external==null) 
				{
					// means the playlist is not loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send error broadcast
					broadcastError(null, null);
					return;
				//only if the playlist is loaded
				} else {
					 
					id=external.id;
				}
                
				// extra to pass to set playlist built from external cue
				int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this check, so savePlaylist may receive null and
				// report ERROR_SAVING.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// expand the playlist
				Playlist expanded = null;				
				// The flag set by a CANCEL intent skips expansion before any resources are read.
				if (cancelled) {

					// set expanding status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// send error broadcast
					broadcastError(null, external.id);
					return;

				} else if (external != null) {

					// get resources
					Resources resources = getResources();
					if (resources != null) {

						// instantiate PlaylistBuilder using external playlist
						// information
						playlistExpander = new Playlist.PlaylistBuilder(external.id, external.title);

						// check for null
						if (playlistExpander != null) {

							// load files, titles, and descriptions from
							// resources			
							String[] files = resources.getStringArray(resIdFiles);
							// Resource ID 0, the default when an extra is missing, is not a valid
							// resource, so getStringArray will throw.
							String[] titles = resources.getStringArray(resIdTitles);
							String[] descriptions = resources.getStringArray(resIdDescriptions);
							String[] trackTypes = resources.getStringArray(resIdTrackTypes);

							// copy settings of the external playlist, then build the playlist
							playlistExpander.startTime = external.startTime;
							// Settings are copied from the loaded playlist before build so the
							// expanded playlist keeps them.
							playlistExpander.rootUrl = external.rootUrl;
							playlistExpander.rootPath = external.rootPath;
							playlistExpander.keywords = external.keywords;
							expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

						}
					}
				}
				
				// if expansion was cancelled, set status and broadcast error
	            if ((playlistExpander != null) && playlistExpander.isCancelled() ) {
	            	
	            	// set status flag for cancelled expand operation
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
										
					// report cancellation
					broadcastError(null, id);
	            }
	            else if (expanded != null) {

					// set expanded status
					setStatus(PlaylistStatus.EXPANDED);

					// load tracks into audio service
					AudioService.onPlaylistExpanded(expanded);

					
					// report playlist expanded
					broadcastPlaylistExpanded(expanded);
					
					// The save only runs after EXPANDED has been broadcast, so listeners see the
					// expansion even if the save then fails.
					if (save) {

						// save to local storage
						savePlaylist(expanded, filename);
					}
	            
				} else {

					// set invalid status
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// send error broadcast
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				// set saving status
				setStatus(PlaylistStatus.SAVING);
				
				// save the current playlist as filename; if no playlist is in
				// memory an error is reported
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} 
		}
	}		
	
	// cancel is handled in onStartCommand, since onHandleIntent only gets
	// the intent after the running one has finished
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// check if non-null and for cancel action
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			
			// set cancelled flag
			cancelled = true;

			// Runs on the main thread, while onHandleIntent may still be working. This is why
			// these fields are volatile.
			if ((playlistStore != null) && (status != PlaylistStatus.SAVING)) {

				// cancel loading
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {

				// cancel expansion
				playlistExpander.cancel();				
			}

			// stop self
			stopSelf();
		}
		
		// invoke super
		return super.onStartCommand(intent, flags, startId);
	}

	// Send a broadcast that a playlist has been expanded, using a local
	// broadcaster, after a successful expansion operation.
	private void broadcastPlaylistExpanded(Playlist playlist) {

		// sanity check
		if (playlist != null) {

			// record current playlist
			currentPlaylist = playlist;

			// send a notice
			Intent intent = new Intent();
			intent.setAction(Podcast32761_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Podcast32761_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	// Send a broadcast that an error has occurred, using a local broadcaster, to
	// specify the appropriate status code in an event a listener wishes to
	// customize its behavior depending on the error code.
	private void broadcastError(String filename, String id) {

		// local object to broadcast with
		Intent intent = new Intent();

		// set action
		intent.setAction(BROADCAST_ERROR);

		// add default category
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// specify status
		intent.putExtra(EXTRA_STATUS, status.name());

		// add filename, if nonnull
		if (filename != null) {

			intent.putExtra(EXTRA_FILENAME, filename);
		}

		// add ID, if nonull
		if (id != null) {

			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		// broadcast the message from an intent
		broadcaster.sendBroadcast(intent);		
	}
	
}
