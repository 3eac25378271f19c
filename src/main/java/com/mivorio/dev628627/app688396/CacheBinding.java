/*
 * Declares the cache index the app uses, with every operation keyed by the source URI: lookup of
 * an entry and of each of its fields, setters for path, download flag, status and kept position,
 * and naming of files for new downloads.
 */
package com.mivorio.dev628627.app688396;

import com.mivorio.dev628627.app688396.CacheItem.CacheItemState;

/**
 * The cache index, keyed by the URI a file is downloaded from. Unknown URIs read as the empty
 * item: NONE, not downloaded, path "".
 */
public interface CacheBinding {
    CacheItem getItem(String fromUri);

    /**
     * Folder the downloads are stored in.
     */
    String getFolder();

    void setListener(StatusListener listener);

    /**
     * Playback position kept for a cached item.
     */
    void setProgress(String fromUri, int progress);

    /**
     * Sets the kept position and the status of one entry in a single call.
     */
    void setProgressAndStatus(String fromUri, int progress, CacheItemState status);

    void setStatus(String fromUri, CacheItemState status);

    void setPath(String fromUri, String toPath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItemState getStatus(String fromUri);

    String getPath(String fromUri);

    /**
     * File name a download of this URI gets in the folder.
     */
    String getLocalName(String fromUri);

    /**
     * Path in the folder for a new download of this URI.
     */
    String createPath(String fromUri);
}
