/*
 * Handles one queued update at a time in the foreground. It finds or loads the map, sets three
 * fields of the downloaded item, saves the whole map back and broadcasts the outcome. Any action
 * other than SET_DOWNLOADED ends the call with no broadcast.
 */
package com.mivorio.dev842139.app1022815;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download made for a cache file that is no longer the current one. SET_DOWNLOADED
 * marks KEY downloaded at PATH in the map of the file AUDIO_CACHE_FILENAME (the registered one,
 * else read from the file) and saves that file, then broadcasts SAVED with the request's extras,
 * or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this, 3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev842139.app1022815.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.KEY");
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // Registering the loaded map lets later updates for the same file reuse it. A
                // missing file is an IOException here, so nothing is registered and the result is
                // ERROR.
                map = AudioCacheLoader.load(this, fileName);
                AudioCacheService.registerCache(fileName, map);
            }
            map.setFileName(key, intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.PATH"));
            map.setCached(key, true);
            // The status is set last, so a status listener, when the map has one, already sees the
            // new path and cached flag.
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            saved = AudioCacheSaver.save(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Intent result = new Intent(saved
                ? "com.mivorio.dev842139.app1022815.AudioCacheUpdater.broadcast.SAVED"
                : "com.mivorio.dev842139.app1022815.AudioCacheUpdater.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets the receiver match the result to its KEY and file.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
