/*
 * Run by TrackInfoTask when a stream's metadata can't be read; the track fields and trackInfoReady
 * keep whatever values they had.
 */
package com.mivorio.dev842139.app1022815;

import android.widget.Toast;

final class Audio584364_UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio584364 audio;

	Audio584364_UnableToGetTrackInfoRunnable(Audio584364 audio) {
        this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Closes dialog 3, then shows a long toast with the failure message.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
