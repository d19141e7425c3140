/*
 * Groups the playlist manager's states by phase (load, expand and save), each phase with an
 * in-progress state and its outcomes.
 */
package com.oblario.motuo;

/**
 * Status of a screen's playlist manager, stored by name in its shared preferences and sent in the
 * STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
