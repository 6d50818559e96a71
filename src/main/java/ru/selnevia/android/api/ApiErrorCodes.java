/*
 * Reply texts the server sends, matched exactly by ApiErrorUtils to ApiErrors values.
 */
package ru.selnevia.android.api;

public interface ApiErrorCodes {
	/**
	 * Eight bytes is the length of the longest code, "ERROR=10", so every code fits in one bounded
	 * read.
	 */
	public static final long ERROR_MAX_BYTES_LENGTH = 8;
	
	public static final String ALL_OK = "ERROR=0";
	public static final String BAD_LOGIN = "ERROR=2";
	public static final String BAD_PASSWORD = "ERROR=3";
	public static final String EMPTY_OR_INVALID_COURSE_CODE = "ERROR=4";
	public static final String PACKAGE_ERROR = "ERROR=5";
	public static final String PWT_DISABLED = "ERROR=10";	
}
