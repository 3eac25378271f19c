/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev628627.app688396;

import android.widget.Toast;

final class ToastErrorCallback implements Runnable {

    final Audio211420 owner;
    
    ToastErrorCallback(final Audio211420 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
    
}
