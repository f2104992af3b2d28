/*
 * Plain constants with no fields. The managers store a constant's name, so a stored value only
 * maps back while its constant keeps that exact name.
 */
package com.mivorio.dev700805.app849895;

/**
 * Where a playlist manager's last request stands: running (LOADING, EXPANDING, SAVING), done
 * (FRESH, STALE, NOT_FOUND, EXPANDED, SAVED), failed or cancelled. The managers keep its name in
 * their preferences and send it with their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	/** A saved playlist was read, and it was young enough. */
	FRESH,
	/** A saved playlist was found but was older than the request allowed, or dated later than now. */
	STALE,
	NOT_FOUND,
	EXPANDED,
	SAVED,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
