/*
 * An IntentService that applies one download result to a cache file per request. It finds the map
 * the same way a reader would: the registered map first, else the file, else a fresh empty map
 * when no file exists yet.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that the item KEY is downloaded
 * to PATH (in the map registered under that name, else in the file itself), saves the file and
 * broadcasts SAVED or ERROR with the extras of the request. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This uses the same notification id and builder as AudioCacheSaver, so the two services
        // share one notification.
        startForeground(R.id.audio_cache_file_notification,
                AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    // A map read here is not registered, so only the file sees the change.
                    map = AudioCacheLoader.readFile(this, fileName);
                } catch (FileNotFoundException ex) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path, downloaded flag and status are set in three steps. The status is set last, so
            // a status listener already sees the path and the flag.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written, registered or not, so any other unsaved changes in a
            // registered map are saved too.
            AudioCacheSaver.writeFile(this, fileName, map);
        } catch (IOException | RuntimeException ex) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so receivers get the file name, key and path they
        // asked about.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
