/*
 * An IntentService that persists one registered cache map per request on its worker thread. It
 * enters the foreground in onCreate, before any request is handled, and leaves it in onDestroy
 * once the queue is drained. The notification built here is shared with AudioCacheUpdater through
 * the same id.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to the app-private
 * file of that name and broadcasts SAVED or ERROR with FILENAME. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "ae.mivotro.AnasheedMishariAlafasyMp3.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void writeFile(Context context, String fileName, AudioCacheMap map)
            throws IOException {
        // MODE_PRIVATE truncates any existing file of that name, so the file holds only this map's
        // contents.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            // Closing in finally releases the file handle even when write throws.
            out.close();
        }
    }

    /** The notification the cache file services show while they run in the foreground. */
    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce keeps the services that reuse this notification id from alerting again
        // each time they post it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        try {
            // A name with no registered map is reported as ERROR without the file being touched.
            if (map == null) {
                throw new IOException("No audio cache named " + fileName);
            }
            writeFile(this, fileName, map);
        } catch (IOException | RuntimeException ex) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
