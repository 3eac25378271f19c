/*
 * Holds the Audio211418 activity and the AudioItem of one request. A successful fetch calls
 * showTrackInfo with that item and the ShoutcastInfo; a failed one may set lastBadHtml.
 */
package com.mivorio.dev628627.app688396;

/**
 * Listener for the stream track fetch. Results and errors are passed on to the activity that owns
 * the item.
 */
final class Audio211418_TrackInfoLoadListener implements HtmlFetchTask.TrackListener {
            Audio211418_TrackInfoLoadListener(final Audio211418 activity, final AudioItem item) {
                this.activity = activity;
                this.item = item;
            }
        
            @Override
            public final void onTrackInfoLoaded(ShoutcastInfo shoutcastinfo)
            {
                // The item is the one stored at construction, so the info is tied to the track
                // that was asked for.
                activity.showTrackInfo(item, shoutcastinfo);
            }

            @Override
            public final void onTrackInfoFailed(String streamUri, int code)
            {
                // Only an HTTP status error or invalid HTML keeps the stream uri on the activity.
                // Every other code is dropped.
                switch (code)
                {
                // The default label comes first, but a switch matches by value, so the two error
                // codes below still reach the assignment.
                default:
                    break;

                case HtmlFetchTask.ERROR_HTTP_STATUS:
                case HtmlFetchTask.ERROR_INVALID_HTML:
                    activity.lastBadHtml = streamUri;
                    break;
                }
            }
        
        final Audio211418 activity;
        final AudioItem item;
    
}
