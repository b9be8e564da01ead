/*
 * Turns a span in milliseconds into a short "N unit ago" phrase in English, Hindi or Marathi. Each
 * language has a unit table ordered from year down to second, and each formatter divides the span
 * by each unit in turn and reports only the first whole count. A span under one second, including
 * zero or a negative span, gives the language's word for "now". The Date overloads and the format
 * names subtract start from end and forward to these formatters.
 */
package com.welderex.utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TimeAgoFormatter {
	private static final SimpleDateFormat dateFormatWithMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sss");

	private static final SimpleDateFormat dateFormatWithTimezone = new SimpleDateFormat("dd MMM yy hh:mm:ss z");

	// Epoch: January 1, 1970, 00:00:00 UTC
	private static final Date startTime = new Date(0);

	private static final Date currDate = new Date();
    static {
        Calendar.getInstance().setTime(currDate);
    }

	/**
	 * LinkedHashMap keeps insertion order, which the formatters rely on to try the largest unit
	 * first.
	 */
	public static final Map<String, Long> englishUnits = new LinkedHashMap<String, Long>();

	/*
	 * A year counts as 365 days and a month as 30 days.
	 */

	public static final Map<String, Long> hindiUnits = new LinkedHashMap<String, Long>();
	public static final Map<String, Long> marathiUnits = new LinkedHashMap<String, Long>();
	static {
		englishUnits.put("yr", TimeUnit.DAYS.toMillis(365));
		englishUnits.put("month", TimeUnit.DAYS.toMillis(30));
		englishUnits.put("week", TimeUnit.DAYS.toMillis(7));
		englishUnits.put("day", TimeUnit.DAYS.toMillis(1));
		englishUnits.put("hr", TimeUnit.HOURS.toMillis(1));
		englishUnits.put("min", TimeUnit.MINUTES.toMillis(1));
		englishUnits.put("sec", TimeUnit.SECONDS.toMillis(1));

		hindiUnits.put("साल", TimeUnit.DAYS.toMillis(365));
		hindiUnits.put("महीने", TimeUnit.DAYS.toMillis(30));
		hindiUnits.put("सप्ताह", TimeUnit.DAYS.toMillis(7));
		hindiUnits.put("दिन", TimeUnit.DAYS.toMillis(1));
		hindiUnits.put("घंटे", TimeUnit.HOURS.toMillis(1));
		hindiUnits.put("मिनट", TimeUnit.MINUTES.toMillis(1));
		hindiUnits.put("सेकंड", TimeUnit.SECONDS.toMillis(1));

		marathiUnits.put("वर्ष", TimeUnit.DAYS.toMillis(365));
		marathiUnits.put("महिने", TimeUnit.DAYS.toMillis(30));
		marathiUnits.put("आठवडा", TimeUnit.DAYS.toMillis(7));
		marathiUnits.put("दिवस", TimeUnit.DAYS.toMillis(1));
		marathiUnits.put("तास", TimeUnit.HOURS.toMillis(1));
		marathiUnits.put("मिनिट", TimeUnit.MINUTES.toMillis(1));
		marathiUnits.put("सेकंद", TimeUnit.SECONDS.toMillis(1));
	}

	/**
	 * Takes a duration in milliseconds and outputs the largest whole unit it spans.
	 * Example: "5 yrs ago", "1 day ago", "Just now".
	 * 
	 * @param duration
	 *            - duration in milliseconds
	 * @return human readable String of time ago
	 */
	public static String englishAgo(long duration) {
		return englishAgo(duration, englishUnits.size());
	}

	/**
	 * Integer division gives the count in each unit, and the loop writes the first nonzero one and
	 * stops. A maxLevels of 0 stops after the year check, so spans under 365 days give Just now,
	 * while other values do not limit the loop. For example, 5,400,000 ms is 0 in years, months,
	 * weeks and days, then 1 in hours, giving "1 hr ago"; 3 days gives "3 days ago".
	 */
	public static String englishAgo(long duration, int maxLevels) {
		StringBuilder res = new StringBuilder();

		for (Map.Entry<String, Long> entry : englishUnits.entrySet()) {
			long durationInUnit = duration / entry.getValue();
			if (durationInUnit > 0) {
				res.append("").append(durationInUnit).append(" ").append(entry.getKey())
						.append(durationInUnit > 1 ? "s" : "").append(", ");
				// only the largest fitting unit is shown
				break;
			}
			if (maxLevels == 0) {
				break;
			}
		}

		if ("".equals(res.toString())) {
			return "Just now";
		} else {
			// Removes the trailing ", " before adding the suffix.
			res.setLength(res.length() - 2);
			res.append(" ago");
		}

		return res.toString();
	}

	/**
	 * An end that comes before start gives a negative span, and so Just now.
	 */
	public static String englishAgo(Date start, Date end) {
		return englishAgo(end.getTime() - start.getTime());
	}
	public static String hindiAgo(long duration) {
		return hindiAgo(duration, hindiUnits.size());
	}

	public static String hindiAgo(long duration, int maxLevels) {
		StringBuilder res = new StringBuilder();

		for (Map.Entry<String, Long> entry : hindiUnits.entrySet()) {
			long durationInUnit = duration / entry.getValue();
			if (durationInUnit > 0) {
				// The count is formatted in the device's default locale, so its digits follow that
				// locale, and no plural suffix is added.
				NumberFormat localeFormat = NumberFormat.getInstance();
				res.append(localeFormat.format(durationInUnit)).append(" ").append(entry.getKey())
				 .append(", ");
				// only the largest fitting unit is shown
				break;
			}
			if (maxLevels == 0) {
				break;
			}
		}

		if ("".equals(res.toString())) {
			return "अभी";
		} else {
			res.setLength(res.length() - 2);
			res.append(" पहले");
		}

		return res.toString();
	}

	public static String hindiAgo(Date start, Date end) {
		return hindiAgo(end.getTime() - start.getTime());
	}
	public static String marathiAgo(long duration) {
		// Takes the level count from hindiUnits; both tables hold seven units, so the count is the
		// same.
		return marathiAgo(duration, hindiUnits.size());
	}

	public static String marathiAgo(long duration, int maxLevels) {
		StringBuilder res = new StringBuilder();

		for (Map.Entry<String, Long> entry : marathiUnits.entrySet()) {
			long durationInUnit = duration / entry.getValue();
			if (durationInUnit > 0) {
				NumberFormat localeFormat = NumberFormat.getInstance();
				res.append(localeFormat.format(durationInUnit)).append(" ").append(entry.getKey())
				 .append(", ");
				// only the largest fitting unit is shown
				break;
			}
			if (maxLevels == 0) {
				break;
			}
		}

		if ("".equals(res.toString())) {
			return "आता";
		} else {
			res.setLength(res.length() - 2);
			res.append(" पूर्वी");
		}

		return res.toString();
	}

	public static String marathiAgo(Date start, Date end) {
		return marathiAgo(end.getTime() - start.getTime());
	}

	/**
	 * Alias for englishAgo(Date, Date).
	 */
	public static String formatEnglish(Date start, Date end) {
		return englishAgo(start, end);
	}

	public static String formatHindi(Date start, Date end) {
		return hindiAgo(start, end);
	}

	public static String formatMarathi(Date start, Date end) {
		return marathiAgo(start, end);
	}
}
