/*
 * Saves a registered cache map from a foreground worker. onCreate raises the notification before
 * any intent runs. Each queued intent then looks the map up in AudioCacheService and writes it
 * with save. enterForeground and save are shared with AudioCacheUpdater.
 */
package com.mivorio.dev842139.app1022815;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files dir, then broadcasts
 * SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground at once; this one
     * shows in the channel AudioCacheService created.
     */
    static void enterForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    static boolean save(Context context, String fileName, AudioCacheMap map) {
        // MODE_PRIVATE replaces the file's earlier content. try-with-resources closes the file
        // even when write fails, and an IOException from either step becomes false.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.write(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs once per service instance, before the first intent, under id 2.
        // AudioCacheUpdater uses 3, so the two notifications do not replace each other.
        enterForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // When no map is registered, save is skipped and the result is ERROR.
        boolean saved = map != null && save(this, fileName, map);

        final Intent result = new Intent(saved
                ? "com.mivorio.dev842139.app1022815.AudioCacheSaver.broadcast.SAVED"
                : "com.mivorio.dev842139.app1022815.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev842139.app1022815.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
