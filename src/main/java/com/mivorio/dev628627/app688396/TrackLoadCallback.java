/*
 * Passes the result of an HtmlFetchTask track lookup to its owner: success shows the info for the
 * item bound at construction, while failure changes only the owner's record of a bad URL and does
 * not touch the display.
 */
package com.mivorio.dev628627.app688396;

final class TrackLoadCallback implements HtmlFetchTask.TrackListener {

    final Audio211420 owner;
    final AudioItem item;
    
    TrackLoadCallback(final Audio211420 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo info) {
        
        owner.showTrackInfo(item, info);
        
    }

    /**
     * Only ERROR_HTTP_STATUS and ERROR_INVALID_HTML record the URL in lastBadTrackInfoHtml. Every
     * other code is ignored.
     */
    @Override
    public final void onTrackInfoFailed(String url, int errorCode) {
        switch (errorCode) {
        case HtmlFetchTask.ERROR_HTTP_STATUS:
        case HtmlFetchTask.ERROR_INVALID_HTML:
            owner.lastBadTrackInfoHtml = url;
            break;
        default:
            break;
        }
    }
    
}
