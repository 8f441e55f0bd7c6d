/*
 * Keeps an in-memory cache of audio items for one selected cache file, queues downloads and
 * deletes for its items, and runs separate worker services that load, save and update cache files.
 * Bound clients call the public methods through the binder from onBind, and other components send
 * action intents to onStartCommand. enqueueDownload starts FileDownloader and raises a foreground
 * counter; the inner receivers turn worker broadcasts back into status changes, local broadcasts
 * and counter decrements. A static map shared across the process holds caches by file name:
 * startSaver registers a cache there, and the loader's LOADED handler reads the loaded cache back
 * from it. A save runs only when the last change time is newer than the last confirmed save, and
 * saverFileName and loaderFileName block a second save or load of a file while one is under way.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All item queries and changes go to currentCache, which switchCache, selectCache and the loader
 * receiver can replace; every accessor first checks it for null, because onDestroy sets it to
 * null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Every action and broadcast name below is this prefix plus a suffix, so the names stay unique
     * within the app.
     */
    public static final String INTRA_PREFIX =
            "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCache";

    /**
     * Handled by onStartCommand, which does nothing more for it; starting the service is its only
     * effect.
     */
    public static final String ACTION_START_SERVICE = INTRA_PREFIX + ".action.START";
    /**
     * Carries FROM_URI, OVERWRITE, AUTOPLAY and an optional AUTOPLAY_INTENT, which onStartCommand
     * hands to enqueueDownload.
     */
    public static final String ACTION_DOWNLOAD = INTRA_PREFIX + ".action.DOWNLOAD";
    /**
     * Carries FROM_URI, which deleteItem treats as the item key.
     */
    public static final String ACTION_DELETE = INTRA_PREFIX + ".action.DELETE";
    /**
     * Sent by saveCacheIfChanged when it has no service instance; an empty file name falls back to
     * currentFile.
     */
    private static final String ACTION_SAVE_CACHE = INTRA_PREFIX + ".action.SAVE_CACHE";
    /**
     * Loads the named cache file, or currentFile when no name is given.
     */
    private static final String ACTION_LOAD_CACHE = INTRA_PREFIX + ".action.LOAD_CACHE";
    /**
     * Accepted by onStartCommand, which takes no action for it.
     */
    public static final String ACTION_SET_ITEM = INTRA_PREFIX + ".action.SET_ITEM";

    /**
     * Broadcasts sent through LocalBroadcastManager, each with the default category; the
     * downloading, downloaded, deleted and already-in-cache ones carry FROM_URI and TO_PATH.
     */
    public static final String BROADCAST_DOWNLOADING = INTRA_PREFIX + ".broadcast.DOWNLOADING";
    /**
     * Sent for a download finished for the current cache and also for one finished later through
     * AudioCacheUpdater.
     */
    public static final String BROADCAST_DOWNLOADED = INTRA_PREFIX + ".broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = INTRA_PREFIX + ".broadcast.DELETED";
    /**
     * Sent by the status listener for every status change in the current cache, with the key under
     * EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE = INTRA_PREFIX + ".broadcast.STATUS_CHANGE";
    /**
     * Sent either with a message and key, or with no message and an empty EXTRA_FILE.
     */
    public static final String BROADCAST_ERROR = INTRA_PREFIX + ".broadcast.ERROR";
    /**
     * SAVED, LOADED and CANCELLED carry the cache file name in EXTRA_FILENAME rather than an item
     * key.
     */
    private static final String BROADCAST_SAVED = INTRA_PREFIX + ".broadcast.SAVED";
    private static final String BROADCAST_LOADED = INTRA_PREFIX + ".broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = INTRA_PREFIX + ".broadcast.CANCELLED";
    /**
     * Sent in place of a download when overwrite is off and the item's file still exists on disk.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE =
            INTRA_PREFIX + ".broadcast.ALREADY_IN_CACHE";

    /**
     * The source URI doubles as the item key in the cache.
     */
    public static final String EXTRA_FROM_URI =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.TO_PATH";
    /**
     * Read from ACTION_DOWNLOAD requests; the request passed on to FileDownloader sets it to
     * false.
     */
    public static final String EXTRA_OVERWRITE =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.OVERWRITE";
    /**
     * Holds the enum constant name from CacheState.name(), not its ordinal.
     */
    private static final String EXTRA_STATUS =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.STATUS";
    public static final String EXTRA_FILE =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.ERROR_MESSAGE";
    /**
     * Set to System.currentTimeMillis() when a download or cancel request is sent to
     * FileDownloader.
     */
    public static final String EXTRA_TIMESTAMP =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.TIMESTAMP";
    public static final String EXTRA_AUTOPLAY =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY";
    /**
     * A PendingIntent that the DOWNLOADED and updater SAVED handlers send when AUTOPLAY is true
     * and it comes back in the broadcast.
     */
    public static final String EXTRA_AUTOPLAY_INTENT =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUTOPLAY_INTENT";

    /**
     * Extras exchanged only with the saver, loader and updater services.
     */
    private static final String EXTRA_FILENAME =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.FILENAME";
    /**
     * When true, ACTION_SAVE_CACHE saves only if hasChangedSinceSave reports a change; when absent
     * the save is forced.
     */
    private static final String EXTRA_ONLY_IF_CHANGED =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.ONLY_IF_CHANGED";
    /**
     * Set by mergeCacheFile and read back from loader broadcasts to choose the merge branch, in
     * which the loaded file is deleted after merging.
     */
    private static final String EXTRA_MERGE_AND_DELETE =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.MERGE_AND_DELETE";
    /**
     * Names the cache file that was current when a download was requested; FileDownloaderReceiver
     * compares it with currentFile to tell whether a result belongs to the current cache.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.KEY";
    private static final String EXTRA_PATH =
            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.PATH";

    // Currently loaded cache file name
    private String currentFile = "";

    /**
     * Name of the file whose save is in flight, or empty; startSaver refuses a second save of that
     * name until a saver broadcast clears it.
     */
    private String saverFileName;
    /**
     * The matching guard for loads: loadCache skips a file already being loaded, and cancel,
     * not-found and error results count only when they name this file.
     */
    private String loaderFileName;
    /**
     * A file to load once the running save ends; the saver SAVED, CANCELLED and ERROR paths start
     * its load and clear it.
     */
    private String pendingLoadFile = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads shown with a foreground notification and not yet ended; at zero the cache is saved
     * if changed and the foreground state ends. Each decrement is clamped at zero, so an extra end
     * event cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Set in onCreate; every broadcast helper sends through it, so none may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener, called after the status broadcast; may be null.
     */
    private AudioCacheStatusListener statusCallback;

    /**
     * Stamped on every status change and after each load or merge; compared with lastSaveTime to
     * decide whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime only when the saver confirms a save, never when it cancels or fails.
     */
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    // Map containing all in-memory caches by file name:
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached to each cache made current; stamping lastChangeTime first makes the next
     * saveCurrentCache write the change, then the change is broadcast and forwarded to
     * statusCallback.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Turns a cache's delete outcome into a DELETED broadcast or into an error broadcast whose
     * message includes the path.
     */
    private AudioCacheMap.AudioCacheDeleteListener deleteListener =
            new AudioCacheMap.AudioCacheDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction with the delete listener; onCreate attaches the status listener, and
     * switchCache or the loader receiver may replace it later.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);


    private void showForegroundNotification(Notification notification) {
        // Every download handed to the downloader raises the counter. Completion, cancel and
        // error handlers lower it and stop the foreground state at zero.
        activeDownloads++;
        // Uses the same id that PROGRESS updates pass to notify, so progress replaces this
        // notification rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance it calls saveCurrentCache directly. Otherwise it starts the service
     * with ACTION_SAVE_CACHE and ONLY_IF_CHANGED and no file name, so the instance that handles it
     * saves its currentFile only if it recorded a change.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService cacheService) {
        if (cacheService != null) {
            cacheService.saveCurrentCache();
        } else {
            Intent saveIntent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null,
                    context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
            context.startService(saveIntent);
        }
    }

    /**
     * A null or empty name is ignored, and a null cache removes the entry, so registerCache(name,
     * null) unregisters a file.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Records in the private AudioCacheService preferences, under notfound_ plus the file name,
     * that a cache file is missing; mergeCacheFile reads this flag and skips flagged files. apply
     * writes in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the cache under its name, records the file in saverFileName and the start time,
     * then starts AudioCacheSaver as a foreground service. Empty names, null caches and a second
     * save of the file already being saved are skipped.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null
                && !fileName.equals(saverFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileName, cache);
            saverIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            saverFileName = fileName;
            // Stamped before the start so broadcastSaved can later set lastSaveTime to this
            // moment.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes fileName current. With no cache registered under it, a fresh cache is made, optionally
     * filled with the old items, registered and given a load request whose result arrives at the
     * loader receiver. With one registered, it is reused with this service's listeners and
     * optionally merged with the old current cache.
     */
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.getCache(fileName);
        if (newCache == null) {
            // Create new in-memory cache:
            AudioCacheMap previousCache = currentCache;
            // The delete listener is passed to the constructor here; the status listener is
            // attached just below.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (merge && previousCache != null) {
                currentCache.merge(previousCache);
            }
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            // Attempt to load cache file:
            loadCache(fileName);
        } else {
            // Use loaded cache:
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge && currentCache != null) {
                // No merge when the registered cache is already the current object.
                if (newCache != currentCache) {
                    newCache.merge(currentCache);
                }
            }
            currentCache = newCache;
        }
        // Set in both branches; a later LOADED broadcast for a plain load is acted on only while
        // its name still equals this value.
        currentFile = fileName;
    }

    /**
     * Returns null for a null or empty name, or before any cache has been registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(fileName);
        }
        return cache;
    }

    /**
     * Built once and reused, so later setContentText and setProgress calls change the same
     * builder; its channel id matches the channel created in onCreate, and setOnlyAlertOnce keeps
     * progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is made on first use and set back to null by the receivers when it empties, so
     * isPending checks for null; adding a key already present leaves it unchanged.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves currentFile only when a change is newer than the last confirmed save; startSaver still
     * ignores an empty currentFile.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, currentCache);
        }
    }

    /**
     * Writes currentCache under the given name with no change check, whatever name is passed.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Example: a save started at 4000 ms and confirmed later sets lastSaveTime to 4000; a status
     * change at 5000 ms during that save leaves 5000 > 4000, so a change is still reported.
     */
    private boolean hasChangedSinceSave() {
        boolean changed = lastChangeTime > lastSaveTime;
        return changed;
    }

    /**
     * Retrieves the index of the item with the given key, or -1 if no such item.
     */
    @Override
    public final int getItemIndex(String key) {
        // Stays -1 when no cache is current, as after onDestroy.
        int index = -1;
        if (currentCache != null) {
            index = currentCache.getIndex(key);
        }
        return index;
    }

    /**
     * This setter and the two below are dropped without effect when currentCache is null.
     */
    public final void setItemIndex(String key, int index) {
        if (currentCache != null) {
            currentCache.setIndex(key, index);
        }
    }

    public final void setItemIndexAndStatus(String key, int index, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setIndexAndStatus(key, index, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Invoke this method to pre-cache the audio file at the given URI.
     */
    public final boolean downloadFile(String sourceUri, boolean autoplay) {
        // Overwrite is off and no PendingIntent is passed, so an item whose file still exists is
        // reported as already in cache instead of downloaded again.
        boolean success = enqueueDownload(sourceUri, false, autoplay, null);
        return success;
    }

    /**
     * Returns true when the key is already pending, when an existing file is reused, or when a
     * download is started; false for a null or empty URI, no current cache, or unavailable
     * external storage. Only the started path raises activeDownloads and marks the key pending.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        boolean success = false;
        if (isPending(fromUri)) {
            // This file is already downloading, so consider the enqueue operation to be a
            // success:
            success = true;
        } else {
            // Start the download
            if (currentCache != null && fromUri != null && fromUri.length() > 0) {
                // With overwrite off, a downloaded item whose file still exists is set READY and
                // reported at once. If the file is gone the item falls through and is downloaded
                // again.
                if (!overwrite && currentCache.isDownloaded(fromUri)) {
                    String cachedPath = currentCache.getPath(fromUri);
                    if (new File(cachedPath).exists()) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, cachedPath);
                        return true;
                    }
                }
                // When storage is unavailable nothing is queued and false is returned.
                if (NetworkPolicy.isExternalStorageAvailable()) {
                    // Setting QUEUED before the downloader starts fires the status listener and a
                    // status broadcast.
                    currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    // Creates the cache directory and any missing parents before the path is made.
                    new File(currentCache.getDirectory()).mkdirs();
                    // The destination path is stored on the item, then read back into the intent,
                    // so the downloader writes where the cache expects the file.
                    String toPath = currentCache.createPath(fromUri);
                    currentCache.setPath(fromUri, toPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadIntent.putExtra(EXTRA_TO_PATH,
                            currentCache.getPath(fromUri));
                    downloadIntent.putExtra(
                            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.ACCEPT_HEADER",
                            "audio/*");
                    downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                    // Tags the request with the current cache file, so a result arriving after a
                    // switch can be told apart and routed to AudioCacheUpdater.
                    downloadIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    downloadIntent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // Don't overwrite existing files:
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "ae.mivotro.AnasheedMishariAlafasyMp3.extra.UNACCEPTABLE_MIME_TYPES",
                            badMimeTypes);
                    // The counter rises and the foreground notification shows before startService,
                    // and the key is marked pending after; the DOWNLOADED, CANCELLED and ERROR
                    // handlers undo both.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(downloadIntent);
                    markPending(fromUri);
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Retrieves the status of the item with the given key, or CacheItem.CacheState.NONE if no such
     * item exists.
     */
    @Override
    public final CacheItem.CacheState getItemStatus(String key) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (currentCache != null) {
            status = currentCache.getStatus(key);
        }
        return status;
    }

    public final String getCacheDirectory() {
        // Empty string when no cache is current.
        String path = "";
        if (currentCache != null) {
            path = currentCache.getDirectory();
        }
        return path;
    }

    /**
     * Deletes the audio corresponding to the given key and sets its state to "not downloaded".
     */
    public final boolean deleteItem(final String key) {
        // Returns true once the request is accepted, before any background delete ends; the
        // outcome then arrives as a DELETED or error broadcast. Returns false when no cache is
        // current, the key is empty, storage is unavailable or the item is not marked downloaded.
        boolean success = false;
        if (currentCache != null && key != null && key.length() > 0
                && NetworkPolicy.isExternalStorageAvailable() && currentCache.isDownloaded(key)) {
            final String path = currentCache.getPath(key);
            if (path != null && path.length() > 0) {
                File outFile = new File(path);
                if (outFile.exists()) {
                    // The item stays marked downloaded until FileDeleteTask reports the file gone,
                    // and keeps that mark if the delete fails.
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        currentCache.setDownloaded(key, false);
                                        // The item is set READY rather than removed, so it stays
                                        // in the cache as a not-downloaded entry.
                                        currentCache.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                    );
                    task.execute(path);
                } else {
                    // The file was already missing: the flags are reset at once and no broadcast
                    // is sent.
                    currentCache.setDownloaded(key, false);
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            success = true;
        }
        return success;
    }

    /**
     * Returns CacheItem.empty() rather than null when no cache is current; otherwise whatever the
     * cache returns for the key.
     */
    public final CacheItem getItem(String key) {
        CacheItem item = null;
        if (currentCache != null) {
            item = currentCache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean hasItem(String key) {
        boolean hasItem = false;
        if (currentCache != null) {
            hasItem = currentCache.hasItem(key);
        }
        return hasItem;
    }

    /**
     * Reports the downloaded flag only; enqueueDownload is the path that also checks the file on
     * disk.
     */
    public final boolean isCached(String key) {
        boolean isCached = false;
        if (currentCache != null) {
            isCached = currentCache.isDownloaded(key);
        }
        return isCached;
    }

    public final String getItemPath(String key) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getPath(key);
        }
        return path;
    }

    /**
     * Reverse lookup from a stored path to its key; empty when no cache is current.
     */
    public final String getItemKey(String path) {
        String key = "";
        if (currentCache != null) {
            key = currentCache.getKey(path);
        }
        return key;
    }

    /**
     * True only while the key sits in pendingDownloads; the set is null when nothing is pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Only QUEUED or DOWNLOADING items produce a cancel request. The status change and counter
     * decrement happen later, when FileDownloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState cacheState = currentCache.getStatus(key);
            if (cacheState == CacheItem.CacheState.QUEUED
                    || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                        "ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, key);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // Carries currentFile as the download request did, so the cancel result is matched
                // against the same cache file.
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(cancelIntent);
            }
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set; the LOADED
     * handler then merges the current items into it, makes it current under currentFile and
     * deletes its file. The current file and files flagged by markNotFound are skipped.
     */
    public final void mergeCacheFile(String newFileName) {
        if (newFileName.length() > 0) {
            boolean notFound = false;
            if (newFileName.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The flag lives in SharedPreferences, so a file marked missing stays skipped
                    // on later runs.
                    notFound = prefs.getBoolean("notfound_" + newFileName, false);
                }
            }
            if (!notFound && !newFileName.equals(currentFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, newFileName);
                loadIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Example: with currentFile empty, switchCache("a") keeps the in-memory items by merging them
     * into the cache for a. A later switchCache("b") registers and saves a first, then selects b
     * without merging. With no current cache, the save is skipped and selectCache runs straight
     * away.
     */
    public final void switchCache(String newFileName) {
        if (newFileName.length() > 0) {
            if (currentCache != null) {
                if (newFileName.equals(currentFile)) {
                    // Do NOT switch to the file that is already set!
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    // No cache file selected yet: keep the current items in the new cache.
                    selectCache(newFileName, true);
                    return;
                }
                // Keeping the old cache in the shared map lets a later switch back reuse it
                // through getCache instead of building a fresh one and loading.
                registerCache(currentFile, currentCache);
                // Saved even if nothing changed, since saveCache has no change check.
                saveCache(currentFile);
            }
            // Switch without merging the previous cache's items:
            selectCache(newFileName, false);
        }
    }

    /**
     * These helpers all send through LocalBroadcastManager, so only receivers registered with it
     * in this process get them.
     */
    void broadcastDownloading(String sourceUri, String destPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcast.putExtra(EXTRA_TO_PATH, destPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String sourceUri, String destPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcast.putExtra(EXTRA_TO_PATH, destPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String sourceUri, String destPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcast.putExtra(EXTRA_TO_PATH, destPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String sourceUri, String destPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcast.putExtra(EXTRA_TO_PATH, destPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Uses EXTRA_FILE for the key, not EXTRA_FROM_URI as the download broadcasts do.
     */
    void broadcastStatusChange(String sourceUri, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, sourceUri);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * The key goes under both EXTRA_FILE and EXTRA_FROM_URI, so listeners reading either extra get
     * it.
     */
    final void broadcastErrorMessage(String sourceUri, String msg) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, msg);
        broadcast.putExtra(EXTRA_FILE, sourceUri);
        broadcast.putExtra(EXTRA_FROM_URI, sourceUri);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * An error with no message; EXTRA_FILE is empty because no key is known.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        localBroadcast.sendBroadcast(broadcast);
    }


    /**
     * Keys of downloads started or seen by this service and not yet ended; null rather than empty
     * when none remain.
     */
    private Set<String> pendingDownloads;

    /**
     * Starts AudioCacheLoader for a file not already being loaded and holds its name in
     * loaderFileName until a loader broadcast for it arrives. Clears pendingLoadFile when it names
     * this file, since its load is now under way.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loaderFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, fileName);
            loaderFileName = fileName;
            startService(loadIntent);
            if (fileName.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Sent after a plain load is selected and after a merge succeeds.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(broadcast);
    }

    void broadcastSaved(String fileName) {
        // lastSaveTime is set on confirm to the time the save started, so a change made during
        // the save still counts as unsaved.
        lastSaveTime = saveStartTime;
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(broadcast);
        // Clearing the guard lets the next startSaver for the same file go ahead.
        saverFileName = "";
        // A load that was waiting on this save starts now.
        if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
            loadCache(pendingLoadFile);
            pendingLoadFile = "";
        }
    }

    /**
     * Shared by the loader and saver cancel paths; the extra holds the cache file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id matches the channel used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Notifications are hidden on the lock screen
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // No badge (notification "pip") is required for this channel
            notificationChannel.setShowBadge(false);
            // Disable lights
            notificationChannel.enableLights(false);
            // Disable vibrate
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing cache or the shared EMPTY cache with a private one before the status
        // listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Register for file download notifications from FileDownloader
            IntentFilter downloaderFilter = new IntentFilter(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver handles DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR from
            // FileDownloader.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            // Register for save notifications from AudioCacheSaver
            IntentFilter saverFilter = new IntentFilter(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // Resetting the guard lets the first save after creation proceed; the loader guard
                // below is reset the same way.
                saverFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Register for load notifications from AudioCacheLoader
            IntentFilter loaderFilter = new IntentFilter(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                loaderFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Register for status update notifications from AudioCacheUpdater
            IntentFilter updaterFilter = new IntentFilter(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction(
                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if it has changed since the last save:
        saveCurrentCache();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        // With currentCache null, the accessors return defaults and the setters do nothing.
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Handles AudioCacheLoader results. Merge results, marked by MERGE_AND_DELETE, and plain loads
     * go separate ways; a plain load is used only if its file is still current, and cancel,
     * not-found and error results count only when they name loaderFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge the current cache into the loaded one, make the loaded one current
                        // and delete the merged cache file:
                        boolean success = false;
                        // Nothing is merged or broadcast when the loaded file is the current one
                        // or no cache is registered under its name.
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap newCache = AudioCacheService.getCache(fileName);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusListener;
                                if (newCache != currentCache && currentCache != null) {
                                    newCache.merge(currentCache);
                                }
                                currentCache = newCache;
                                // The merged map is registered under currentFile, so the current
                                // name now points at the combined items.
                                registerCache(currentFile, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; that file is deleted in the background and only
                                // a failure is broadcast.
                                File cacheFile = getFileStreamPath(fileName);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public void onResult(boolean result) {
                                                    if (!result) {
                                                        broadcastErrorMessage(path,
                                                                getString(R.string
                                                                        .unable_to_delete_file,
                                                                        path));
                                                    }
                                                }
                                            }
                                    );
                                    task.execute(path);
                                }
                                // Flagging the merged file makes later mergeCacheFile calls for it
                                // skip the loader.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    // The merged name is dropped from the shared map, leaving its
                                    // items only under currentFile.
                                    cacheMaps.remove(fileName);

                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping the change time makes the next saveCurrentCache write the
                            // merged items.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Select the loaded cache if it is still the current one:
                        if (fileName.equals(currentFile)) {
                            // Re-selects the file: if the cache registered under the name differs
                            // from currentCache, the current items are merged into it and it
                            // becomes current.
                            selectCache(fileName, true);

                            if (fileName.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Clearing the guard allows a later load of the same file.
                            loaderFileName = "";
                        }
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Only the load this service is waiting on is reported as cancelled.
                if (fileName != null && fileName.equals(loaderFileName)) {
                    broadcastCancelled(fileName);
                    loaderFileName = "";
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A missing merge source is flagged so mergeCacheFile will not request it again; a
                // missing plain load is reported as a generic error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Nothing happens when the error is from a call to merge cache.
                } else {
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // We want the onRebind method to be called if anything else binds to it again:
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action and returns START_NOT_STICKY on every path, so the system does
        // not restart the service after killing it; unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals(ACTION_START_SERVICE)) {
            // Nothing to do; starting the service is enough.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // An absent or empty name falls back to currentFile; if both are empty, startSaver
            // ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFile != null
                    && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // Without ONLY_IF_CHANGED the save is forced.
            if (!intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false)
                    || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFile != null
                    && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // loadCache ignores an empty name or a file already being loaded.
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            // Passed on to FileDownloader with the download request, and sent later if it comes
            // back in the DOWNLOADED broadcast.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // deleteItem ignores a null or empty key.
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Receives broadcasts from FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file name the download was requested under; compared with currentFile to
            // set fileNameOK.
            String fileNameFilter = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            boolean fileNameOK = false;

            // Check whether the notification regards the current cache:
            if (fileNameFilter != null && fileNameFilter.equals(currentFile)) {
                fileNameOK = true;
            }

            if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                // Translate the intent to a broadcast that can be received by anything in the main
                // activity regarding this service:
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Accept only notifications regarding items relating to the current
                    // cache or which have been previously started:
                    if (fileNameOK || currentCache.hasItem(fromUri)) {
                        String destPath =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // Marking pending here also counts downloads this instance did not enqueue
                        // itself, so their end still clears the key.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        markPending(fromUri);
                        broadcastDownloading(fromUri, destPath);
                    }
                }
            }
            // A new if chain starts here, separate from the DOWNLOADING check; the actions differ,
            // so at most one branch runs.
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                // 1. Translate the intent to a broadcast that can be received by anything in the
                // main activity regarding this service.  2. If the download belongs to another
                // cache file, start AudioCacheUpdater to update that file.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Accept only notifications for items relating to the current cache or which
                    // have been previously started; then translate intent to broadcast:
                    if (fileNameOK || currentCache.hasItem(fromUri)) {
                        String destPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Update the item in the in-memory cache:
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Sends the autoplay PendingIntent carried back in the broadcast; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        // Computed before the key is removed from pendingDownloads, because
                        // isPending is false afterwards.
                        boolean isActiveDownload = fileNameOK || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // An empty set is replaced by null, matching the null checks in
                            // isPending and markPending.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, destPath);

                        // Example: with two downloads started the counter is 2; the first
                        // completion leaves 1 and keeps the notification, the second reaches 0,
                        // saves the cache if changed and removes the notification.
                        if (isActiveDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!fileNameOK) {
                        // The download belongs to another cache file; update that file in the
                        // AudioCacheUpdater service.
                        String destPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater is started only when the cache file name, key and path are
                        // all non-empty.
                        if (fileNameFilter != null && fileNameFilter.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && destPath != null && destPath.length() > 0) {
                            Intent updaterIntent =
                                    new Intent(
                                    "ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, including the
                                // autoplay ones, then sets the file, key and path under the
                                // updater's extra names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                                    fileNameFilter);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, destPath);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Accept only notifications for items relating to the current cache or which
                    // have been previously started; then translate intent to progress bar updates:
                    if (fileNameOK || currentCache.hasItem(fromUri)) {
                        // Both counts default to 0 when the extras are absent.
                        long progressBytes = intent.getLongExtra(
                                "ae.mivotro.AnasheedMishariAlafasyMp3.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra(
                                "ae.mivotro.AnasheedMishariAlafasyMp3.extra.TOTAL_BYTES", 0L);
                        String destPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String displayName = "";
                        if (destPath != null) {
                            displayName = destPath;
                            // The display name is the text after the last slash, or the last
                            // backslash when there is no slash; with neither, the whole path.
                            // Example: /cache/track.mp3 gives track.mp3.
                            int slashPos = displayName.lastIndexOf((int)'/');
                            if (slashPos < 0) {
                                slashPos = displayName.lastIndexOf((int)'\\');
                            }
                            if (slashPos >= 0) {
                                displayName = displayName.substring(slashPos + 1);
                            }
                        }

                        // Reuses the shared builder; both byte counts are cast to int because
                        // setProgress takes int values.
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)totalBytes, (int)progressBytes, false);
                        Notification progressNotification = builder.build();
                        // Notifying with the foreground notification's id replaces its content
                        // with this progress.
                        notificationManager.notify(R.id.audio_download_notification,
                                progressNotification);
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Accept only notifications for items relating to the current cache or which
                    // have been previously started:
                    if (fileNameOK || currentCache.hasItem(fromUri)) {
                        // Beyond the status broadcast from the listener, a cancel sends no item
                        // broadcast; the counter update follows the same rule as DOWNLOADED.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean isActiveDownload = fileNameOK || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (isActiveDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Accept only notifications for items relating to the current cache or which
                    // have been previously started; then translate intent to broadcast:
                    if (fileNameOK || currentCache.hasItem(fromUri)) {
                        // A message from the downloader is forwarded with the key; without one, a
                        // generic error with no key is broadcast.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean isActiveDownload = fileNameOK || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (isActiveDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that ended while another cache file was
     * current. Only keys still pending lower activeDownloads, so a download already counted down
     * by the DOWNLOADED handler is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                // Intent from AudioCacheUpdater with notification that a given item was updated
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String destPath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    // Autoplay is sent from the updater's broadcast, which carries the extras
                    // copied from the download result.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // Pending means the DOWNLOADED handler did not end this download, so it is
                    // ended here.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, destPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // The key was already counted down, so only the broadcast is sent.
                        broadcastDownloaded(fromUri, destPath);
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                // Intent from AudioCacheUpdater with notification that a given item was cancelled
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                // Only the pending set and counter change for an updater cancel; no broadcast is
                // sent.
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                // Intent from AudioCacheUpdater with notification that a given item encountered an
                // error
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                // Same handling as a cancel: the download is ended without a broadcast.
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only broadcasts naming the save in flight are handled; results for any other file
            // name are ignored.
            if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(saverFileName)) {
                    // broadcastSaved records the save time, clears the guard and starts any
                    // waiting load.
                    broadcastSaved(fileName);
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(saverFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes remain due
                    // for the next save.
                    broadcastCancelled(fileName);
                    saverFileName = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("ae.mivotro.AnasheedMishariAlafasyMp3.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(saverFileName)) {
                    // On an error the guard is cleared and a waiting load proceeds, but the cache
                    // stays marked as changed.
                    broadcastError();
                    saverFileName = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }
}
