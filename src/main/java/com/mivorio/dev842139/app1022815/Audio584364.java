/*
 * Ties an audio page to Audio584364_PlaylistManager and its resource arrays, and gives
 * AudioActivity the Audio584364_ callbacks for taps, long presses and failed metadata reads. Those
 * callbacks assign errorMessage, the six track strings and trackInfoReady directly. AudioActivity
 * sees them only through getExpansionError, isTrackInfoLoaded and updateTrackInfo, which passes
 * the strings to setTrackInfoText in declaration order.
 */
package com.mivorio.dev842139.app1022815;

import android.content.Intent;

/**
 * An audio page: the playlist of Audio584364_PlaylistManager in a list.
 */
public class Audio584364 extends AudioActivity {
    /**
     * Written only by Audio584364_DownloadCallback for two error codes, and null until then.
     */
    String errorMessage;
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription;
    /**
     * onCreateDialog builds dialog 2 only once this is true.
     */
    boolean trackInfoReady;

    public Audio584364() {
        super(Audio584364_PlaylistManager.class, Audio584364_PlaylistManager.getPrefix(), R.string.Audio584364_activity_title, R.array.Audio584364_files,
                R.array.Audio584364_titles, R.array.Audio584364_descriptions, R.array.Audio584364_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio584364_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio584364_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio584364_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamDownloader.DownloadCallback createDownloadCallback(AudioItem item) {
        return new Audio584364_DownloadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio584364_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowDialogRunnable(AudioItem item) {
        return new Audio584364_ShowDialogRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audio584364_UnableToGetTrackInfoRunnable(this);
    }

    @Override
    String getExpansionError() {
        return errorMessage;
    }

    @Override
    boolean isTrackInfoLoaded() {
        return trackInfoReady;
    }

    @Override
    void updateTrackInfo() {
        setTrackInfoText(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
    }
}
