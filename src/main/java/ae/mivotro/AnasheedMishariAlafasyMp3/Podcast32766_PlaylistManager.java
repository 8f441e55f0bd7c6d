/*
 * An IntentService that runs playlist LOAD, EXPAND, SAVE and CANCEL requests. Work runs on its
 * worker thread. Each stage is recorded as a PlaylistStatus, kept in a field and committed to
 * shared preferences, and outcomes go out as local broadcasts. LOAD reads a stored playlist
 * through PlaylistStore, checks its age and keeps it in the static lastPlaylist. EXPAND builds a
 * new playlist from lastPlaylist's metadata plus track arrays from resources, then replaces
 * lastPlaylist and can save it. SAVE writes lastPlaylist to a file. CANCEL is caught in
 * onStartCommand on the main thread, which is why the shared store, builder and flags are
 * volatile.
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

public class Podcast32766_PlaylistManager extends IntentService {

  /**
   * Request actions are this prefix plus LOAD, EXPAND, SAVE or CANCEL; broadcasts use
   * BROADCAST_PREFIX plus ERROR, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
   * PLAYLIST_EXPANDED.
   */
  private static final String ACTION_PREFIX =
      "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32766.PlaylistManager.action.";
  private static final String BROADCAST_PREFIX =
      "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32766.PlaylistManager.broadcast.";
  private static final String SHARED_PREFS_NAME =
      "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32766.PlaylistManager";
  private static final String PREF_KEY_STATUS = "STATUS";

  private static final String EXTRA_PREFIX =
      "ae.mivotro.AnasheedMishariAlafasyMp3.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  /**
   * Used only when a LOAD intent carries no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
   */
  private static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L; // 24 hours in milliseconds

  private LocalBroadcastManager lm;

  /**
   * Written on the worker thread in onHandleIntent but read on the main thread by onStartCommand
   * and onDestroy, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The most recent store and builder are kept so that CANCEL and onDestroy can mark whichever one
   * is running as cancelled.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Once set by CANCEL it stays true for this service instance, so any LOAD or EXPAND handled
   * afterwards reports cancellation.
   */
  private volatile boolean cancelled;

  /**
   * Lets other components poll progress without binding; gives UNKNOWN when no status has been
   * written, otherwise maps the stored name back through valueOf, which matches because setStatus
   * only stores name().
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
      result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  static boolean isExpanding(ContextWrapper ctx) {
    return (readStatus(ctx) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus s = readStatus(ctx);
    return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus s = readStatus(ctx);
    return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
  }
  
  /**
   * commit() writes synchronously, so readStatus sees the new stage before the next step of the
   * request begins.
   */
  private void persistStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Keep both copies in step: the field feeds broadcast extras and onDestroy, the preference feeds
   * the static is* checks.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    persistStatus(PREF_KEY_STATUS, newStatus);
  }

  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, so the stored playlist is read
   * however old it is.
   */
  static Intent buildLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, ctx, Podcast32766_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  static void setLastPlaylist(Playlist p) {
    lastPlaylist = p;
  }
  
  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }
  
  /**
   * The current status name tells receivers which stage failed; filename and playlist id are added
   * only when non-null.
   */
  private void broadcastError( String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    lm.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    lm.sendBroadcast(intent);
  }
  
  /**
   * Returns null on cancel, store failure, staleness, missing file or IOException, leaving the
   * reason in status. Example: maxAge 86,400,000 and a timestamp 25 hours old gives age 90,000,000
   * > maxAge, so STALE and null. A timestamp in the future (negative age) is also stale, and
   * maxAge <= 0 skips the test.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist result = null;
    loader = new Playlist.PlaylistStore();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.open(this, fileName);
        // A cancelled store returns without changing status; onHandleIntent then notices the
        // cancellation and reports it.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return result; // = null
        }
        long age = now - loader.timestamp;
        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          result = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the new playlist before the PLAYLIST_LOADED broadcast goes
          // out.
          AudioService.onPlaylistLoaded(result);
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
   * Shared across requests: set by a successful LOAD or EXPAND or by setLastPlaylist, used as the
   * base for EXPAND and the source for SAVE.
   */
  private static Playlist lastPlaylist;

  public static String getActionPrefix() {
    return "ae.mivotro.AnasheedMishariAlafasyMp3.Podcast32766.PlaylistManager.";
  }
  
  /**
   * A null playlist or a null or empty filename, or an IOException from the store, ends in
   * ERROR_SAVING plus an ERROR broadcast; success ends in SAVED plus PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist p, String fileName) {
    boolean error = false;
    if (p != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistStore(p);
      if (loader != null) {
        try {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
          e.printStackTrace();
          error = true;
        }
      } else {
        return;
      }
    } else {
      error = true;
    }
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  /**
   * IntentService delivers queued intents here one at a time, in arrival order, off the main
   * thread.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((ACTION_PREFIX + "LOAD").equals(action)) {
        // Persisted before any work so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
        Playlist p = null;
        if (fileName != null && !"".equals(fileName)) {
          p = loadPlaylist(fileName, maxAge);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Checked after loading, so even a successfully read playlist is dropped and lastPlaylist
        // is left unchanged; a builder cancelled in an earlier EXPAND also counts.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (p != null) {
          // Broadcast PLAYLIST_LOADED.
          if (p != null) {
            Intent intent2 = new Intent();
            intent2.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            // lastPlaylist is set before the broadcast so receivers calling getLastPlaylist see
            // the new playlist.
            lastPlaylist = p;
            intent2.putExtra(EXTRA_FILENAME, fileName);
            intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
            lm.sendBroadcast(intent2);
          }
        } else {
          // Broadcast PLAYLIST_NOT_LOADED.
          Intent intent2 = new Intent();
          intent2.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
          intent2.addCategory(Intent.CATEGORY_DEFAULT);
          // Receivers read the reason from the status, such as STALE, NOT_FOUND or ERROR_LOADING.
          intent2.putExtra(EXTRA_STATUS, status.name());
          intent2.putExtra(EXTRA_FILENAME, fileName);
          lm.sendBroadcast(intent2);
        }
      } else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Taken once so the whole expansion works on one base even if lastPlaylist changes.
        final Playlist basePlaylist = lastPlaylist;
        if (basePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String basePlaylistId = basePlaylist.id;
        // The four arrays are looked up by these ids, so each must name a string-array resource.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Requires the flag plus a non-empty name; a null name passes this test, and savePlaylist
        // then reports ERROR_SAVING.
        boolean saveAfter = !"".equals(saveAfterFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expanded = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylistId);
          expanded = null;
          return;
        } else if (basePlaylist != null) {
          Resources res = getResources();
          if(res!=null){
              // The expanded playlist keeps the base playlist's id and title and copies its
              // author, link, description and image, while its tracks come from the resource
              // arrays.
              expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
              if (expander != null) {
                  String[] filesArray = res.getStringArray(filesResId);
                  String[] titlesArray = res.getStringArray(titlesResId);
                  String[] descriptionsArray = res.getStringArray(descriptionsResId);
                  String[] trackTypeNamesArray = res.getStringArray(trackTypesResId);
                  expander.author = basePlaylist.author;
                  expander.link = basePlaylist.link;
                  expander.description = basePlaylist.description;
                  expander.imageUrl = basePlaylist.imageUrl;
                  expanded = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypeNamesArray).build();
              }
          }
        }
        // A builder cancelled during the build wins over any result it produced.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylistId);
        } else {
          if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              // Broadcast PLAYLIST_EXPANDED.

              Intent intent2 = new Intent();
              intent2.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              // lastPlaylist now points at the expanded playlist, so a later SAVE writes this
              // version.
              lastPlaylist = expanded;
              intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              lm.sendBroadcast(intent2);
            }
            // Saving runs after the EXPANDED broadcast, so status moves on through SAVING to SAVED
            // or ERROR_SAVING.
            if (saveAfter) {
              savePlaylist(expanded, saveAfterFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        }
      } else if ((ACTION_PREFIX + "SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
        // Do nothing.  Cancelling is handled by intercepting the intent in the onStartCommand(), 
        // i.e., before it reaches onHandleIntent().
      }
    }
  }

  public Podcast32766_PlaylistManager() {
    super("Podcast32766_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    lm = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A store in the middle of a save is left to finish; otherwise a loading or saving store is
    // marked cancelled, and a running or pending builder is cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isLoading() || loader.isSaving()) {
          loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ((ACTION_PREFIX + "CANCEL").equals(action)) {
        cancelled = true;
        // As in onDestroy, a save in progress is not cancelled.
        if (loader != null && status != PlaylistStatus.SAVING) {
          loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
