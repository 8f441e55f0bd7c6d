/*
 * Reads a track's artist, album and year in the background and hands them, or null after any
 * runtime failure, to the callback; the finally releases the retriever on every path.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its uri: a remote address or a file path.
 */
public class RemoteMetadataTask extends AudioLoadTask<String> {

    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read; a value with a scheme separator takes the overload that
            // accepts request headers, here an empty map.
            if (uris[0].contains("://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfo((TrackInfo) info);
    }
}
