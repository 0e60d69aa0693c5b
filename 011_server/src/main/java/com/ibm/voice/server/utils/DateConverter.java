/*
 * Converts epoch milliseconds to text and back with SimpleDateFormat, by default using the pattern
 * "EEE, dd MMM yyyy HH:mm:ss zzz" in the US locale and GMT. Two formatters are created lazily on
 * first use and shared: one stays on that pattern, and the other is re-patterned by each call that
 * passes a format. One Date is also reused across calls. Every public method is synchronized on
 * the class because these shared objects are mutable.
 */
package com.ibm.voice.server.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateConverter {

	private static TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT"); 
	private static String STANDARD_DATE_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
	private static SimpleDateFormat defaultSimpleDateFormat  = null;
	private static SimpleDateFormat simpleDateFormat  = null;
	private static Date date  = new Date();
	
	public static synchronized String getDateTimeString(long l, String format){
		String dateString;
		initSimpleDateFormat();
		// applyPattern keeps the GMT zone and US locale set at creation, so custom patterns are
		// also written and read in GMT.
		simpleDateFormat.applyPattern(format);
		date.setTime(l);
		dateString = simpleDateFormat.format(date);
		return dateString;
	}
	
	public static synchronized String getDateTimeString(long l){
		initDefaultSimpleDateFormat();
		String dateString;
		date.setTime(l);
		dateString = defaultSimpleDateFormat.format(date);
		return dateString;
	}
	
	public static synchronized long getDateTimeLong(String date, String format) throws ParseException{
		initSimpleDateFormat();
		simpleDateFormat.applyPattern(format);
		Date d;
		d = simpleDateFormat.parse(date);
		return d.getTime();
	}

	public static synchronized long getDateTimeLong(String date) throws ParseException{
		initDefaultSimpleDateFormat();
		Date d = defaultSimpleDateFormat.parse(date);
		return d.getTime();
	}

	private static void initSimpleDateFormat(){
		if (simpleDateFormat == null) {
			simpleDateFormat = new SimpleDateFormat(STANDARD_DATE_TIME_FORMAT, Locale.US);
			simpleDateFormat.setTimeZone(GMT_TIMEZONE);
		}
	}

	private static void initDefaultSimpleDateFormat(){
		if (defaultSimpleDateFormat == null) {
			defaultSimpleDateFormat = new SimpleDateFormat(STANDARD_DATE_TIME_FORMAT, Locale.US);
			defaultSimpleDateFormat.setTimeZone(GMT_TIMEZONE);
		}
	}
}
