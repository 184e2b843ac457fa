/*
 * Ties an audio page to Audio584356_PlaylistManager and its resource arrays. It hands
 * AudioActivity callback objects of the classes AudioItemDownloadCallback,
 * AudioItemTrackInfoCallback, AudioItemShowDialogRunnable and UnableToGetTrackInfoRunnable, each
 * built with this page and, where needed, the item. The fields below hold the state that
 * AudioActivity reads back through getExpansionError, isTrackInfoLoaded and updateTrackInfo.
 */
package com.mivorio.dev842139.app1022815;

import android.content.Intent;

/**
 * An audio page: the playlist of Audio584356_PlaylistManager in a list.
 */
public class Audio584356 extends AudioActivity {
    /**
     * Returned by getExpansionError as the toast text when an expansion gives no stream.
     */
    String expansionError;
    /**
     * Passed in this order to setTrackInfoText, where trackInfoLocation goes into its last
     * parameter, details.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoLocation;
    /**
     * Returned by isTrackInfoLoaded; while false, onCreateDialog does not build dialog 2.
     */
    boolean trackInfoAvailable;

    public Audio584356() {
        super(Audio584356_PlaylistManager.class, Audio584356_PlaylistManager.getPrefix(), R.string.Audio584356_activity_title, R.array.Audio584356_files,
                R.array.Audio584356_titles, R.array.Audio584356_descriptions, R.array.Audio584356_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio584356_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio584356_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio584356_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamDownloader.DownloadCallback createDownloadCallback(AudioItem item) {
        return new AudioItemDownloadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowDialogRunnable(AudioItem item) {
        return new AudioItemShowDialogRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailedRunnable() {
        return new UnableToGetTrackInfoRunnable(this);
    }

    @Override
    String getExpansionError() {
        return expansionError;
    }

    @Override
    boolean isTrackInfoLoaded() {
        return trackInfoAvailable;
    }

    @Override
    void updateTrackInfo() {
        setTrackInfoText(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoLocation);
    }
}
