package com.mivorio.dev628627.app688396;

import android.widget.Toast;

final class Audio211417_TrackInfoToastRunnable implements Runnable {
    final Audio211417 activity;

    Audio211417_TrackInfoToastRunnable(Audio211417 audio211417) {
        this.activity = audio211417;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast. A duration of 1 is Toast.LENGTH_LONG.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
