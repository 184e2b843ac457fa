/*
 * Connects one audio page to Audio584351_PlaylistManager and its own resource arrays, and hands
 * AudioActivity the callback objects it runs for a tapped or long-pressed track. Those callbacks
 * write the package-private fields below directly. The download callback stores expansionError,
 * while the track info callback and the dialog runnable fill the six info strings, set
 * trackInfoLoaded and show dialog 2. AudioActivity reads that state back only through
 * getExpansionError, isTrackInfoLoaded and updateTrackInfo.
 */
package com.mivorio.dev842139.app1022815;

import android.content.Intent;

/**
 * An audio page: the playlist of Audio584351_PlaylistManager in a list.
 */
public class Audio584351 extends AudioActivity {
    /**
     * Set only by Audio584351_DownloadCallback.onError, and stays null until such an error
     * arrives.
     */
    String expansionError;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    /**
     * False until a track's details have been filled in; while false, onCreateDialog does not
     * build dialog 2.
     */
    boolean trackInfoLoaded;

    public Audio584351() {
        super(Audio584351_PlaylistManager.class, Audio584351_PlaylistManager.getPrefix(), R.string.Audio584351_activity_title, R.array.Audio584351_files,
                R.array.Audio584351_titles, R.array.Audio584351_descriptions, R.array.Audio584351_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio584351_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio584351_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio584351_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamDownloader.DownloadCallback createDownloadCallback(AudioItem item) {
        return new Audio584351_DownloadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio584351_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowDialogRunnable(AudioItem item) {
        return new Audio584351_ShowDialogRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new Audio584351_UnableToGetTrackInfoRunnable(this);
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
