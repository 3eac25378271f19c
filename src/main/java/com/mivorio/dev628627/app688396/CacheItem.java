/*
 * Holds the fields of one cache index entry with package access, so the index code reads and
 * writes them directly; a new entry has path "", not downloaded, NONE and position 0.
 */
package com.mivorio.dev628627.app688396;

/**
 * One entry of the cache index: the local path of a URI's download, whether that download is
 * complete, its status and the playback position kept for it.
 */
public class CacheItem {
    public enum CacheItemState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    boolean downloaded;
    CacheItemState state = CacheItemState.NONE;
    int progress;

    /**
     * Shared entry of a URI that is not in the cache; read it, never change it.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
