/*
 * Binds an audio page to Audio584362_PlaylistManager and its resource arrays, and supplies the
 * Audio584362_ callback classes that write the package-private fields below. The last detail in
 * dialog 2 is the item's URL, held in trackUrl. getExpansionError returns downloadMessage, the
 * text the download callback kept.
 */
package com.mivorio.dev842139.app1022815;

import android.content.Intent;

/**
 * An audio page: the playlist of Audio584362_PlaylistManager in a list.
 */
public class Audio584362 extends AudioActivity {
    /**
     * Null until Audio584362_DownloadCallback.onError stores a message for one of two codes;
     * handleExpansionResult shows it when an expansion yields no stream.
     */
    String downloadMessage;
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl;
    /**
     * Gate for dialog 2 in onCreateDialog, set by the track info callback and by the dialog
     * runnable.
     */
    boolean trackInfoAvailable;

    public Audio584362() {
        super(Audio584362_PlaylistManager.class, Audio584362_PlaylistManager.getPrefix(), R.string.Audio584362_activity_title, R.array.Audio584362_files,
                R.array.Audio584362_titles, R.array.Audio584362_descriptions, R.array.Audio584362_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio584362_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio584362_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio584362_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamDownloader.DownloadCallback createDownloadCallback(AudioItem item) {
        return new Audio584362_DownloadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio584362_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowDialogRunnable(AudioItem item) {
        return new Audio584362_ShowDialogRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audio584362_UnableToGetTrackInfoRunnable(this);
    }

    @Override
    String getExpansionError() {
        return downloadMessage;
    }

    @Override
    boolean isTrackInfoLoaded() {
        return trackInfoAvailable;
    }

    @Override
    void updateTrackInfo() {
        setTrackInfoText(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl);
    }
}
