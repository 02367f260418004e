/*
 * Evaluates one fixed instant for expressions: the instant comes from the "time" entry of a data
 * map or the system clock, and an optional "timeZone" entry sets the zone used by both the
 * calendar and the parsers. dt converts date, date-time or bare time-of-day strings to epoch
 * milliseconds; before, after and between compare the fixed instant with them, and the field
 * accessors read the calendar set up by the constructor.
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
 * A rather mundane date-time class that silently
 * corrects errors in the date provided.
 * <br/>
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
public class TimeOld {

    /**
     * Patterns are tried in order, the longer first, because parse reads only a leading match and
     * the date-only pattern would otherwise take a date-time string and lose its time; they share
     * mutable state, so dt is synchronized.
     */
    private SimpleDateFormat[] sdf = { new SimpleDateFormat("yyyy-MM-dd HH:mm"), new SimpleDateFormat("yyyy-MM-dd") };

    private long time;
    private GregorianCalendar cal;

    /**
     * Only a Long or numeric String is used as the instant; zero, negative, missing or other-typed
     * values mean the current time, and a non-numeric String throws NumberFormatException.
     */
    public TimeOld(Map<String, Object> data) {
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
        if (timeZoneObj instanceof TimeZone) {
            TimeZone timeZone = (TimeZone)timeZoneObj;
            for (SimpleDateFormat df : sdf)
                df.setTimeZone(timeZone);
            cal.setTimeZone(timeZone);
        }
        // An unknown zone ID resolves to GMT through TimeZone.getTimeZone; a value that is neither
        // a TimeZone nor a String keeps the default zone.
        if (timeZoneObj instanceof String) {
            TimeZone timeZone = TimeZone.getTimeZone((String)timeZoneObj);
            for (SimpleDateFormat df : sdf)
                df.setTimeZone(timeZone);
            cal.setTimeZone(timeZone);
        }
    }


    public TimeOld() {
        this(new HashMap<String, Object>());
    }

    public synchronized long dt(String dateString) throws ParseException {
        Date date = null;
        ParseException ex = null;
        // If a format works, do not attempt any others, so treat the first success as a break.
        for (SimpleDateFormat df : sdf) {
            try {
                 // Parsing is lenient, so out-of-range parts roll over: "2021-02-30" is read as 2
                 // March 2021.
                 date = df.parse(dateString);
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
                // The offset names the failed field by its position among the colon-separated
                // parts, not a character index.
                ex = new ParseException(e.getMessage(), offset);
            }
        }
        if (date == null)
            throw ex;
        return date.getTime();
    }



    /**
     * Strictly before; after is at-or-later, so exactly one of the two holds for a given string.
     */
    public boolean before(String dateString) throws ParseException {
        return time < dt(dateString);
    }


    public boolean after(String dateString) throws ParseException {
        return time >= dt(dateString);
    }


    /**
     * Both ends are inclusive. For a time-only range whose start is later than its end, if the
     * instant is at or before the end, the start moves back one day; otherwise, if the instant is
     * at or after the start, the end moves forward one day. For example, "22:00" to "02:00" at
     * 01:00 becomes 22:00 yesterday to 02:00 today.
     */
    public boolean between(String dateString1, String dateString2) throws ParseException {
        long t1 = dt(dateString1);
        long t2 = dt(dateString2);
        // The range is time-only when neither string has a space or hyphen.
        if (timeOnly(dateString1, dateString2)) {
            if (t1 > t2 && time <= t2)
                t1 -= 24 * 60 * 60 * 1000;
            // For 22:00 to 02:00 at 12:00 neither shift applies and the result is false, because
            // 12:00 is before 22:00 today.
            if (t1 > t2 && time >= t1)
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
        return minute + (second() / 60.0);
    }

    /**
     * Returns a fractional hour: 09:45:30 gives 9 + 45.5/60 ≈ 9.7583.
     */
    public double hour() {
        double hour = cal.get(Calendar.HOUR_OF_DAY);
        return hour + (minute() / 60.0);
    }

    /**
     * English names are returned regardless of locale; the default branch is reached only for a
     * value outside the calendar's weekday constants.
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

    /**
     * Day of the month, starting at 1.
     */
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
