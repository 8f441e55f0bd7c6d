/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome by local broadcast, and commits the current PlaylistStatus to shared
 * preferences so other components can poll it through readStatus and its helpers. A load reads a
 * stored playlist if it is young enough and keeps it in the static currentPlaylist. An expand
 * rebuilds that current playlist from string-array resources named in the intent, and can then
 * save it. A save writes currentPlaylist to a named file. Cancel requests are acted on in
 * onStartCommand on the main thread: it sets a flag and cancels the active store or builder, and
 * the worker checks for this after each long step.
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

public class Podcast32774_PlaylistManager extends IntentService
{
	/**
	 * Name of the shared-preferences file holding the single "STATUS" entry, which setStatus
	 * writes and readStatus reads.
	 */
	public static final String PREFS_NAME = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32774.PlaylistManager";
	/**
	 * Actions and broadcasts are built on PREFIX while extras use EXTRA_PREFIX, so senders and
	 * receivers must use these constants rather than retyping the strings.
	 */
	public static final String PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32774.PlaylistManager.";
	public static final String EXTRA_PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue drains; EXPAND and SAVE requests read this field rather than an intent extra.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy, which use them to cancel work in progress.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set by a cancel request and never cleared, so it also stops any LOAD or EXPAND this instance
	 * handles later.
	 */
	private volatile boolean cancelled;
	
	public Podcast32774_PlaylistManager() {super("Podcast32774_PlaylistManager");}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// No store is cancelled while status is SAVING, so a save in progress runs to completion;
		// otherwise a store that is loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
			playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		// Only a builder that is still pending or running is cancelled.
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
	        {
	        	// LOADING is committed before any check so isLoadingOrExpanding reports true while
	        	// the read runs; the outcome status replaces it later.
	        	setStatus(PlaylistStatus.LOADING);
	        	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	        	// Intents without this extra get a limit of 86,400,000 ms (24 hours);
	        	// createLoadIntent passes 0, which loadPlaylist treats as no age limit.
	        	final long maxAgeMilliseconds = intent.getLongExtra
	        			(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	// A missing or empty name is reported as ERROR_LOADING before any store is opened.
	        	if (fileName == null || "".equals(fileName))
	        	{
	    	    	setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(fileName, null);
	        		return;
	        	}

	        	final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
	        	
	        	// This is checked after the load because a cancel can arrive on the main thread
	        	// while the read runs; a playlist that was already read is then dropped and not
	        	// made current.
	        	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
	        			(playlistBuilder != null && playlistBuilder.isCancelled()))
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(fileName, null);
	        		
	        		return;
	        	}
	        		
	            if (playlist != null)
	            {
	            	if (playlist != null)
	            	{
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		
						// Only a successful, uncancelled load replaces currentPlaylist, which
						// later EXPAND and SAVE requests act on.
						currentPlaylist = playlist;
						newIntent.putExtra(EXTRA_FILENAME, fileName);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            		broadcastManager.sendBroadcast(newIntent);
	            	}
	            	
	            	return;
	            }
	        	
				// Reached when loadPlaylist returned null, for example as STALE, NOT_FOUND or
				// ERROR_LOADING; the status name in the extra lets receivers tell these apart.
				Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		newIntent.putExtra(EXTRA_STATUS, status.name());
	    		newIntent.putExtra(EXTRA_FILENAME, fileName);
	    		broadcastManager.sendBroadcast(newIntent);
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	String oldPlaylistId = null;
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist newPlaylist = null;
	        	// Expansion works on the playlist held from an earlier load or expand; with none,
	        	// the request fails with ERROR_EXPANDING and the broadcast carries no ids.
	        	Playlist oldPlaylist = currentPlaylist;
	        	if (oldPlaylist != null)
	        	{
		    		// Callers must supply all four array resource ids, because absent extras read
		    		// as 0.
		    		int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs the flag plus a name that is not empty; a null
					// name still passes here, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) &&
					  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					oldPlaylistId = oldPlaylist.id;

					// A cancel received before the build starts ends the request here, and the
					// broadcast reports the old playlist's id.
					if (cancelled)
					{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, oldPlaylist.id);
		        		return;
					}
	        	 	else if (oldPlaylist != null)
	        	 	{
	        	 		final Resources resources = getResources();
	        	 		if (resources != null)
	        	 		{
			        		// The builder is stored in the field before tracks are added, so
			        		// onStartCommand and onDestroy can cancel it mid-build.
			        		playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
			        		if (playlistBuilder != null)
			        		{
					        	final String[] files = resources.getStringArray(resId);
					        	final String[] titles = resources.getStringArray(titlesResId);
					        	final String[] descriptions = resources.getStringArray(descriptionsResId);
					        	final String[] trackTypes = resources.getStringArray(trackTypesResId);
					        	// Id, title, author, description and link carry over from the old
					        	// playlist, while tracks come from the four resource arrays given
					        	// to addTracks.
					        	playlistBuilder.author = oldPlaylist.author;
					        	playlistBuilder.description = oldPlaylist.description;
					        	playlistBuilder.description = oldPlaylist.description;
					        	playlistBuilder.link = oldPlaylist.link;
					           	
					        	newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
			        		}
	        	 		}
					}

					// A cancel during addTracks or build takes precedence over any playlist that
					// build returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
		        	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, oldPlaylistId);
		        		return;
		        	}
					
					if (newPlaylist != null)
					{
						// EXPANDED is set before the broadcast and the optional save; savePlaylist
						// then moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null)
						{
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replacing currentPlaylist makes a later SAVE request write the
							// expanded version.
							currentPlaylist = newPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
		
						// Save the expanded playlist, if necessary.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, fileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, oldPlaylistId);
					}
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	        	// SAVE writes whatever currentPlaylist holds; if nothing has been loaded yet,
	        	// savePlaylist reports ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        }
	    }
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	// Runs on the main thread as each start request arrives, before the super call queues it,
    	// so a cancel can reach work the worker thread is already doing.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;
    		// As in onDestroy, no store is cancelled while status is SAVING.
    		if (playlistStore != null && status != PlaylistStatus.SAVING)
    			playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    		if (playlistBuilder != null)
    			playlistBuilder.cancel();
    		stopSelf();
    	}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
	{
		// The new store is put in the field before open, so a cancel can mark it while the file is
		// read.
		playlistStore = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before opening, so a slow read does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();

				playlistStore.open(this, fileName);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long age = (now - playlistStore.timestamp);
					// A max age of zero or less accepts any age; otherwise the age must lie in
					// 0..max inclusive, so a timestamp in the future counts as STALE. Example:
					// with max 86,400,000, an age of 3,600,000 gives FRESH and an age of
					// 90,000,000 gives STALE.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds))
					{
						playlist = playlistStore.readPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent's cancel
						// check decides whether it becomes current.
						AudioService.onPlaylistLoaded(playlist);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// A missing file returns null with NOT_FOUND, which onHandleIntent reports through
				// BROADCAST_PLAYLIST_NOT_LOADED unless a cancel intervened.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist, or a null or empty name, fails without touching any file and is
		// reported as ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// A new store wrapping the playlist replaces the field, so later cancel calls target
			// this store, though not while SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) return;
			try
			{
				// Only IOException is caught here; on success the status becomes SAVED and
				// BROADCAST_PLAYLIST_SAVED carries the file name.
				playlistStore.save(this, fileName);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
				return;
			}
			
			setStatus(PlaylistStatus.SAVED);
	    	broadcastSaved(fileName);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * The fileName parameter serves as the preference key; setStatus passes "STATUS", which is the
	 * key readStatus looks up.
	 */
	private void writeStatus(String fileName, PlaylistStatus status)
	{
		SharedPreferences file = getSharedPreferences
			(PREFS_NAME, MODE_PRIVATE);
		if (file != null)
		{
			SharedPreferences.Editor editor = file.edit();
			if (editor != null)
			{
				editor.putString(fileName, status.name());
				// commit writes synchronously, so the stored status is current before the worker
				// moves on to its next step or broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name, so callers set the failure status
		// before calling this.
		newIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null)
			newIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(newIntent);
	}
	
	private void broadcastSaved(String fileName)
	{
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		newIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(newIntent);
	}

	public static String getPrefix() {return PREFIX;}

	/**
	 * Returns UNKNOWN when no status has been written yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences file = context.getSharedPreferences
				(PREFS_NAME, MODE_PRIVATE);
		if (file != null && file.contains("STATUS"))
		{
			String statusName = file.getString
				("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Load intents built here accept the stored playlist at any age, since a max age of 0 turns
	 * off the age check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
			context, Podcast32774_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Lets other code replace the playlist that EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
		{currentPlaylist = newPlaylist;}
	
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
}
