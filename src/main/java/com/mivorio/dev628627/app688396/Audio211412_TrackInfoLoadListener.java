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
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }
    
    @Override
    public final void onTrackInfoFailed(final String trackInfoHtml, final int n) {
        // Only codes -1 and -3 record the HTML; other codes leave lastBadTrackInfoHtml unchanged.
        if (n == -1 || n == -3) {
            this.audio.lastBadTrackInfoHtml = trackInfoHtml;
        }
    }
}
