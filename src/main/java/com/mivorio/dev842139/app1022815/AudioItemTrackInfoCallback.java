/*
 * Receives looked-up track details for one AudioItem, copies them into the Audio584356 instance's
 * track-info fields and shows dialog 2; the title and location always come from the item itself.
 */
package com.mivorio.dev842139.app1022815;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
	final Audio584356 audio;
	final AudioItem item;
	
	AudioItemTrackInfoCallback(Audio584356 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismiss the progress dialog
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // A null trackInfo counts as no metadata, so artist, album and year are blanked rather
        // than kept from an earlier track.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoLocation = item.url;
        audio.updateTrackInfo();
        audio.trackInfoAvailable = true;
        // The dialog is prepared only after every field and trackInfoAvailable are set.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
};
