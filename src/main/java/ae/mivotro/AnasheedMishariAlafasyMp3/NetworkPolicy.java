/*
 * Both policy checks return the same external-storage test, so cache upkeep and auto-download are
 * always on or off together.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.os.Environment;

/**
 * Checks made before the audio cache touches its files.
 */
public class NetworkPolicy {

    /**
     * Downloaded audio lives on external storage, so it can be read and written only while that
     * storage is mounted.
     */
    public static boolean isExternalStorageAvailable() {
        // With the constant as receiver, a null storage state gives false instead of throwing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether the list screens keep the downloaded flag of cached tracks: the files can be found
     * only while the storage that holds them is mounted.
     */
    public static boolean shouldMaintainCache() {
        return isExternalStorageAvailable();
    }

    /** Whether the list screens start the downloads left queued: they need the storage too. */
    public static boolean isAutoDownloadEnabled() {
        return isExternalStorageAvailable();
    }
}
