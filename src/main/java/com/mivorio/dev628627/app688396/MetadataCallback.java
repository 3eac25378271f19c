package com.mivorio.dev628627.app688396;

/**
 * Receives a track's tags on the UI thread; null when they cannot be read.
 */
interface MetadataCallback {
    void onMetadataLoaded(MediaMetadata metadata);
}
