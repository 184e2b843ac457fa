/*
 * Keeps the cache state in one LinkedHashMap in access order, so iteration runs from least to most
 * recently used and an insert past maxItems evicts the head. Every mutator goes through item,
 * which creates missing entries, and status changes go through changeStatus, which notifies
 * statusListener. Public methods lock on the map object itself, and merge also locks the other
 * map. write and read share one binary layout, so a saved map is rebuilt in the same use order.
 */
package com.mivorio.dev842139.app1022815;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the URL of the file), at most maxItems of them: when one more
 * comes in, the least recently used is dropped and its file deleted. Setting an item that is not
 * there yet adds it.
 */
public class AudioCacheMap {

    /**
     * Told of each file deleted, or not, when its item is dropped.
     */
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With maxItems 0 every put is undone at once: the new entry is the eldest, size 1 exceeds 0,
     * so it is removed again. Setters on EMPTY change an item that is not kept, and lookups always
     * return an empty item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every status change of an item.
     */
    public volatile AudioCacheController.StatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: every get or put makes the item the most recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion. With maxItems 3, a fourth key makes size 4, so the
                // least recently used item is removed and its file deleted. At size 3 nothing
                // happens.
                if (size() <= maxItems) {
                    return false;
                }
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final CacheItem item) {
        // An empty path means no file was assigned. A file that is already gone needs no task. In
        // both cases the delete listener is not called.
        if (item.path.length() > 0 && new File(item.path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // The field is read once into a local, so a reset to null between the check
                    // and the call cannot throw.
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(item.key, item.path, success);
                    }
                }
            }).execute(item.path);
        }
    }

    private CacheItem item(String key) {
        // A lookup counts as a use and moves the item to the most recent end. Adding a new item
        // may evict the eldest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(CacheItem item, CacheItem.ItemStatus status) {
        // Setting the same status again notifies no one. The listener runs on the caller's thread
        // while this map's lock is held.
        if (item.status != status) {
            item.status = status;
            AudioCacheController.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(item.key, status);
            }
        }
    }

    public synchronized void setStatus(String key, CacheItem.ItemStatus status) {
        changeStatus(item(key), status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void update(String key, int progress, CacheItem.ItemStatus status) {
        CacheItem item = item(key);
        item.progress = progress;
        changeStatus(item, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setFileName(String key, String path) {
        item(key).path = path;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The item, or an empty one when the key is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        // A miss does not add the key, but a hit still counts as a use. The item returned is the
        // live object, so later setters change it too.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev842139.app1022815/cache/audio").getAbsolutePath();
    }

    /**
     * A path in the cache directory named by the key's hash, keeping the extension of its last
     * segment: "http://host/a/song.mp3" gives ".../1f2e3d4c.mp3".
     */
    public String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return new File(getCacheDirectory(),
                Integer.toHexString(key.hashCode()) + (dot < 0 ? "" : name.substring(dot))).getAbsolutePath();
    }

    /**
     * Takes in the other map's items whose keys this map lacks.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // The same CacheItem objects then belong to both maps. Each put may evict this map's
            // eldest item and delete its file.
            for (CacheItem item : other.items.values()) {
                if (!items.containsKey(item.key)) {
                    items.put(item.key, item);
                }
            }
        }
    }

    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: the item count, then for each item its key, path, cached flag, progress and
        // status name, from least to most recently used. writeUTF throws when a string encodes to
        // more than 65535 bytes.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.key);
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
        }
        out.flush();
    }

    /**
     * Adds the items written by write, in their order of use.
     */
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
            // Inserting in file order rebuilds the use order. A key already present takes the read
            // item and moves to the most recent end.
            items.put(item.key, item);
        }
    }
}
