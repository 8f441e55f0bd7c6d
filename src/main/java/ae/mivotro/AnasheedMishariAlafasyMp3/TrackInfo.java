/*
 * A plain holder filled by read, which turns each absent tag into an empty string, so its fields
 * are never null right after read.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a missing tag is an empty string.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /** Releases a retriever; a failure to release leaves nothing to undo. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // Swallowing any exception lets callers release from a finally block without replacing
            // an exception already under way.
            retriever.release();
        } catch (Exception e) {
            // Already released.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a tag the file lacks.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
