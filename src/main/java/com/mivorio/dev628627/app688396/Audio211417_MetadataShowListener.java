/*
 * Callback for the tag read of one AudioItem. It fills Audio211417's track info fields, taking
 * title and description from the item and artist, album and year from the metadata. It then binds
 * the views, sets showingTrackInfo, prepares the dialog and shows DLG_TRACK_INFO_ID. The pending
 * request is cleared before any field is written, and the analytics event is logged last.
 */
package com.mivorio.dev628627.app688396;

final class Audio211417_MetadataShowListener implements MetadataCallback {
    final Audio211417 activity;
    final AudioItem item;

    Audio211417_MetadataShowListener(Audio211417 audio211417, AudioItem audioItem) {
        this.activity = audio211417;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // The progress dialog is removed before the track info dialog is filled and shown.
        this.activity.removeDialog(Audio211417.DLG_GETTING_TRACK_INFO_ID);
        this.activity.clearTrackInfoRequest();
        // The title comes from the item whether or not the metadata is null.
        this.activity.trackInfoTitle = this.item.title;
        if (metadata != null)
        {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        }
        else
        {
            // With no metadata these fields get empty strings, so the dialog shows no values left
            // over from an earlier track.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is blank on this path, whatever the metadata holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Called after updateTrackInfoViews here, while the fallback runnable calls it before
        // writing any field.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(Audio211417.DLG_TRACK_INFO_ID);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
