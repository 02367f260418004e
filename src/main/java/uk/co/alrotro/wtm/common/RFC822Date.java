/*
 * Converts between epoch milliseconds and fixed-layout GMT date text without calendar classes,
 * using tables built once: offsets of 1 January for 1970 to 2069, and of each month start in a
 * non-leap year. formatDate walks those tables down to year, month, day and time, adding a day to
 * months after February in years divisible by 4. parseDate reads fields at fixed character
 * positions and sums the same offsets. formatCookieDate differs only in joining day, month and
 * year with hyphens.
 */
package uk.co.alrotro.wtm.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Formats and parses HTTP date strings in the RFC822 form, always in GMT.
 */
public class RFC822Date {
	private static final long DAY_IN_MILLIS = 60 * 60 * 1000 * 24;
	private static final int HOUR_IN_MILLIS = 60 * 60 * 1000;
	private static final int MINUTE_IN_MILLIS = 60 * 1000;
	private static final int SECOND_IN_MILLIS = 1000;
	private static final long YEAR_IN_MILLIS = DAY_IN_MILLIS * 365;
	private static final Logger log = Logger.getLogger(RFC822Date.class.getName());

	/**
	 * Index i holds the offset of 1 January of year 1970+i; 100 entries cover 1970 to 2069.
	 */
	private static long[] yearsToMillis = new long[100];
	private static String[] monthLabels = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	private static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	private static long[] monthsToMillis = new long[12];
	/**
	 * Starts at Thursday because day 0, 1 January 1970, was a Thursday, so days since the epoch
	 * modulo 7 index it directly.
	 */
	private static String[] dayLabels = {"Thu", "Fri", "Sat", "Sun", "Mon", "Tue", "Wed"};

	static {
		yearsToMillis[0] = 0;
		for (int i = 1; i < yearsToMillis.length; i++) {
			yearsToMillis[i] = yearsToMillis[i - 1] + YEAR_IN_MILLIS;
			// A leap day is added when the preceding year is divisible by 4: entry 3, 1 January
			// 1973, is 730 + 366 = 1096 days.
			if (((i - 1) + 1970) % 4 == 0) {
				yearsToMillis[i] += DAY_IN_MILLIS;
			}
		}

		monthsToMillis[0] = 0;
		for (int i = 1; i < 12; i++) {
			monthsToMillis[i] = monthsToMillis[i - 1] + (daysInMonth[i - 1] * DAY_IN_MILLIS);
		}
	}

	private RFC822Date() {
	}

	public static String formatDate(long time) {
		return formatDate(time, false);
	}

	public static String formatCookieDate(long time) {
		return formatDate(time, true);
	}

	private static String formatDate(long time, boolean cookie) {
		// Negative times are formatted as the epoch.
		if (time < 0) {
			time = 0;
		}

		int dayOfWeek = (int) ((time / DAY_IN_MILLIS) % 7);

		int year = yearsToMillis.length - 1;
		// Scans down from 2069 for the last year start not after time.
		while (year > 0 && time < yearsToMillis[year]) {
			year--;
		}

		time -= yearsToMillis[year];

		// In leap years every month from March on starts one day later
		int month = 0;
		// Steps past every month whose start is not after time, shifting starts from March by one
		// day in leap years, then backs up one. For 1 March 1972, 60 days in: February starts at
		// 31, shifted March at 60, April at 91, so the loop stops at 3 and month becomes 2.
		while (month < 12 && (month < 2 || (year + 1970) % 4 != 0 || time >= monthsToMillis[month] + DAY_IN_MILLIS) && time >= monthsToMillis[month]) {
			month++;
		}
		month--;

		if (month < 2 || (year + 1970) % 4 != 0) {
			time -= monthsToMillis[month];
		}
		else {
			time -= (monthsToMillis[month] + DAY_IN_MILLIS);
		}

		// day is zero-based, hence day + 1 in the output.
		int day = (int) (time / DAY_IN_MILLIS);
		time -= DAY_IN_MILLIS * day;

		int hour = (int) (time / HOUR_IN_MILLIS);
		time -= hour * HOUR_IN_MILLIS;

		int minute = (int) (time / MINUTE_IN_MILLIS);
		time -= minute * MINUTE_IN_MILLIS;

		int second = (int) (time / SECOND_IN_MILLIS);
		time -= second * SECOND_IN_MILLIS;

		// Cookie form gives Thu, 01-Jan-1970 00:00:00 GMT; the other gives Thu, 01 Jan 1970
		// 00:00:00 GMT.
		return cookie ? dayLabels[dayOfWeek] + ", " + twoDecimalPlaces(day + 1) + "-" + monthLabels[month] + "-" + (year + 1970) + " " + twoDecimalPlaces(hour) + ":" + twoDecimalPlaces(minute) + ":" + twoDecimalPlaces(second) + " GMT" : dayLabels[dayOfWeek] + ", " + twoDecimalPlaces(day + 1) + " " + monthLabels[month] + " " + (year + 1970) + " " + twoDecimalPlaces(hour) + ":" + twoDecimalPlaces(minute) + ":" + twoDecimalPlaces(second) + " GMT";
	}

	public static long parseDate(String date) {
		long value = 0;
		try {
			// Expects Thu, 01 Jan 1970 00:00:00 GMT: day at 5-6, month at 8-10, year at 12-15,
			// time at 17-24; weekday and zone text are not checked.
			int day = Integer.parseInt(date.substring(5, 7));
			String monthS = date.substring(8, 11);
			int month = 0;
			// For years from 1970 on, an unknown month label leaves month at 12, outside
			// monthsToMillis, and so ends in the -1 path.
			while (month < 12 && !monthLabels[month].equals(monthS)) {
				month++;
			}

			int year = Integer.parseInt(date.substring(12, 16));
			// Years before 1970 give the epoch rather than an error.
			if (year < 1970) {
				value = 0;
			}
			else {

				int hour = Integer.parseInt(date.substring(17, 19));
				int minute = Integer.parseInt(date.substring(20, 22));
				int second = Integer.parseInt(date.substring(23, 25));

				value = yearsToMillis[year - 1970] + monthsToMillis[month] + ((day - 1) * DAY_IN_MILLIS) + (hour * HOUR_IN_MILLIS) + (minute * MINUTE_IN_MILLIS) + (second * SECOND_IN_MILLIS);
				// Same divisible-by-4 rule as the year table: months after February gain a day.
				if (month > 1 && year % 4 == 0) {
					value += DAY_IN_MILLIS;
				}
			}
		}
		catch (Exception e) {
			log.log(Level.WARNING, "Failed to parse HTTP date: " + date, e);
			// Any failure, such as a year past 2069, a short string or a non-numeric field,
			// returns -1.
			value = -1;
		}

		return value;
	}

	private static String twoDecimalPlaces(int value) {
		// Pads single digits, so 7 becomes 07.
		return value > 9 ? "" + value : "0" + value;
	}
}
