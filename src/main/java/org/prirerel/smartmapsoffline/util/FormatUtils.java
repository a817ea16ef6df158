/*
 * Turns byte counts, transfer rates, durations and epoch-millisecond timestamps into display
 * strings, with units and labels taken from the app's string and plural resources. The size,
 * progress and speed methods share one scale: above 768 KiB the value shows in megabytes, above
 * 768 bytes in kilobytes, otherwise in bytes. Every method that takes a number returns an empty
 * string for negative input. The methods are static and independent, so they can be called in any
 * order.
 */
package org.prirerel.smartmapsoffline.util;

import android.content.res.Resources;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.prirerel.smartmapsoffline.R;

public class FormatUtils {

	public static String formatDay(Resources resources, long timestamp) {
		if (timestamp < 0)
			return "";
		// Truncates the current local time to midnight, so today, tomorrow and yesterday mark day
		// boundaries in the default time zone.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		Calendar tomorrow = (Calendar) today.clone();
		tomorrow.add(Calendar.DATE, 1);
		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DATE, -1);
		// The ranges are half-open, so a timestamp exactly at tomorrow's midnight, or on any later
		// day, falls through to the long date.
		if (today.getTimeInMillis() <= timestamp && timestamp < tomorrow.getTimeInMillis()) {
			return resources.getString(R.string.date_today);
		} else if (yesterday.getTimeInMillis() <= timestamp && timestamp < today.getTimeInMillis()) {
			return resources.getString(R.string.date_yesterday);
		} else {
			return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(timestamp));
		}
	}

	public static String formatProgress(Resources resources, long total, long done) {
		if (done < 0 || total < 0)
			return "";
		// The unit is chosen from done, not total, so both figures share one unit; e.g. done
		// 1,000,000 exceeds 786,432, so a total of 2,097,152 shows as 2.0 MB against about 0.95
		// MB.
		if (done > 768L * 1024L) {
			return resources.getString(R.string.unit_megabyte_progress, ((float) total) / ((float) 1024L * 1024L), ((float) done)
					/ ((float) 1024L * 1024L));
		} else if (done > 768L) {
			return resources.getString(R.string.unit_kilobyte_progress, ((float) total) / ((float) 1024L), ((float) done) / ((float) 1024L));
		} else {
			return resources.getString(R.string.unit_byte_progress, total, done);
		}
	}

	public static String formatSize(Resources resources, long size) {
		if (size < 0)
			return "";
		// Example: 800 bytes exceeds 768 and shows as 0.78125 KB before the resource format rounds
		// it; 768 itself stays in bytes.
		if (size > 768L * 1024L) {
			return resources.getString(R.string.unit_megabyte, ((float) size) / ((float) 1024L * 1024L));
		} else if (size > 768L) {
			return resources.getString(R.string.unit_kilobyte, ((float) size) / ((float) 1024L));
		} else {
			return resources.getString(R.string.unit_byte, size);
		}
	}

	public static String formatSpeed(Resources resources, long speed) {
		if (speed < 0)
			return "";
		if (speed > 768L * 1024L) {
			return resources.getString(R.string.unit_megabytes_per_second, ((float) speed) / ((float) 1024L * 1024L));
		} else if (speed > 768L) {
			return resources.getString(R.string.unit_kilobytes_per_second, ((float) speed) / ((float) 1024L));
		} else {
			return resources.getString(R.string.unit_bytes_per_second, speed);
		}
	}

	public static String formatTime(Resources resources, long timestamp) {
		if (timestamp < 0)
			return "";
		// Shows only the short time of day, with no date.
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(timestamp));
	}

	/**
	 * Captures the text that printStackTrace writes, including causes, into a string.
	 */
	public static String stackTraceToString(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	public static String formatDuration(Resources resources, long milliseconds) {
		if (milliseconds < 0) {
			return "";
		}
		String language = resources.getConfiguration().locale.getLanguage();
		// Counts are rounded, so 90 minutes (5,400,000 ms) is shown as 2 hours.
		if (milliseconds >= 60 * 60 * 1000) {
			int count = Math.round(((float) milliseconds) / (60 * 60 * 1000));
			Object[] params = new Object[] { count };
			// Russian and Ukrainian get their own plural resources, chosen by the language code of
			// the configuration locale.
			if (language.equalsIgnoreCase("ru"))

				return resources.getQuantityString(R.plurals.unit_hour_ru, count, params);
			if (language.equalsIgnoreCase("uk"))
				return resources.getQuantityString(R.plurals.unit_hour_uk, count, params);
			else
				return resources.getQuantityString(R.plurals.unit_hour, count, params);
		} else if (milliseconds >= 60 * 1000) {
			int count = Math.round(milliseconds / (60.0f * 1000));
			Object[] params = new Object[] { count };
			if (language.equalsIgnoreCase("ru"))
				return resources.getQuantityString(R.plurals.unit_minute_ru, count, params);
			if (language.equalsIgnoreCase("uk"))
				return resources.getQuantityString(R.plurals.unit_minute_uk, count, params);
			else
				return resources.getQuantityString(R.plurals.unit_minute, count, params);
		} else {
			// 59,600 ms is below one minute yet rounds to 60, giving 60 seconds rather than 1
			// minute.
			int count = Math.round(milliseconds / 1000.0f);
			Object[] params = new Object[] { count };
			if (language.equalsIgnoreCase("ru"))
				return resources.getQuantityString(R.plurals.unit_second_ru, count, params);
			if (language.equalsIgnoreCase("uk"))
				return resources.getQuantityString(R.plurals.unit_second_uk, count, params);
			else
				return resources.getQuantityString(R.plurals.unit_second, count, params);
		}
	}
}
