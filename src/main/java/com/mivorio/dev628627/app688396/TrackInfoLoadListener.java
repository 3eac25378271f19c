package com.mivorio.dev628627.app688396;

final class TrackInfoLoadListener implements HtmlFetchTask.TrackListener {
    final Audio211419         owner;
	final AudioItem 	item;

	TrackInfoLoadListener(Audio211419 o, AudioItem i) {
		owner = o;
		item = i;
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onTrackInfoFailed(String reason, int fallbackOption) {
		// The reason is recorded for the owner only for fallback options -3 and -1; any other
		// option ignores the failure.
		switch (fallbackOption) {
		case -3:
		case -1:
            owner.lastBadHtml = reason;
			break;
		default:
			break;
		}
	}

}
