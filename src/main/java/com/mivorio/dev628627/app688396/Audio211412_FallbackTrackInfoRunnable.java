/*
 * Holds one Audio211412 activity and one AudioItem, and writes straight into the activity's track
 * info fields when run. Every field must be written before updateTrackInfoViews binds it, and
 * showDialog comes last so the dialog opens with this item's values. The error label in analytics
 * is the only trace that tags were missing.
 */
package com.mivorio.dev628627.app688396;

final class Audio211412_FallbackTrackInfoRunnable implements Runnable
{
    final Audio211412 audio;
    final AudioItem item;
    
    Audio211412_FallbackTrackInfoRunnable(final Audio211412 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Fallback for when metadata can't be read: only the item's title and description are
        // shown, and the other fields are blanked.
        this.audio.removeDialog(Audio211412.DIALOG_HTML_PROGRESS);
        this.audio.clearTrackInfoRequest();
        // Here preparation comes before any field is written; the metadata listener calls it only
        // after the views are bound.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        // Set before showDialog, so the flag already reads true when the dialog opens.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio211412.DIALOG_TRACK_INFO);
        // This label keeps the failure path separate from the MediaMetadata path in analytics.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
