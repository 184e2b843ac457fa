/*
 * Success path of AudioActivity.TrackInfoTask for one non-playlist item of Audio584351. It merges
 * the item's own title and description with the artist, album and year read from the stream. It
 * renders them through updateTrackInfo and then replaces progress dialog 3 with a rebuilt dialog
 * 2.
 */
package com.mivorio.dev842139.app1022815;

final class Audio584351_TrackInfoCallback implements TrackInfoCallback {
    Audio584351_TrackInfoCallback(final Audio584351 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 shows the details. A null trackInfo blanks artist,
        // album and year instead of leaving them null.
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfo();
        // The flag is set before dialog 2 is shown.
        outer.trackInfoLoaded = true;
        // Discarding the old dialog 2 makes showDialog(2) create it again with the new text.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio584351 outer;
    final AudioItem item;
}
