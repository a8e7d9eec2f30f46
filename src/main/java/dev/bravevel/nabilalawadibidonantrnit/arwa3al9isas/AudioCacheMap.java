/*
 * Keeps the audio cache's entries, each a CacheItem, in a LinkedHashMap ordered by access, with
 * every method that touches the entries holding the map's lock. Any setter creates the entry for a
 * new key through obtain, which may evict one older unpinned entry and delete its file in the
 * background. A status change is reported synchronously to statusCallback, and a deletion is
 * reported later to deleteCallback. writeTo and readFrom store the entries, in their order, in a
 * simple binary format that the loader, saver and updater services use.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by key (the track's URL), least recently used first. Past its
 * capacity the oldest unpinned entry is dropped and its file deleted.
 */
final class AudioCacheMap {
    interface MapDeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With capacity 0, each new key evicts the previous unpinned one, so this map holds its pinned
     * entries and at most one unpinned entry.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * Access order (the true flag) moves an entry to the end on each get or put, so iteration
     * starts at the least recently used entry, and eviction relies on that. containsKey does not
     * count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Both callbacks are set without the lock, so readers copy the field into a local once before
     * the null check, and a concurrent clear cannot strike between the check and the call.
     */
    volatile AudioCacheApi.StatusListener statusCallback;
    volatile MapDeleteCallback deleteCallback;

    AudioCacheMap(int capacity, MapDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a fresh unstored item: READY, empty path, unpinned, progress 0.
        // Because of this, isDownloaded is false for unknown keys.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean containsEntry(String key) {
        return items.containsKey(key);
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * A finished download is DOWNLOADED; once played from the cache it is READY and still pinned.
     */
    synchronized boolean isDownloaded(String key) {
        CacheItem item = getItem(key);
        return item.status == CacheItem.Status.DOWNLOADED
                || (item.status == CacheItem.Status.READY && item.pinned);
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Listeners hear only real changes, and they run on the caller's thread while the lock is
        // held.
        if (item.status != status) {
            item.status = status;
            AudioCacheApi.StatusListener listener = statusCallback;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /** The last segment of the URL's path. */
    String getFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : "";
    }

    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /** Where a download of the key is written. */
    String getTempPath(String key) {
        return new File(getDirectory(), getFileName(key)).getPath();
    }

    /** Adds the other map's entries that this one lacks. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // Only the other map's lock is held while copying, and it is released before this one is
        // taken. Two maps merging into each other therefore never hold both locks.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // Fields are copied rather than the CacheItem shared, so the two maps never
                    // share a mutable entry. No status listener is told, and each obtain may evict
                    // an entry, possibly one merged a moment earlier.
                    CacheItem item = obtain(entry.getKey());
                    item.path = entry.getValue().path;
                    item.status = entry.getValue().status;
                    item.pinned = entry.getValue().pinned;
                    item.progress = entry.getValue().progress;
                }
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // For example, at capacity 2 with A and B stored, adding C makes the size 3, and A
            // goes if it is unpinned. If every other entry is pinned, nothing is dropped and the
            // map stays over capacity.
            if (items.size() > capacity) {
                dropOldestUnpinned(key);
            }
        }
        return item;
    }

    private void dropOldestUnpinned(String newKey) {
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, CacheItem> entry = it.next();
            // The key just added is skipped so that obtain never returns an item already removed.
            if (!entry.getValue().pinned && !entry.getKey().equals(newKey)) {
                it.remove();
                final String key = entry.getKey();
                final String path = entry.getValue().path;
                // The entry leaves the map whether or not a file exists. The delete runs through
                // AsyncTask, and its result reaches deleteCallback on the main thread.
                if (path.length() > 0 && new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            MapDeleteCallback callback = deleteCallback;
                            if (callback != null) {
                                callback.onDelete(key, path, success);
                            }
                        }
                    }).execute(path);
                }
                return;
            }
        }
    }

    synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // The layout is the entry count, then per entry the key, path and status name as modified
        // UTF-8, pinned as a boolean and progress as an int. Entries are written in use order. The
        // stream is flushed but left open for the caller to close.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            data.writeUTF(entry.getKey());
            data.writeUTF(entry.getValue().path);
            data.writeUTF(entry.getValue().status.name());
            data.writeBoolean(entry.getValue().pinned);
            data.writeInt(entry.getValue().progress);
        }
        data.flush();
    }

    static AudioCacheMap readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // A loaded map has the service's default capacity and no callbacks. Entries go straight
        // into items, bypassing obtain, so a file with more entries than the capacity keeps them
        // all until the next new key.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = data.readUTF();
            item.path = data.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name becomes an IOException, so callers treat it like a
                // truncated file.
                throw new IOException(e);
            }
            item.pinned = data.readBoolean();
            item.progress = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
