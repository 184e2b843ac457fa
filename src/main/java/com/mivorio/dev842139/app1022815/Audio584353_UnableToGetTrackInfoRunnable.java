/*
 * Run by TrackInfoTask when a stream's metadata can't be read. It leaves the info fields and
 * trackInfoLoaded as they were and only reports the failure.
 */
package com.mivorio.dev842139.app1022815;

import android.widget.Toast;

final class Audio584353_UnableToGetTrackInfoRunnable implements Runnable {
    Audio584353_UnableToGetTrackInfoRunnable(Audio584353 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is closed before the failure message appears.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio584353 outer;
}
