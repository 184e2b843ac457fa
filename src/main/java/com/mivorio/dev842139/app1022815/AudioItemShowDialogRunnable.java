/*
 * Fills the track-info fields of the Audio584356 instance from an AudioItem's title and URL only,
 * blanks artist, album, year and comment, and then shows dialog 2.
 */
package com.mivorio.dev842139.app1022815;

final class AudioItemShowDialogRunnable implements Runnable {
	final Audio584356 audio;
	final AudioItem item;
	
	AudioItemShowDialogRunnable(Audio584356 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        // Unlike AudioItemTrackInfoCallback, this prepares the dialog before the fields are
        // filled.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoComment = "";
        audio.trackInfoLocation = item.url;
        audio.updateTrackInfo();
        audio.trackInfoAvailable = true;
        audio.showDialog(2);
    }
};
