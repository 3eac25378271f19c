package com.mivorio.dev628627.app688396;

final class Audio211418$17 implements MetadataCallback {
            Audio211418$17(final Audio211418 activity, final AudioItem item) {
                this.activity = activity;
                this.item = item;
            }
        
        	@Override
        	public final void onMetadataReady(MediaMetadata mediametadata)
        	{
        		// Dialog 3 is removed before dialog 2 is shown.
        		activity.removeDialog(3);
        
        		Audio211418.clearTrackInfo(activity);
        
        		activity.itemTitle = item.title;
        
        		// Null metadata gives empty strings, so no values from an earlier track remain.
        		if (mediametadata != null)
        		{
        			activity.metadataTitle = mediametadata.title;
        			activity.metadataArtist = mediametadata.artist;
        			activity.metadataAlbum = mediametadata.album;
        		}
        		else
        		{
        			activity.metadataTitle = "";
        			activity.metadataArtist = "";
        			activity.metadataAlbum = "";
        		}
        
        		activity.streamInfo = "";
        
        		activity.itemDescription = item.description;
        
        		// All fields are set before binding and before dialog 2 is prepared, so the dialog
        		// shows this item.
        		Audio211418.bindTrackInfo(activity);
        		activity.trackInfoUpdated = true;
        		Audio211418.prepareInfoDialog(activity);
        		activity.showDialog(2);
        		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        	}
        
        final Audio211418 activity;
        final AudioItem item;
    
}
