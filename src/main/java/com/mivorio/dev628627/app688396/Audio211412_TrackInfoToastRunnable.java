/*
 * Runnable bound to one Audio211412 activity. It changes no track info field and leaves
 * showingTrackInfo as it was.
 */
package com.mivorio.dev628627.app688396;

import android.widget.Toast;

final class Audio211412_TrackInfoToastRunnable implements Runnable
{
    final Audio211412 audio;
    
    Audio211412_TrackInfoToastRunnable(final Audio211412 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // Dismisses the progress dialog and reports the failure instead of showing any track info.
        this.audio.removeDialog(Audio211412.DIALOG_HTML_PROGRESS);
        // The activity serves as the toast's Context.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
