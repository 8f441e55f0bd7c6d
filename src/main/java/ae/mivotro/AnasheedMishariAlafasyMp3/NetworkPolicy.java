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
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
