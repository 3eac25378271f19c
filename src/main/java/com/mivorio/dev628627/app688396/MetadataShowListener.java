/*
 * Callback for loaded media metadata. It removes dialog 3 and fills the owner's track-info fields
 * from the item's title and description plus the metadata's artist, album and year. It then
 * refreshes the views, prepares and shows dialog 2, and logs the event.
 */
package com.mivorio.dev628627.app688396;

final class MetadataShowListener implements MetadataCallback {
    final Audio211419         owner;
    final AudioItem 	item;

    MetadataShowListener(Audio211419 o, AudioItem i) {
        owner = o;
        item = i;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year set to empty strings.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
