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
	public final void onTrackInfoFailed(String streamUri, int code) {
		// The stream URI is recorded for the owner only for an HTTP error or a page that is not a
		// 7.html; any other code ignores the failure.
		switch (code) {
		case HtmlFetchTask.ERROR_HTTP_STATUS:
		case HtmlFetchTask.ERROR_INVALID_HTML:
            owner.lastBadHtml = streamUri;
			break;
		default:
			break;
		}
	}

}
