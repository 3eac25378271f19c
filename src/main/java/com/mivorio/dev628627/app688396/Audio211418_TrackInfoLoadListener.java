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
                activity.showTrackInfo(item, shoutcastinfo);
            }

            @Override
            public final void onTrackInfoFailed(String s, int i)
            {
                // Only codes -3 and -1 keep the message on the activity. Every other code is
                // dropped.
                switch (i)
                {
                default:
                    break;

                case -3:
                case -1:
                    activity.lastBadHtml = s;
                    break;
                }
            }
        
        final Audio211418 activity;
        final AudioItem item;
    
}
