/*
 * Reformats an ISO-style timestamp string into a caller-given pattern, giving an empty string when
 * parsing fails.
 */
package ru.selnevia.android.util.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static String stringDateWithFormat(String isoDate, String outputPattern) {
		// The Z letter parses a numeric offset such as +0300.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date newDate = null;
		try {
			newDate = format.parse(isoDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Stays empty when parsing failed and newDate is still null.
		String result = "";
		if (newDate != null) {
			SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
			result = outputFormat.format(newDate);
		}
		return result;
	}
}
