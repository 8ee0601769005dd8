package com.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers shared by the screens: conversions between Date and the "yyyyMMdd" / "HHmm"
 * strings of the sync file, day comparison and the French labels shown to the user.
 */
public class DateUtils {

	/**
	 * Parses s with the given pattern. An unparsable string throws IllegalArgumentException
	 * (unchecked), so callers that must survive it wrap the call in a try.
	 */
	public static Date stringToDate(String s, String pattern) {
		SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.FRENCH);
		try {
			return df.parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Date invalide : " + s, e);
		}
	}

	public static String dateToString(Date d, String pattern) {
		SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.FRENCH);
		return df.format(d);
	}

	/**
	 * True when both dates fall on the same calendar day; false if either is null.
	 */
	public static boolean isSameDate(Date a, Date b) {
		if (a == null || b == null)
			return false;
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Long French date, e.g. "lundi 10 mars 2014".
	 */
	public static String getFullDateString(Date d) {
		SimpleDateFormat df = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRENCH);
		return df.format(d);
	}

	/**
	 * "0930" becomes "09:30", as the feuille de route shows hours. Null gives "", and a string
	 * shorter than three characters is returned unchanged.
	 */
	public static String formatStringTime(String hhmm) {
		if (hhmm == null)
			return "";
		if (hhmm.length() < 3)
			return hhmm;
		return hhmm.substring(0, 2) + ":" + hhmm.substring(2);
	}

	/**
	 * "20140310" becomes "10/03/2014". Null gives "", and anything that is not eight characters
	 * long (such as "") is returned unchanged.
	 */
	public static String formatStringDate(String yyyyMMdd) {
		if (yyyyMMdd == null)
			return "";
		if (yyyyMMdd.length() != 8)
			return yyyyMMdd;
		return yyyyMMdd.substring(6, 8) + "/" + yyyyMMdd.substring(4, 6) + "/" + yyyyMMdd.substring(0, 4);
	}
}
