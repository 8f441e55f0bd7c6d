/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static getStatus helpers let other
 * components poll progress without binding. Loaded and expanded playlists are kept in the static
 * sharedPlaylist, which ACTION_SAVE and ACTION_EXPAND read, so those actions work on whatever was
 * last loaded, expanded or set. ACTION_CANCEL is handled on the main thread in onStartCommand, so
 * it can flag the running store or builder while the worker is still busy.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import ae.mivotro.AnasheedMishariAlafasyMp3.Playlist.PlaylistBuilder;
import ae.mivotro.AnasheedMishariAlafasyMp3.Playlist.PlaylistStore;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast32767_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action and broadcast names only; the extra keys are written out in full under
	 * a different prefix.
	 */
	private static final String PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32767.PlaylistManager.";

	/**
	 * Private preferences file in which setStatus persists the status under the STATUS key.
	 */
	private static final String PREFERENCES_NAME = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32767.PlaylistManager";

	private static final String STATUS = "STATUS";

	public static final String ACTION_LOAD =
			PREFIX + "action.LOAD";

	public static final String ACTION_SAVE =
			PREFIX + "action.SAVE";

	public static final String ACTION_EXPAND =
			PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL =
			PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME =
			"ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS =
			"ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID =
			"ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			"ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID =
			"ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS =
			"ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR =
			PREFIX + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by ACTION_CANCEL and read on the worker thread, hence volatile; once
	 * set it stays true for this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives one service instance; written by the loaded and expanded broadcasts
	 * and by setSharedPlaylist, and read by save and expand.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread; it
	 * is also sent in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and save, and kept in a field so the main thread can mark it
	 * CANCELLED.
	 */
	private volatile PlaylistStore playlistStore;

	private volatile PlaylistBuilder playlistExpander;


	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Uses commit rather than apply, so the value is written before the worker moves on and
	 * getStatus from another component sees it straight away.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences preferences =
				getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the persisted copy stay equal.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			playlistStatus =
					PlaylistStatus.valueOf(
							sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 switches off the staleness test in loadPlaylist, so a saved file loads
	 * however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Podcast32767_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	public Podcast32767_PlaylistManager() {
		super("Podcast32767_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread even while onHandleIntent is busy, so a cancel takes effect at once
	 * rather than waiting behind the running intent. The store is left alone during SAVING so that
	 * a write is not cut short. super still queues the intent, but onHandleIntent has no branch
	 * for ACTION_CANCEL, so the intent does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null && status != PlaylistStatus.SAVING) {
					playlistStore.state = PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the read, so isLoadingOrExpanding reports true while the file is
				// opened.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename never reaches the store and ends as ERROR_LOADING with
				// an error broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading and wins even when a playlist was
					// read: the result is CANCELLED_LOADING and an error broadcast instead of a
					// loaded one.
					if (cancelled ||
							(playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// Here the broadcast carries whatever status loadPlaylist left. For
						// example, a file two days old under the one-day default ends as STALE,
						// and a store that reports failure leaves the status at LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared playlist, so an earlier load, expand or setSharedPlaylist must
				// have filled it; savePlaylist reports either success or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getSharedPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getSharedPlaylist();
				Playlist expandedPlaylist = null;
				String playlistName = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of the four resource ids defaults to 0 when its extra is missing, and
					// that value goes to getStringArray unchanged.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after expanding needs the boolean extra and a non-empty filename. A
					// null filename passes this test, but savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
						playlistName = filename;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the shared playlist's id and title and
							// copies its type and description; the tracks from the four resource
							// arrays are added, and build yields the expanded playlist.
							playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files =
										resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								playlistExpander.title = playlist.title;
								playlistExpander.title = playlist.title;
								playlistExpander.type = playlist.type;
								playlistExpander.description = playlist.description;
								expandedPlaylist = playlistExpander.addTracks(
										files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during the build discards the result, so there is no expanded
					// broadcast and no save.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// EXPANDED is set first, then the broadcast goes out, then an optional save
					// moves the status through SAVING to SAVED or ERROR_SAVING.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, listeners and the shared copy all get the expanded
						// playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no shared playlist there is nothing to expand, so the error names
					// neither a file nor a playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		}
	}

	/**
	 * Returns a playlist only when the store opens without failure or cancel and its timestamp is
	 * within the limit; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before opening, so onStartCommand and onDestroy can cancel this
		// load.
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before open, so time spent opening does not count toward the age.
				final long currentTimeMillisecs =
						System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() &&
						!playlistStore.hasFailed()) {
					final long ageMillisecs =
							currentTimeMillisecs - playlistStore.timestamp;
					// With the limit 86400000 and a timestamp 172800000 ms old, the file is STALE;
					// a future timestamp gives a negative age and is stale too.
					if (maxAgeMillisecs > 0L &&
							(ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the loaded broadcast goes
						// out and before it becomes the shared playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to the
		// error path.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again here because the expand path calls this method directly; SAVING also stops
			// onStartCommand from cancelling the new store.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here keeps a successful save from reaching the ERROR_SAVING lines.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made shared before sending, so a receiver that calls getSharedPlaylist gets this
			// playlist.
			setSharedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
		intent.putExtra(Podcast32767_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setSharedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is always sent; filename and playlist id are added only when known, so receivers
		// must allow for either being absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING &&
				playlistStore != null &&
				(playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = PlaylistStore.LoaderState.CANCELLED;
		}
		// A pending or running expansion is cancelled whether or not a save is in progress.
		if (playlistExpander!= null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
