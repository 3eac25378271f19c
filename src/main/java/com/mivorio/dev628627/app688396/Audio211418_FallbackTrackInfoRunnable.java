/*
 * Holds an Audio211418 and an AudioItem. When run, it removes the progress dialog, clears the
 * pending request and prepares the dialog before writing any field. It then binds the views, sets
 * showingTrackInfo and opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev628627.app688396;

/**
 * Fallback with no metadata. The title and description come from the item, every metadata field is
 * blanked, and the analytics label marks the error case.
 */
final class Audio211418_FallbackTrackInfoRunnable implements Runnable {
            Audio211418_FallbackTrackInfoRunnable(final Audio211418 activity, final AudioItem item) {
                this.activity = activity;
                this.item = item;
            }
        
        	@Override
        	public final void run()
        	{
        		activity.removeDialog(Audio211418.DIALOG_PROGRESS);
        		activity.clearTrackInfoRequest();
        		// Preparation comes before the fields are written here; the metadata listener
        		// prepares only after binding.
        		activity.prepareTrackInfoDialog();
        		activity.trackInfoTitle = item.title;
        		activity.trackInfoArtist = "";
        		activity.trackInfoAlbum = "";
        		activity.trackInfoYear = "";
        		activity.trackInfoShoutcast = "";
        		activity.trackInfoDescription = item.description;
        		activity.updateTrackInfoViews();
        		// Set before showDialog, so the flag is already true when the dialog opens.
        		activity.showingTrackInfo = true;
        		activity.showDialog(Audio211418.DIALOG_TRACK_INFO);
        		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        	}
        
        final Audio211418 activity;
        final AudioItem item;
    
}
