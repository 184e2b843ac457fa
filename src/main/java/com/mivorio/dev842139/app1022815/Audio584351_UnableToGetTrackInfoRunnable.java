/*
 * Failure path of TrackInfoTask for Audio584351, used when the stream's metadata can't be read.
 * The info fields and trackInfoLoaded keep their earlier values.
 */
package com.mivorio.dev842139.app1022815;

import android.widget.Toast;

final class Audio584351_UnableToGetTrackInfoRunnable implements Runnable {
    Audio584351_UnableToGetTrackInfoRunnable(final Audio584351 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and tells the user the track info could not be fetched.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio584351 outer;
}
