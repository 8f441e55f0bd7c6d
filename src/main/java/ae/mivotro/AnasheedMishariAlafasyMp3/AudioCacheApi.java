/*
 * Lets a row read an item's saved index and cache state without knowing how the cache is stored or
 * loaded.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

/**
 * What a playlist row needs from the audio cache: the remembered position and the cache status
 * of an item, both looked up by the item's uri.
 */
public interface AudioCacheApi {

    int getItemIndex(String key);

    CacheItem.CacheState getItemStatus(String key);
}
