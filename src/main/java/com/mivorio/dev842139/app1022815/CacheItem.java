/*
 * Holds one entry's mutable state. A new item starts READY, not cached, at progress 0, with an
 * empty path that means no file.
 */
package com.mivorio.dev842139.app1022815;

/**
 * One entry of the audio cache: the path of its file, whether that file is complete, and how far
 * its download has come.
 */
public class CacheItem {

    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String path = "";
    public boolean cached;
    public int progress;
    public ItemStatus status = ItemStatus.READY;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * An item of no key, for a lookup that finds nothing.
     */
    public static CacheItem empty() {
        // A fresh object on each call, so changing it reaches no map.
        return new CacheItem("");
    }
}
