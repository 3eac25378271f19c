/*
 * Runnable that shows the owner's track-info dialog using only the item's title and description,
 * with artist, album, year and shoutcast fields blanked. It removes dialog 3, shows dialog 2, and
 * logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev628627.app688396;

final class FallbackTrackInfoRunnable implements Runnable {
    final Audio211419         owner;
	final AudioItem 	item;

	FallbackTrackInfoRunnable(Audio211419 o, AudioItem i) {
		owner = o;
		item = i;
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
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
		owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
