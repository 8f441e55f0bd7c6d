/*
 * RemoteMetadataTask calls it from onPostExecute with its background result.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

/**
 * Receives, on the UI thread, the tags of a track, or null when they could not be read.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
