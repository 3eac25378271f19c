/*
 * Runnable for when no tags could be read. It removes dialog 3, clears the pending request and
 * shows dialog 2 with only the AudioItem's title and description, with every other field blanked.
 */
package com.mivorio.dev628627.app688396;

final class Audio211413_FallbackTrackInfoRunnable implements Runnable {
	final Audio211413 audio;
	final AudioItem item;

	Audio211413_FallbackTrackInfoRunnable(Audio211413 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoRequest();
		// Called before any field is written, whereas the metadata listener calls it after
		// updateTrackInfoViews.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		Analytics
				.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
