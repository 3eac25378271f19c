/*
 * Built with the activity and the item whose tags could not be read. When run, it clears the
 * pending request, binds the views, sets showingTrackInfo and opens DLG_TRACK_INFO_ID, then logs
 * the error label.
 */
package com.mivorio.dev628627.app688396;

/**
 * Fallback that shows the track info dialog with only the item's title and description when no
 * metadata could be read.
 */
final class Audio211417_FallbackTrackInfoRunnable implements Runnable {
    final Audio211417 activity;
    final AudioItem item;

    Audio211417_FallbackTrackInfoRunnable(Audio211417 audio211417, AudioItem audioItem) {
        this.activity = audio211417;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first, so it is gone before the track info dialog opens.
        this.activity.removeDialog(Audio211417.DLG_GETTING_TRACK_INFO_ID);
        this.activity.clearTrackInfoRequest();
        // Runs before any field is written, the reverse of the order in the metadata listener.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        // Empty strings replace any values left over from the previous track.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Opened only after showingTrackInfo is true and the views hold this item's values.
        this.activity.showDialog(Audio211417.DLG_TRACK_INFO_ID);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
