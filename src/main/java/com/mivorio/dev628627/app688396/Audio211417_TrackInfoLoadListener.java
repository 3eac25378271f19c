/*
 * Built for each request with the activity and the AudioItem; HtmlFetchTask calls one of its two
 * methods. A loaded ShoutcastInfo goes to showTrackInfo with the stored item, and a failure at
 * most updates lastBad7Html.
 */
package com.mivorio.dev628627.app688396;

/**
 * Passes Shoutcast results for one item back to the activity that requested them.
 */
final class Audio211417_TrackInfoLoadListener implements HtmlFetchTask.TrackListener {
    final Audio211417 activity;
    final AudioItem item;

    Audio211417_TrackInfoLoadListener(Audio211417 audio211417, AudioItem audioItem) {
        this.activity = audio211417;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo info) {
        // No dialog work happens here; showTrackInfo on the activity decides what to display.
        this.activity.showTrackInfo(item, info);
    }

    @Override
    public final void onTrackInfoFailed(String streamUri, int code) {
        switch (code)
        {
        // For an HTTP error or an invalid page the stream uri is kept in lastBad7Html. All other
        // codes are ignored.
        case HtmlFetchTask.ERROR_HTTP_STATUS:
        case HtmlFetchTask.ERROR_INVALID_HTML:
            this.activity.lastBad7Html = streamUri;
            break;
        default:
            break;
        }
    }
}
