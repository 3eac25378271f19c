/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info toast for a long duration;
 * it changes no track info field.
 */
package com.mivorio.dev628627.app688396;

import android.widget.Toast;

//	Don't know how to get info on this track
final class Audio211413_TrackInfoToastRunnable implements Runnable {
	final Audio211413 audio;

	Audio211413_TrackInfoToastRunnable(Audio211413 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
