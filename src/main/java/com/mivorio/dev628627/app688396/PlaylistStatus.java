/*
 * Load, expand and save phases each have an in-progress state and their outcomes; saving has no
 * cancelled state, and renaming a constant changes the stored names.
 */
package com.mivorio.dev628627.app688396;

/**
 * Status of a PlaylistManager; stored and broadcast by name().
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
