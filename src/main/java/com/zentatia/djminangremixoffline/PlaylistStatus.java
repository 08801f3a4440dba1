package com.zentatia.djminangremixoffline;

/**
 * The state of the playlist service's last request, stored in its preferences by name.
 */
enum PlaylistStatus
{
    /**
     * Stored by name, so renaming a constant orphans values already stored under the old name.
     */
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
