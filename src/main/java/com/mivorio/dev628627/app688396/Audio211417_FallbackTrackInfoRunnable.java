package com.mivorio.dev628627.app688396;

/**
 * Fallback that shows dialog 2 with only the item's title and description when no metadata could
 * be read.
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
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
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
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
