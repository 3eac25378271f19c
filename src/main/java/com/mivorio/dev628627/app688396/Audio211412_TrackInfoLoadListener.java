/*
 * Ties one HtmlFetchTask result to one Audio211412 activity and AudioItem. A ShoutcastInfo goes to
 * showTrackInfo together with the stored item, and a failure can at most record the stream URI on
 * the activity.
 */
package com.mivorio.dev628627.app688396;

/**
 * Forwards the results of fetching track info to the activity.
 */
final class Audio211412_TrackInfoLoadListener implements HtmlFetchTask.TrackListener
{
    final Audio211412 audio;
    final AudioItem item;
    
    Audio211412_TrackInfoLoadListener(final Audio211412 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final ShoutcastInfo shoutcastInfo) {
        // The item stored at construction goes along, so the activity knows which track the info
        // belongs to.
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }
    
    @Override
    public final void onTrackInfoFailed(final String streamUri, final int code) {
        // Only an invalid 7.html or an HTTP error records the URI; other codes leave
        // lastBadTrackInfoHtml unchanged.
        if (code == HtmlFetchTask.ERROR_INVALID_HTML || code == HtmlFetchTask.ERROR_HTTP_STATUS) {
            this.audio.lastBadTrackInfoHtml = streamUri;
        }
    }
}
