/*
 * Declares what a bound client can do with the audio cache, always by item key: report a
 * download's progress and status, start, cancel or delete a download, switch to and merge cache
 * files, and look up an item, whether it is cached and its file path. StatusListener is the one
 * callback, and it is fed each status change.
 */
package com.mivorio.dev842139.app1022815;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache (AudioCacheService, handed out by its
 * ServiceBinder).
 */
public interface AudioCacheController {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    void setStatusListener(StatusListener listener);

    void updateProgress(String key, int progress);

    void updateItem(String key, int progress, CacheItem.ItemStatus status);

    void setItemStatus(String key, CacheItem.ItemStatus status);

    void setItemComplete(String key, boolean complete);

    boolean downloadFile(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    String getCachePath();

    void setCurrentFile(String fileName);

    void mergeAndDelete(String fileName);

    boolean isCached(String key);

    boolean hasItem(String key);

    CacheItem getCacheItem(String key);

    String getCachedPath(String key);

    String getFileName(String key);
}
