package org.prirerel.smartmapsoffline.util;

import java.util.Calendar;

public class DateUtils {

	/**
	 * Local midnight at the start of the day holding the given time.
	 */
	public static long startOfDay(long millis) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(millis);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}
}
