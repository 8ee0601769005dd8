/*
 * Wraps a java.util.Date so it can be turned into strings, used to build a reference, and sorted
 * with later dates first. The static helpers parse and reformat date strings, using yyyyMMdd when
 * the pattern given is empty.
 */
package com.obnezo.vega.classes;

import com.tools.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NVSDate implements Comparable<NVSDate>
	{
	private Date dt;
	
	public Date getDate()
		{
		return dt;
		}
	
	public NVSDate()
		{
		dt = new Date();
		}
	
	public NVSDate(Date dt)
		{
		this.dt = dt;
		}

	public static Date stringToDate(String dtStr, String format) throws Exception
		{
		// An empty format falls back to yyyyMMdd. Parse failures are thrown to the caller.
		if (format.compareTo("") == 0) format = "yyyyMMdd";
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.parse(dtStr);
		}
	
	public String DateToString()
		{
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		return df.format(dt);
		}

	public static String formatDate(String date8, String newformat)
		{
		if (newformat.compareTo("") == 0) newformat = "yyyyMMdd";

		try
			{
			// The input is always parsed as yyyyMMdd. On any failure the stack trace is printed
			// and an empty string is returned.
			Date dt = stringToDate(date8, "");
			SimpleDateFormat df = new SimpleDateFormat(newformat);
			return df.format(dt);
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			return "";
			}
		}

	public String generateReference()
		{
		// Drops the first three characters of the 14-character yyyyMMddHHmmss string. The 11
		// characters left run from the last digit of the year to the seconds.
		return DateToString().substring(3);
		}

	/**
	 * Orders dates descending: a later date returns -1 and sorts first. Dates accepted by
	 * DateUtils.isSameDate compare as equal, whatever their times.
	 */
	public int compareTo(NVSDate date)
		{
		if (DateUtils.isSameDate(dt,date.getDate()))
			return 0;
		else if (dt.after(date.getDate()))
			return -1;
		else if (dt.before(date.getDate()))
			return 1;
		else
			return -1;
		}
	}
