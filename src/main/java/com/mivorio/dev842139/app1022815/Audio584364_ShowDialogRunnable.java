/*
 * Posted by onItemLongClick for a playlist-type item in place of a TrackInfoTask. It closes
 * progress dialog 3 and clears the task reference first. Once the fields are set, updateTrackInfo
 * renders them and trackInfoReady lets showDialog(2) build the dialog.
 */
package com.mivorio.dev842139.app1022815;

/**
 * Fills title and description only and leaves the other fields empty. Here prepareTrackInfoDialog runs before
 * the fields are set.
 */
final class Audio584364_ShowDialogRunnable implements Runnable
{
	final Audio584364 audio;
	final AudioItem item;

	Audio584364_ShowDialogRunnable(Audio584364 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoTask();
		this.audio.prepareTrackInfoDialog();
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackComment = "";
		this.audio.trackDescription = this.item.description;
		this.audio.updateTrackInfo();
		this.audio.trackInfoReady = true;
		this.audio.showDialog(2);
	}
}
