/*
 * Restores the owner's track-info display after reading a track's metadata fails. It removes
 * dialog 3, clears the pending request, fills the track-info fields from the item with blank tag
 * fields, refreshes the views, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev628627.app688396;

final class MetadataErrorCallback implements Runnable {

    final Audio211420 owner;
    final AudioItem item;
    
    MetadataErrorCallback(final Audio211420 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed from the fields just set, before dialog 2 is shown.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", 
                "Error (AssetFileDescriptor)");                
    }
    
}
