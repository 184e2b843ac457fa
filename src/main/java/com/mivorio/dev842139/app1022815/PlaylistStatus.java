/*
 * Statuses in request groups: loading outcomes, expanding outcomes and saving outcomes, plus
 * UNKNOWN.
 */
package com.mivorio.dev842139.app1022815;

/**
 * What a playlist manager is doing, or how its last request ended.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
