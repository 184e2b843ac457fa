/*
 * Each start intent that carries a URL replaces whatever was playing. play raises the foreground
 * notification, releases the old MediaPlayer and prepares a new one asynchronously. onPrepared
 * starts playback, onCompletion stops the service, and onDestroy releases the player and removes
 * the notification. The playlist field is static, so the managers can set it while no service
 * runs.
 */
package com.mivorio.dev842139.app1022815;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one track in the foreground. Start it with createPlayIntent; stopService stops it. Its
 * notification shows the track title and the title of the playlist last handed to it: the playing
 * page's own, or the one the playlist managers last loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {
    static final String EXTRA_URL = "com.mivorio.dev842139.app1022815.AudioService.extra.URL";
    static final String EXTRA_TITLE = "com.mivorio.dev842139.app1022815.AudioService.extra.TITLE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * volatile, so a value set from any thread is seen by play.
     */
    private static volatile Playlist playlist;
    MediaPlayer player;

    static Intent createPlayIntent(Context context, String url, String title) {
        final Intent intent = new Intent(context, AudioService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no URL leaves the current playback alone.
        if (intent != null && intent.getStringExtra(EXTRA_URL) != null) {
            play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE));
        }
        // Not sticky, so the service is not restarted after its process is killed.
        return START_NOT_STICKY;
    }

    private void play(String url, String title) {
        // Channels exist only from Android O on. Creating one that already exists has no effect,
        // so it can be done on every play.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.AudioService_channel_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Read once, so the notification uses one consistent value.
        final Playlist current = playlist;
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(current != null ? current.title : null)
                .build());
        // The earlier player's resources are freed before a new player is made.
        release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e("AudioService", "Cannot play " + url, e);
            // A source that fails ends the service, and onDestroy then releases the half-set
            // player.
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
