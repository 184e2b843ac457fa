/*
 * Removes dialog 3 on the Audio584356 instance and shows the unable_to_get_track_info string as a
 * long toast, using that instance as the Context.
 */
package com.mivorio.dev842139.app1022815;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio584356 audio;
	
	UnableToGetTrackInfoRunnable(Audio584356 audio) {
		this.audio = audio;
	}
	
    @Override
    public final void run() {
        // Dismiss the progress dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
