package com.brataza.android.widget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtility {

	/**
	 * Parses and formats with no zone marker; the UTC offset is applied separately by the caller
	 * methods.
	 */
	private static SimpleDateFormat serverDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
	/**
	 * The trailing 'Z' is a quoted literal, not a zone field, so parsing and formatting both use
	 * the device default time zone.
	 */
	private static SimpleDateFormat localDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
	private static SimpleDateFormat localTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

	/**
	 *  Create a date time object for server time string.
	 *  The parsed time string is assumed to be in UTC.
	 *  The date time object from the parsed string will be converted
	 *  to device default timezone before it is returned.
	 */
	public static Date createDateTimeFromServerString(String dateString) throws ParseException {
		Date date = serverDateTimeFormat.parse(dateString);
		long ts = date.getTime();
		// The string was parsed as device local time, so adding the device offset at that date in
		// milliseconds, e.g. 3600000 for a UTC+1 zone, gives the UTC instant.
		long result = ts + TimeZone.getDefault().getOffset(ts);
		date.setTime(result);
		return date;
	}

	/**
	 *  Create a date time object for a local time string.
	 *  The parsed time string is assumed to be in device default timezone.
	 */
	public static Date createDateTimeFromLocalString(String dateString) throws ParseException {
		return localDateTimeFormat.parse(dateString);
	}

	/**
	 *  Create a local date time string in device default timezone
	 *  from the date time object.
	 */
	public static String createLocalDateTimeString(Date date) {
		return localDateTimeFormat.format(date);
	}

	/**
	 *  Create a local date time string in device default timezone
	 *  from the date time object. The output string does not
	 *  include date information
	 */
	public static String createLocalTimeString(Date date) {
		return localTimeFormat.format(date);
	}

	/**
	 *  Create a date time string formated for server parsing.
	 */
	public static String createServerDateTimeString(Date date) {
		// Formats in the device default zone, so the offset at that date is subtracted first to
		// write UTC.
		return serverDateTimeFormat.format(new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime())));
	}
}
