/*
 * Ties an audio page to Audio584353_PlaylistManager and its resource arrays. AudioActivity does
 * the listing and playing, while this class only supplies the per-item callbacks and exposes their
 * results. The callback classes assign the package-private fields directly, so the state lives
 * here and the logic lives in them. For example, a long press fills infoTitle through
 * infoDescription and sets trackInfoLoaded, and updateTrackInfo turns the six strings into the
 * text of dialog 2.
 */
package com.mivorio.dev842139.app1022815;

import android.content.Intent;

/**
 * An audio page: the playlist of Audio584353_PlaylistManager in a list.
 */
public class Audio584353 extends AudioActivity {
    /**
     * Written only by Audio584353_DownloadCallback for two error codes, and null until then.
     */
    String expansionError;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    /**
     * Read by onCreateDialog, which builds dialog 2 only once this is true.
     */
    boolean trackInfoLoaded;

    public Audio584353() {
        super(Audio584353_PlaylistManager.class, Audio584353_PlaylistManager.getPrefix(), R.string.Audio584353_activity_title, R.array.Audio584353_files,
                R.array.Audio584353_titles, R.array.Audio584353_descriptions, R.array.Audio584353_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio584353_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio584353_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio584353_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamDownloader.DownloadCallback createDownloadCallback(AudioItem item) {
        return new Audio584353_DownloadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio584353_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowDialogRunnable(AudioItem item) {
        return new Audio584353_ShowDialogRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audio584353_UnableToGetTrackInfoRunnable(this);
    }

    @Override
    String getExpansionError() {
        return expansionError;
    }

    @Override
    boolean isTrackInfoLoaded() {
        return trackInfoLoaded;
    }

    @Override
    void updateTrackInfo() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }
}
