/*
 * Grouped by operation: load, expansion and save each have an in-progress value, a success value
 * and an error value.
 */
package com.pelvitix.allsongsmcburinho;

/**
 * The last status of a playlist manager's load, expansion or save.
 */
public enum LoadStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
