package com.mivorio.dev628627.app688396;

final class Audio211413$18 implements Runnable {
	final Audio211413 audio;
	final AudioItem item;

	Audio211413$18(Audio211413 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio211413.access$5100(this.audio);
		Audio211413.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio211413.access$4900(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		Analytics
				.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
