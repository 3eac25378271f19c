package com.mivorio.dev628627.app688396;

final class Audio211418_MetadataShowListener implements MetadataCallback {
            Audio211418_MetadataShowListener(final Audio211418 activity, final AudioItem item) {
                this.activity = activity;
                this.item = item;
            }
        
        	@Override
        	public final void onMetadataLoaded(MediaMetadata mediametadata)
        	{
        		// Dialog 3 is removed before dialog 2 is shown.
        		activity.removeDialog(3);
        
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
        
        		activity.trackInfoShoutcast = "";
        
        		activity.trackInfoDescription = item.description;
        
        		// All fields are set before binding and before dialog 2 is prepared, so the dialog
        		// shows this item.
        		activity.updateTrackInfoViews();
        		activity.showingTrackInfo = true;
        		activity.prepareTrackInfoDialog();
        		activity.showDialog(2);
        		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        	}
        
        final Audio211418 activity;
        final AudioItem item;
    
}
