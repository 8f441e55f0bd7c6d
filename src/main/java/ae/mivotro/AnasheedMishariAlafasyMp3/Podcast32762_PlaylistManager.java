/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, with the intent's action choosing the job and extras carrying its parameters. Results go
 * out as local broadcasts. Each status change is written to SharedPreferences so that static
 * helpers such as readStatus can check progress without a service instance. The static
 * currentPlaylist links the jobs: a load or expand replaces it, while expand and save read it, so
 * an expand needs a playlist already loaded or set. A cancel is acted on in onStartCommand, on the
 * main thread, because onHandleIntent would reach it only after the current job ends.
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
 * Service that loads, expands and saves playlists on a background thread, and broadcasts the result.
 */
public class Podcast32762_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. Load, expand and setCurrentPlaylist write it,
	 * and expand and save read it, with no locking.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistStore playlistStore;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Only a CANCEL in onStartCommand sets this, and it is never cleared. After that, every LOAD
	 * this instance handles reports CANCELLED_LOADING and every EXPAND reports
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns null unless the file opens and is fresh enough. A maxAgeMillis of zero or less skips
	 * the age check. A future timestamp (negative age) counts as stale. Example: with maxAgeMillis
	 * 86400000 and a file written 25 hours ago, the age is 90000000, so the status is STALE and
	 * null is returned. If the store ends up cancelled or failed, the status stays at the caller's
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it while it is opening.
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before open, so time spent opening is not counted in the file's age.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long fileAge = now - playlistStore.timestamp;
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}	
				}
			} catch (FileNotFoundException fnf) {
				// Caught before IOException because it is a subclass of it, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return playlist;
	}
	
	/**
	 * Uses the same preferences name as saveStatus, so any component can read the last status
	 * written. Returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Creates a properly formed intent to load the current playlist. 
	 * The max age is set to 0, so the age of the file is not checked.
	 * @param context an instance of the current context.
	 * @param filename the name of the file to load.
	 * @return the intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.action.LOAD", null, context, Podcast32762_PlaylistManager.class);
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
		// Without this extra, onHandleIntent uses a default of 86400000 ms (24 hours).
		intent.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	/**
	 * Gets the prefix that is used to identify the various intent actions associated with the PlaylistManager.
	 * @return the action prefix.
	 */
	public static String getActionPrefix() {
		// Action and broadcast names start with this prefix. Extra keys use a different prefix
		// that lacks Podcast32762.
		return "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.";
	}

	public Podcast32762_PlaylistManager() {
		super("Podcast32762_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
	
	/**
	 * The error flag starts true, so every path that does not finish a save reports ERROR_SAVING
	 * plus an error broadcast. That covers a null playlist, a null or empty filename and an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlistToSave,  String filename) {
		boolean error = true;
		if (playlistToSave != null) {
			if (filename != null && !"".equals(filename)) {
				// SAVING is set before playlistStore is replaced, so a cancel arriving in
				// onStartCommand or onDestroy never marks a store that is being saved.
				setStatus(PlaylistStatus.SAVING);
				playlistStore = new Playlist.PlaylistStore(playlistToSave);
				if (playlistStore != null) {
					try {
						playlistStore.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
						error = false;
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				} else {
					return;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// Persists every change at once with commit, so the static status helpers see the same
		// value as this field.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}
	
	private void saveStatus(String key, PlaylistStatus inStatus) {
		SharedPreferences settings = getSharedPreferences("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, inStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error together with the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the failure status before calling
		// this.
		i.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();	
		// Must be ready before any broadcast. onCreate runs before onStartCommand and
		// onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Runs after the queue empties or after the stopSelf() in onStartCommand. It stops a load
		// or expand still in progress but lets a save finish.
		if (status != PlaylistStatus.SAVING) { // a save in progress is not cancelled
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	/**
	 * Handles the specified intent, broadcasting the result.
	 * The intent action selects the operation; its parameters are passed as extras.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours when the caller gives no max age. createLoadIntent passes
				// 0, which turns the check off.
				long maxAgeMillisecs = intent.getLongExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result. A playlist that loaded just
					// before a cancel is therefore not broadcast and does not replace
					// currentPlaylist, although loadPlaylist has already passed it to
					// AudioService.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(i);
						}
					} else {
						// The status extra is STALE, NOT_FOUND or ERROR_LOADING as set in
						// loadPlaylist, or LOADING when the store reported a failure.
						Intent i = new Intent();
						i.setAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(i);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding builds on the current playlist, so a load or setCurrentPlaylist must
				// come first. Otherwise the result is ERROR_EXPANDING with no id.
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					String plid = basePlaylist.id;
					// These four extras name parallel string-array resources that are passed
					// together to addTracks. Each one defaults to 0 when missing.
					int resID = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesID = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descID = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesID = intent.getIntExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME");
					// Example: an empty filename gives false whatever the flag says. A null
					// filename with the flag true gives true, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) == false && intent.getBooleanExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before building so that onStartCommand and
							// onDestroy can cancel it.
							playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								String[] filenames = res.getStringArray(resID);
								String[] titles = res.getStringArray(titlesID);
								String[] descs = res.getStringArray(descID);
								String[] types = res.getStringArray(typesID);
								// The expanded playlist keeps the base playlist's id, title,
								// author, link, description and image.
								playlistExpander.author = basePlaylist.author;
								playlistExpander.link = basePlaylist.link;
								playlistExpander.description = basePlaylist.description;
								playlistExpander.imageUrl = basePlaylist.imageUrl;
								playlist = playlistExpander.addTracks(filenames, titles, descs, types).build();				
							}
						}
					}	
					// A cancel takes priority even if build() returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, the same one that is stored and
						// broadcast below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before any save, so a later SAVE action also writes the
							// expanded playlist.
							currentPlaylist = playlist;
							i.putExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							// Runs on the same thread, so the persisted status moves on from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);	
				String filename = intent.getStringExtra("ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);					
			} else if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Checks for the cancel action and sets the cancelled flag.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32762.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread while onHandleIntent may be busy on the worker thread.
				// That is why the flag, the store and the expander are marked here rather than in
				// the queue.
				cancelled = true;
				// stop the loading/expanding and finish the service
				if (playlistStore != null && status != PlaylistStatus.SAVING) { // a save in progress is not cancelled
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Ends the service, which leads to onDestroy.
				stopSelf();
			}
		}
		// Queues every intent for onHandleIntent, CANCEL included, where it does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the persisted status, so the answer is the last status written, even after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
