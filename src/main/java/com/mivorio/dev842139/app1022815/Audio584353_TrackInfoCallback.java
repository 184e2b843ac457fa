/*
 * Receives the metadata TrackInfoTask read for one non-playlist item of Audio584353 and shows it.
 * The title and description always come from the item and the comment is always empty; only
 * artist, album and year come from trackInfo.
 */
package com.mivorio.dev842139.app1022815;

final class Audio584353_TrackInfoCallback implements TrackInfoCallback {
    Audio584353_TrackInfoCallback(Audio584353 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 shows the fetched details. A null trackInfo blanks
        // artist, album and year so none are left null.
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.updateTrackInfo();
        // The loaded flag is set before dialog 2 is shown.
        this.outer.trackInfoLoaded = true;
        // Removing dialog 2 after the text is set forces showDialog(2) to rebuild it through
        // onCreateDialog rather than reuse a dialog built for an earlier track.
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }

    final Audio584353 outer;
    final AudioItem item;
}
