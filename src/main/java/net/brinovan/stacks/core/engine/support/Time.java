/*
 * Answers date and time questions about one fixed instant, taken from the "time" entry of a data
 * map or from the system clock, optionally in the zone named by "timeZone". The constructor fixes
 * the instant and applies the zone to both the calendar and the date parsers, so parsed strings
 * and calendar fields agree. dt turns a date, date-time or time-of-day string into epoch
 * milliseconds, and before, after and between compare the instant with those values. The other
 * accessors read fields of the same calendar.
 */
package net.brinovan.stacks.core.engine.support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * A date-time helper for expressions.<br/>
 * The following time and date values can always be parsed:<br/>
 * <br>
 * yyyy-MM-dd HH:mm:ss<br>
 * yyyy-MM-dd HH:mm<br>
 * yyyy-MM-dd<br>
 * HH:mm:ss<br>
 * HH:mm<br>
 * <br>
 * GPS coordinates are in 'gpsLatitude' and 'gpsLongitude', so aren't provided here.
 *
 */
public class Time {

    /**
     * Tried in this order by dt, which is synchronized because these shared parsers hold mutable
     * state; the date-time pattern comes first because parse reads only a leading match, so the
     * date-only pattern would accept a date-time string and drop its time.
     */
    private SimpleDateFormat[] sdf = { new SimpleDateFormat("yyyy-MM-dd HH:mm"), new SimpleDateFormat("yyyy-MM-dd") };

    private long time;
    private GregorianCalendar cal;

    /**
     * A "time" value that is a Long or a numeric String sets the instant; any other type, a
     * missing value, or a value of zero or less falls back to the current time, and a non-numeric
     * String throws NumberFormatException.
     */
    public Time(Map<String, Object> data) {
        Object nowObj = data.get("time");
        if (nowObj != null) {
            if (nowObj instanceof Long)
                time = (Long)nowObj;
            else if (nowObj instanceof String)
                time = Long.parseLong((String)nowObj);
        }
        if (time <= 0)
            time = System.currentTimeMillis();
        cal = new GregorianCalendar();
        cal.setTimeInMillis(time);
        Object timeZoneObj = data.get("timeZone");
        // A TimeZone or a zone ID String both apply; an ID that TimeZone.getTimeZone does not know
        // resolves to GMT, and any other value leaves the default zone.
        if (timeZoneObj instanceof TimeZone) {
            TimeZone timeZone = (TimeZone)timeZoneObj;
            for (SimpleDateFormat df : sdf)
                df.setTimeZone(timeZone);
            cal.setTimeZone(timeZone);
        }
        if (timeZoneObj instanceof String) {
            TimeZone timeZone = TimeZone.getTimeZone((String)timeZoneObj);
            for (SimpleDateFormat df : sdf)
                df.setTimeZone(timeZone);
            cal.setTimeZone(timeZone);
        }
    }


    public Time() {
        this(new HashMap<String, Object>());
    }

    public synchronized long dt(String dateString) throws ParseException {
        Date date = null;
        ParseException ex = null;
        // If a format works, do not attempt any others, so treat the first success as a break.
        for (SimpleDateFormat df : sdf) {
            try {
                 date = df.parse(dateString);
                 // Any result before one day after the epoch (86,400,000 ms) is rejected with a
                 // ParseException that the catch records, and the loop goes on to the next
                 // pattern.
                 if (date.getTime() < (24 * 60 * 60 * 1000)) {
                     throw new ParseException("False positive", 0);
                 }
                 break;
            } catch (ParseException e) {
                 ex = e;
            }
        }
        if (date == null) {
            // Attempt to parse just time.
            GregorianCalendar timeCal = new GregorianCalendar();
            timeCal.setTimeZone(cal.getTimeZone());
            timeCal.setTimeInMillis(time);
            int offset = 0;
            try {
                String[] splitStrings = dateString.split(":");
                timeCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitStrings[offset]));
                offset++;
                timeCal.set(Calendar.MINUTE, Integer.parseInt(splitStrings[offset]));
                if (splitStrings.length > 2) {
                    offset++;
                    timeCal.set(Calendar.SECOND, Integer.parseInt(splitStrings[offset]));
                }
                return timeCal.getTimeInMillis();
            } catch (NumberFormatException e) {
                // The error offset is the index of the colon-separated field that failed (0 hour,
                // 1 minute, 2 second), not a character position.
                ex = new ParseException(e.getMessage(), offset);
            }
        }
        if (date == null)
            throw ex;
        return date.getTime();
    }


    /**
     * Strictly earlier; after below uses at-or-later, so the two are exact opposites for the same
     * string.
     */
    public boolean before(String dateString) throws ParseException {
        return time < dt(dateString);
    }


    public boolean after(String dateString) throws ParseException {
        return time >= dt(dateString);
    }


    /**
     * Both ends are inclusive. For a time-only range whose start is later than its end, the start
     * moves back one day if the instant is at or before the end, otherwise the end moves forward
     * one day. For example, "22:00" to "02:00" becomes 22:00 yesterday to 02:00 today at 01:00,
     * and 22:00 today to 02:00 tomorrow at 23:00.
     */
    public boolean between(String dateString1, String dateString2) throws ParseException {
        long t1 = dt(dateString1);
        long t2 = dt(dateString2);
        // Time-only means neither string contains a space or a hyphen, which is how plain HH:mm
        // and HH:mm:ss values differ from dated ones.
        if (timeOnly(dateString1, dateString2)) {
            if (t1 > t2 && time <= t2)
                t1 -= 24 * 60 * 60 * 1000;
            // Only one shift can happen: both times start on the same date, so once the first
            // shift applies, t1 lies below t2.
            if (t1 > t2)
                t2 += 24 * 60 * 60 * 1000;
        }
        return time >= t1 && time <= t2;
    }

    private boolean timeOnly(String dateString1, String dateString2) {
        return (!dateString1.contains(" ") && !dateString1.contains("-") && !dateString2.contains(" ") && !dateString2.contains("-"));
    }

    public double second() {
        return cal.get(Calendar.SECOND);
    }

    public double minute() {
        double minute = cal.get(Calendar.MINUTE);
        // Fractional, e.g. 14:30:45 gives minute 30.75 and decimalHour 14.5125; hour below returns
        // only the whole hour.
        return minute + (second() / 60.0);
    }

    public double decimalHour() {
        double hour = cal.get(Calendar.HOUR_OF_DAY);
        return hour + (minute() / 60.0);
    }

    public double hour() {
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Names are fixed English strings whatever the default locale.
     */
    public String day() {
        String s;
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                s = "Sunday";
                break;
            case Calendar.MONDAY:
                s = "Monday";
                break;
            case Calendar.TUESDAY:
                s = "Tuesday";
                break;
            case Calendar.WEDNESDAY:
                s = "Wednesday";
                break;
            case Calendar.THURSDAY:
                s = "Thursday";
                break;
            case Calendar.FRIDAY:
                s = "Friday";
                break;
            case Calendar.SATURDAY:
                s = "Saturday";
                break;
            default:
                throw new IllegalStateException("Invalid day of week.");
        }
        return s;
    }

    public int date() {
        return cal.get(Calendar.DATE);
    }

    public String month() {
        String s;
        switch (cal.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                s = "January";
                break;
            case Calendar.FEBRUARY:
                s = "February";
                break;
            case Calendar.MARCH:
                s = "March";
                break;
            case Calendar.APRIL:
                s = "April";
                break;
            case Calendar.MAY:
                s = "May";
                break;
            case Calendar.JUNE:
                s = "June";
                break;
            case Calendar.JULY:
                s = "July";
                break;
            case Calendar.AUGUST:
                s = "August";
                break;
            case Calendar.SEPTEMBER:
                s = "September";
                break;
            case Calendar.OCTOBER:
                s = "October";
                break;
            case Calendar.NOVEMBER:
                s = "November";
                break;
            case Calendar.DECEMBER:
                s = "December";
                break;
            default:
                throw new IllegalStateException("Invalid month of year.");
        }
        return s;
    }
}
