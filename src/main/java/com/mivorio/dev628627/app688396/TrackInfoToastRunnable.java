/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev628627.app688396;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
    final Audio211419         owner;

	TrackInfoToastRunnable(Audio211419 o) {
		owner = o;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
