package com.mivorio.dev628627.app688396;

final class Audio211413$17 implements MetadataCallback {
	final Audio211413 audio;
	final AudioItem item;

	Audio211413$17(Audio211413 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio211413.access$5100(this.audio);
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
		Audio211413.access$4900(this.audio);
		this.audio.showingTrackInfo = true;
		Audio211413.access$5300(this.audio);
		this.audio.showDialog(2);
		Analytics
				.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
