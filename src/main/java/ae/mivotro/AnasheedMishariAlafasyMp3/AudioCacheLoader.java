/*
 * An IntentService that loads one cache file per request on its worker thread, handling requests
 * one at a time in arrival order. readFile is also used by AudioCacheUpdater, so both build maps
 * with the default size and no delete listener.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME (app-private) into an AudioCacheMap, registers the map with
 * AudioCacheService under that name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR;
 * FILENAME and MERGE_AND_DELETE are sent back with the result.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        // Because readFile calls put for each item, items beyond the default size are dropped as
        // they are read, and their downloaded files are deleted with no listener told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        InputStream in = context.openFileInput(fileName);
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // The map is registered only after the whole file was read. On any failure
            // registerCache is not called.
            AudioCacheService.registerCache(fileName, readFile(this, fileName));
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException ex) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // MERGE_AND_DELETE is only passed through, defaulting to false. This service does not act
        // on it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
