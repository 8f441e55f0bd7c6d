/*
 * Grouped by the manager's three jobs, loading, expanding and saving, each with an in-progress
 * value and its outcomes; UNKNOWN stands apart from them.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

/**
 * Where a playlist manager stands with its playlist. Stored and broadcast by name, so the names
 * must not change.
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
