/*
 * Fills the activity's track info for one AudioItem once its tags are read, then opens the track
 * info dialog. The progress dialog is removed and the pending request cleared before any field is
 * written. The views are bound and the dialog prepared only after all six fields are set, and the
 * analytics event is logged after the dialog is shown.
 */
package com.mivorio.dev628627.app688396;

final class Audio211412_MetadataShowListener implements MetadataCallback
{
    final Audio211412 audio;
    final AudioItem item;
    
    Audio211412_MetadataShowListener(final Audio211412 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final MediaMetadata mediaMetadata) {
        this.audio.removeDialog(Audio211412.DIALOG_HTML_PROGRESS);
        this.audio.clearTrackInfoRequest();
        // The title always comes from the item, even when the tags hold one of their own.
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year, so no values from an earlier track stay
        // visible.
        if (mediaMetadata != null) {
            this.audio.trackInfoArtist = mediaMetadata.artist;
            this.audio.trackInfoAlbum = mediaMetadata.album;
            this.audio.trackInfoYear = mediaMetadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path; the title and description always come from the
        // item.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // On this path prepareTrackInfoDialog follows updateTrackInfoViews; the fallback runnable
        // prepares before it writes any field.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(Audio211412.DIALOG_TRACK_INFO);
        // The MediaMetadata label marks a successful tag read.
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
