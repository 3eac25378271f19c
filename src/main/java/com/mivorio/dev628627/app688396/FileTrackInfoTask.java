/*
 * Reads title, artist, album and year in the background with a MediaMetadataRetriever and hands a
 * MediaMetadata to the callback afterwards. Any RuntimeException while opening or reading makes
 * the callback receive null instead, and the retriever is released whatever the outcome.
 */
package com.mivorio.dev628627.app688396;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, or of a file on a web server.
 */
public class FileTrackInfoTask extends TrackInfoTask<String> {
    private final MetadataCallback callback;

    FileTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is used. Web addresses take the overload with a request-header
            // map (here empty); anything else is opened as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return new MediaMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // The tags are read; a failed release loses nothing.
            }
        }
    }

    @Override
    protected void onPostExecute(Object metadata) {
        callback.onMetadataLoaded((MediaMetadata) metadata);
    }
}
