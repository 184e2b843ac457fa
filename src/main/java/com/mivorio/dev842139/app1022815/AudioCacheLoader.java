/*
 * Runs one load per queued intent on the IntentService worker thread, so loads never overlap. load
 * is shared with AudioCacheUpdater, which calls it directly. A file that does not exist is
 * reported apart from one that cannot be read, and on either failure nothing is registered.
 */
package com.mivorio.dev842139.app1022815;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the file FILENAME of the app's files dir into a new map and registers it under that name,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map gets no delete listener. When the file holds more items than the default cache size,
     * read drops the least recently used ones and deletes their files, and no one is told.
     * try-with-resources closes the stream even when read throws.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(fileName)) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName, load(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        final Intent broadcast = new Intent("com.mivorio.dev842139.app1022815.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev842139.app1022815.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev842139.app1022815.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev842139.app1022815.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
