/*
 * Failure path of TrackInfoTask for Audio584362. It closes progress dialog 3 and shows a long
 * toast, leaving the track fields and trackInfoAvailable untouched.
 */
package com.mivorio.dev842139.app1022815;

import android.widget.Toast;

final class Audio584362_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio584362 activity;

    Audio584362_UnableToGetTrackInfoRunnable(Audio584362 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
