/*
 * When metadata for an item arrives, fills the owner's track-info fields from the item and the
 * metadata, then opens the track-info dialog and logs the event.
 */
package com.mivorio.dev628627.app688396;

final class TrackMetadataCallback implements MetadataCallback {

    /**
     * The activity whose track-info fields, views and dialogs this callback updates.
     */
    final Audio211420 owner;
    /**
     * Supplies the title and description; the metadata supplies only artist, album and year.
     */
    final AudioItem item;
    
    TrackMetadataCallback(final Audio211420 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // Dialog 3 is removed before dialog 2 opens. The fields are filled before refresh and
        // prepare so the dialog shows this item.
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with title and description set and artist, album
        // and year blank.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared so that no station text from an earlier display stays in the dialog.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set before the dialog is prepared and shown.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        // The "MediaMetadata" label records where this track info came from.
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");                
    }
    
}
