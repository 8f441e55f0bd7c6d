/*
 * Called after the map stores a status, outside the map's lock and on whatever thread set the
 * status.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

/**
 * Told by an AudioCacheMap whenever the status of one of its items is set.
 */
public interface AudioCacheStatusListener {

    void onStatusChanged(String key, CacheItem.CacheState status);
}
