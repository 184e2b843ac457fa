/*
 * Success path of TrackInfoTask for one non-playlist item of Audio584364. It closes progress
 * dialog 3, fills the track fields from the item and from trackInfo, renders the text and shows
 * dialog 2.
 */
package com.mivorio.dev842139.app1022815;

final class Audio584364_TrackInfoCallback implements TrackInfoCallback
{
	final Audio584364 audio;
	final AudioItem item;

	Audio584364_TrackInfoCallback(Audio584364 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoTask();
		this.audio.trackTitle = this.item.title;
		// With no track info, the fields become empty strings, never null.
		if (trackInfo != null) {
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackComment = "";
		this.audio.trackDescription = this.item.description;
		this.audio.updateTrackInfo();
		// Set only after every field is filled, and before dialog 2 is shown.
		this.audio.trackInfoReady = true;
		// Discards any dialog 2 built for an earlier track, so showDialog(2) runs onCreateDialog
		// again with the new text.
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
