/*
 * Failure runnable for Audio211417. It shows the unable_to_get_track_info toast for a long
 * duration and changes no track info field or showingTrackInfo.
 */
package com.mivorio.dev628627.app688396;

import android.widget.Toast;

final class Audio211417_TrackInfoToastRunnable implements Runnable {
    final Audio211417 activity;

    Audio211417_TrackInfoToastRunnable(Audio211417 audio211417) {
        this.activity = audio211417;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the toast.
        this.activity.removeDialog(Audio211417.DLG_GETTING_TRACK_INFO_ID);
        // The activity itself is the toast's Context.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
