package com.mivorio.dev842139.app1022815;

import android.widget.Toast;

final class Audio584353_UnableToGetTrackInfoRunnable implements Runnable {
    Audio584353_UnableToGetTrackInfoRunnable(Audio584353 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is closed before the failure message appears.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio584353 outer;
}
