package com.mivorio.dev628627.app688396;

import android.widget.Toast;

/**
 * Only removes dialog 3 and shows a toast. No info dialog is opened.
 */
final class Audio211418_TrackInfoToastRunnable implements Runnable {
            Audio211418_TrackInfoToastRunnable(final Audio211418 activity) {
                this.activity = activity;
            }
        
        	@Override
        	public final void run()
        	{
        		activity.removeDialog(3);
        		Toast.makeText(activity, (int)R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        	}
        
        final Audio211418 activity;
    
}
