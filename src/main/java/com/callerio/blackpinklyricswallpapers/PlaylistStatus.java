/*
 * States a playlist manager can report, grouped by the operation they follow: load results, expand
 * results, then save results, with UNKNOWN before any report.
 */
package com.callerio.blackpinklyricswallpapers;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE got to. The names are stored in
 * preferences and sent in broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
