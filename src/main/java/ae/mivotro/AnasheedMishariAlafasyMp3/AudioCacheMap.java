/*
 * A size-bounded, access-ordered map from item uri to CacheItem, with a binary file form. Every
 * lookup or setter that touches an item counts as a use and moves it to the most recent end.
 * Setters create missing items through obtain, which can push the eldest item out. Status changes
 * are announced to statusListener outside the lock, and write and read carry the whole map to and
 * from the file used by the loader, saver and updater services.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: item uri -> CacheItem. It holds at most `capacity` items;
 * adding one more drops the least recently used item and deletes its downloaded file, which is
 * reported to the delete listener. The services reach a map from other threads, so every access
 * is synchronized.
 */
public class AudioCacheMap {

    /**
     * This is called after deleting an evicted item's file was tried. result is File.delete()'s
     * answer, which is false when the file was absent or could not be removed.
     */
    public interface AudioCacheDeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /** Shared empty map; with no room for an item it stays empty. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The .dat file: FORMAT, item count, then per item key, file name, downloaded, state, index.
    private static final int FORMAT = 1;

    public AudioCacheStatusListener statusListener;
    public AudioCacheDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, AudioCacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access, so get and put move an entry to the
        // end and the eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. With capacity 2, putting a third new key makes the
                // size 3 and removes the eldest entry. With EMPTY's capacity of 0, every put
                // removes the entry just added.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a downloaded item with a path owns a file. Other items are dropped without
                // touching storage or telling the listener.
                if (item.downloaded && item.fileName.length() > 0) {
                    boolean result = new File(item.fileName).delete();
                    AudioCacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), item.fileName, result);
                    }
                }
                return true;
            }
        };
    }

    /**
     * This creates and stores an empty CacheItem for an unknown key, and every caller holds the
     * lock. Storing the item can evict the eldest one.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    /**
     * The key of the item stored at the given path, or "" if there is none.
     */
    public synchronized String getKey(String path) {
        // This is a linear search in access order, and iterating does not count as access, so the
        // order is left as it was. The first item whose path equals path wins.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(key).state = status;
        }
        // The listener is called after the lock is released, so a listener that calls back into
        // this map does not deadlock, and the status it sees is already stored.
        AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized int getIndex(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.index : -1;
    }

    public synchronized void setIndex(String key, int index) {
        obtain(key).index = index;
    }

    public void setIndexAndStatus(String key, int index, CacheItem.CacheState status) {
        synchronized (this) {
            // Index and status are stored in two separately locked steps, and the listener hears
            // only about the status.
            obtain(key).index = index;
        }
        setStatus(key, status);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = path;
    }

    /**
     * Where the audio of the given uri is stored: its last path segment, made safe for a file
     * name and prefixed with the uri's hash so equal names from different folders do not clash.
     */
    public String createPath(String uri) {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name)
                .getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/ae.mivotro.AnasheedMishariAlafasyMp3/files/audio_cache").getPath();
    }

    /**
     * Adds the other map's items to this one; where both hold a key, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its own lock and added under this one, so the
        // two locks are never held together. The CacheItem objects are shared between the maps,
        // not copied.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each put can evict this map's eldest item and delete its file once the merged
                // total exceeds capacity.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FORMAT);
        data.writeInt(items.size());
        // Entries are written in access order, least recent first, so read restores the same
        // order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.state.name());
            data.writeInt(item.index);
        }
        data.flush();
    }

    synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FORMAT) {
            throw new IOException("Unknown audio cache format");
        }
        // Items are created through obtain in file order. A key already present is overwritten
        // field by field and moved to the most recent end.
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = obtain(data.readUTF());
            item.fileName = data.readUTF();
            item.downloaded = data.readBoolean();
            // valueOf throws for a state name the enum lacks, which ends the read part way,
            // keeping the items read before it.
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.index = data.readInt();
        }
    }
}
