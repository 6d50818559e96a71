/*
 * Turns a server reply, taken from a file, a stream or a string, into an ApiErrors value, and
 * picks the most severe value from a list of them. The file reader hands off to the stream reader,
 * which reads one bounded line and passes it to the string matcher. A file that can't be opened
 * gives BAD_SERVER_OR_CONNECTION, while a stream that can't be read gives UNRECOGNIZED.
 */
package ru.selnevia.android.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.io.input.BoundedInputStream;

import ru.selnevia.android.util.LogUtils;

public final class ApiErrorUtils {
    private static final String TAG = LogUtils.makeLogTag(ApiErrorUtils.class.getSimpleName());

    private ApiErrorUtils() {
	}
	
	public static ApiErrors getErrorStatusFromFile(final File file) {
		ApiErrors result;
		
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			result = getErrorStatusFromStream(is);
		} catch (Exception e) {
			LogUtils.LOGE(TAG, String.format("Cannot read string-content from file %s", file.getAbsolutePath()), e);
			result = ApiErrors.BAD_SERVER_OR_CONNECTION;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}				
		
		return result;
	}
	
	/**
	 * Only an exact match counts, so "ERROR=0 " with a trailing space is UNRECOGNIZED; a null
	 * string makes the switch throw NullPointerException.
	 */
	public static ApiErrors getErrorStatusFromString(String string) {
		ApiErrors result;
		
		switch (string) {
		case ApiErrorCodes.BAD_LOGIN:
			result = ApiErrors.BAD_LOGIN;
			break;
		case ApiErrorCodes.BAD_PASSWORD:
			result = ApiErrors.BAD_PASSWORD;
			break;
		case ApiErrorCodes.EMPTY_OR_INVALID_COURSE_CODE:
			result = ApiErrors.EMPTY_OR_INVALID_COURSE_CODE;
			break;
		case ApiErrorCodes.PACKAGE_ERROR:
			result = ApiErrors.PACKAGE_ERROR;
			break;
		case ApiErrorCodes.PWT_DISABLED:
			result = ApiErrors.PWT_DISABLED;
			break;
		case ApiErrorCodes.ALL_OK:
			result = ApiErrors.ALL_OK;			
			break;
		default:
			result = ApiErrors.UNRECOGNIZED;
		}
		
		return result;
	}
	
	public static ApiErrors getErrorStatusFromStream(final InputStream inputStream) {
		ApiErrors result;
		
		InputStream is = null;
		BufferedReader reader = null;
		try {
			is = new BoundedInputStream(inputStream, ApiErrorCodes.ERROR_MAX_BYTES_LENGTH);
			reader = new BufferedReader(new InputStreamReader(is));
			
			String line = reader.readLine();
						
			result = getErrorStatusFromString(line);
		}catch (Exception e) {
			LogUtils.LOGE(TAG, "Cannot read string line from stream", e);
			result = ApiErrors.UNRECOGNIZED;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		
		return result;
	}
	
	/**
	 * Severity runs from connection failures, through server rejections, to UNRECOGNIZED, and
	 * ALL_OK is returned only when none is present, including for an empty list. For example,
	 * [ALL_OK, BAD_PASSWORD, UNRECOGNIZED] gives BAD_PASSWORD. This ranking is independent of the
	 * enum's declaration order.
	 */
	public static ApiErrors getWorstError(List<ApiErrors> errors) {
		final ApiErrors	result;		
		
		if (errors.contains(ApiErrors.BAD_CONNECTION)) {
			result = ApiErrors.BAD_CONNECTION;			
		} else if (errors.contains(ApiErrors.BAD_SERVER_OR_CONNECTION)) {
			result = ApiErrors.BAD_SERVER_OR_CONNECTION;
		} else if (errors.contains(ApiErrors.PWT_DISABLED)) {
			result = ApiErrors.PWT_DISABLED;				
		} else if (errors.contains(ApiErrors.BAD_LOGIN)) {
			result = ApiErrors.BAD_LOGIN;			
		} else if (errors.contains(ApiErrors.BAD_PASSWORD)) {
			result = ApiErrors.BAD_PASSWORD;
		} else if (errors.contains(ApiErrors.EMPTY_OR_INVALID_COURSE_CODE)) {
			result = ApiErrors.EMPTY_OR_INVALID_COURSE_CODE;
		} else if (errors.contains(ApiErrors.PACKAGE_ERROR)) {
			result = ApiErrors.PACKAGE_ERROR;									
		} else if (errors.contains(ApiErrors.UNRECOGNIZED)) {
			result = ApiErrors.UNRECOGNIZED;									
		} else {
			result = ApiErrors.ALL_OK;
		}
		
		return result;
	}
}
