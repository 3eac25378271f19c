/*
 * Callback for the tag read of one AudioItem. It fills Audio211413's track info fields, taking
 * title and description from the item and artist, album and year from the metadata, or empty
 * strings when the metadata is null. It then binds the views, prepares the dialog and shows dialog
 * 2.
 */
package com.mivorio.dev628627.app688396;

final class Audio211413_MetadataShowListener implements MetadataCallback {
	final Audio211413 audio;
	final AudioItem item;

	Audio211413_MetadataShowListener(Audio211413 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoRequest();
		this.audio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Always cleared on this path.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		// Runs after the views are bound and before showDialog.
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
		// The MediaMetadata label, where the fallback runnable logs an error label instead.
		Analytics
				.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
