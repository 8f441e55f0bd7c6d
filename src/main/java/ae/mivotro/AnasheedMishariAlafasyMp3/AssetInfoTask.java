/*
 * An AudioLoadTask that reads a bundled track's metadata on a background thread and passes the
 * TrackInfo to its callback on the UI thread. A failed read passes null.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the assets, given its open file descriptor, which it closes.
 */
public class AssetInfoTask extends AudioLoadTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this entry's bytes inside the packed
            // APK file that the descriptor points into.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs on success and failure alike, so the retriever and descriptor are released
            // even when null is returned.
            TrackInfo.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Nothing is read from it any more.
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfo((TrackInfo) info);
    }
}
