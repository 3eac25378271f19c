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
     * Only response codes -3 and -1 record the URL in lastBadTrackInfoHtml. Every other code is
     * ignored.
     */
    @Override
    public final void onTrackInfoFailed(String url, int responseCode) {
        switch (responseCode) {
        case -3:
        case -1:
            owner.lastBadTrackInfoHtml = url;
            break;
        default:
            break;
        }
    }
    
}
