/*
 * Passes an HtmlFetchTask result for one AudioItem to Audio211413. Loaded info goes to
 * showTrackInfo with the item, and a failure at most sets lastInvalidHtml.
 */
package com.mivorio.dev628627.app688396;

final class Audio211413_TrackInfoLoadListener implements HtmlFetchTask.TrackListener {
	final Audio211413 audio;
	final AudioItem item;

	Audio211413_TrackInfoLoadListener(Audio211413 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastInfo info) {
		// Hands over the item given at construction along with the info.
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onTrackInfoFailed(String message, int errorType) {
		// Only error types -3 and -1 keep the message, in lastInvalidHtml; every other error is
		// dropped.
		switch (errorType) {
			case -3:
			case -1:
				this.audio.lastInvalidHtml = message;
				break;
			default:
				break;
		}
	}
}
