/*
 * Each tag is read once, in the constructor.
 */
package com.mivorio.dev628627.app688396;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; "" for a tag the file does not have.
 */
public class MediaMetadata {
    String title;
    String artist;
    String album;
    String year;

    MediaMetadata(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a missing tag; it is stored as "" so callers need no null
        // checks.
        return value != null ? value : "";
    }
}
