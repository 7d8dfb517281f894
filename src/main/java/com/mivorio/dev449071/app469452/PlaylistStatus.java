package com.mivorio.dev449071.app469452;

/**
 * Where a playlist manager is with its playlist. The names are stored in preferences and sent in
 * broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * The names are stored, so renaming or removing a constant breaks values already saved.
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
