/*
 * Outcomes of a server call; ApiErrorUtils ranks them by its own order.
 */
package ru.selnevia.android.api;

public enum ApiErrors {
	BAD_CONNECTION,
	BAD_SERVER_OR_CONNECTION, 
	UNRECOGNIZED,
	PWT_DISABLED,
	BAD_PASSWORD,
	EMPTY_OR_INVALID_COURSE_CODE,
	PACKAGE_ERROR,
	BAD_LOGIN,
	ALL_OK
}
