/*
 * Formats and parses dates with a new SimpleDateFormat on each call, so no formatter is shared
 * between threads. Every parse is non-lenient, so impossible values such as month 13 or hour 25
 * are rejected instead of rolled over.
 */
package com.valbetro.qo.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具：日期为 yyyy-MM-dd，时间为 HH:mm:ss
 */
public class DateHelper {

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String getCurDate() {
		return format(new Date(), "yyyy-MM-dd");
	}

	public static String getCurTime() {
		return format(new Date(), "HH:mm:ss");
	}

	public static String getCurDateLongestString() {
		// 17 digits, down to milliseconds.
		return format(new Date(), "yyyyMMddHHmmssSSS");
	}

	public static String formatDate(long millis) {
		return format(new Date(millis), "yyyy-MM-dd");
	}

	public static String formatTime(long millis) {
		return format(new Date(millis), "HH:mm:ss");
	}

	/** 两个日期时间串（如 2006-01-2412:00:00）之差，毫秒 */
	public static long getTimeDiffByLongestStr(String later, String earlier) throws Exception {
		// Difference in milliseconds; negative when later is before earlier.
		return parseLongest(later).getTime() - parseLongest(earlier).getTime();
	}

	static Date parseLongest(String s) throws Exception {
		// All non-digits are dropped, and the rest is padded with zeros to 14 digits and cut to
		// 14. Eight date digits alone become midnight of that day, and any millisecond digits
		// beyond 14 are ignored.
		String digits = s.replaceAll("[^0-9]", "");
		while (digits.length() < 14)
			digits += "0";
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setLenient(false);
		return f.parse(digits.substring(0, 14));
	}

	public static boolean isValidDate(String s) {
		if (s == null)
			return false;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setLenient(false);
		try {
			// The length check demands the full zero-padded yyyy-MM-dd form after trimming, so a
			// one-digit month fails. The strict parse rejects dates such as day 30 of February.
			return s.trim().length() == 10 && f.parse(s.trim()) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** 时间合法且不晚于 max */
	public static boolean checkTime(String time, String max) {
		// The text must be exactly two-digit HH:mm:ss before the strict parse rejects values such
		// as 25:00:00.
		if (time == null || !time.matches("\\d{2}:\\d{2}:\\d{2}"))
			return false;
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		f.setLenient(false);
		try {
			f.parse(time);
		} catch (Exception e) {
			return false;
		}
		// Fixed-width, zero-padded times compare correctly as strings: 09:30:00 against a max of
		// 18:00:00 gives true.
		return time.compareTo(max) <= 0;
	}

	/** 星期几：1 为星期日 */
	public static int getWeek(Date date) {
		// Uses the default time zone and locale calendar.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.DAY_OF_WEEK);
	}

	public static int getDay(Date date) {
		// Day of the month, 1 to 31, in the default time zone.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.DAY_OF_MONTH);
	}
}
