/*
 * Callback for the tags read from one AudioItem. It writes Audio211418's track info fields: title
 * and description from the item, artist, album and year from the metadata, and Shoutcast blank. It
 * then binds the views, marks showingTrackInfo, prepares the dialog and opens DIALOG_TRACK_INFO.
 * The pending request is cleared before any field changes, and analytics gets the MediaMetadata
 * label last.
 */
package com.mivorio.dev628627.app688396;

final class Audio211418_MetadataShowListener implements MetadataCallback {
            Audio211418_MetadataShowListener(final Audio211418 activity, final AudioItem item) {
                this.activity = activity;
                this.item = item;
            }
        
        	@Override
        	public final void onMetadataLoaded(MediaMetadata mediametadata)
        	{
        		// The progress dialog is removed before the track info dialog is shown.
        		activity.removeDialog(Audio211418.DIALOG_PROGRESS);
        
        		// Cleared right after the progress dialog is removed, before any field is written.
        		activity.clearTrackInfoRequest();
        
        		activity.trackInfoTitle = item.title;
        
        		// Null metadata gives empty strings, so no values from an earlier track remain.
        		if (mediametadata != null)
        		{
        			activity.trackInfoArtist = mediametadata.artist;
        			activity.trackInfoAlbum = mediametadata.album;
        			activity.trackInfoYear = mediametadata.year;
        		}
        		else
        		{
        			activity.trackInfoArtist = "";
        			activity.trackInfoAlbum = "";
        			activity.trackInfoYear = "";
        		}
        
        		// Shoutcast stays blank on this path, whatever the metadata holds.
        		activity.trackInfoShoutcast = "";
        
        		activity.trackInfoDescription = item.description;
        
        		// All fields are set before binding and before the track info dialog is prepared, so it
        		// shows this item.
        		activity.updateTrackInfoViews();
        		activity.showingTrackInfo = true;
        		activity.prepareTrackInfoDialog();
        		activity.showDialog(Audio211418.DIALOG_TRACK_INFO);
        		// This label tells a successful tag read apart from the fallback runnable's error
        		// label.
        		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        	}
        
        final Audio211418 activity;
        final AudioItem item;
    
}
