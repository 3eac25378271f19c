/*
 * Runnable for the failure to get track info in Audio211418. It removes DIALOG_PROGRESS and shows
 * unable_to_get_track_info as a long toast, with the activity as its Context.
 */
package com.mivorio.dev628627.app688396;

import android.widget.Toast;

/**
 * Only removes the progress dialog and shows a toast. No info dialog is opened.
 */
final class Audio211418_TrackInfoToastRunnable implements Runnable {
            Audio211418_TrackInfoToastRunnable(final Audio211418 activity) {
                this.activity = activity;
            }
        
        	@Override
        	public final void run()
        	{
        		activity.removeDialog(Audio211418.DIALOG_PROGRESS);
        		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        	}
        
        final Audio211418 activity;
    
}
