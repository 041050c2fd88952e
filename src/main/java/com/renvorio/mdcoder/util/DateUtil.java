/*
 * Static date helpers: Calendar arithmetic, differences split into months, days, hours, minutes
 * and seconds, parsing and formatting with a new SimpleDateFormat per call, calendar-day
 * comparisons, and month boundaries via commons-lang DateUtils. Parsing methods that catch errors
 * return null on a failed parse. computeDiff stores its parts under the *_VALUE keys, and
 * getRelativeDisplayTimeFromCreatedDate reads them back under the same keys to build its label.
 */
package com.renvorio.mdcoder.util;

import com.zentedor.mdcoder.util.Log;
import com.zentedor.mdcoder.util.TextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DateUtil {


    /**
     * Keys of the map returned by computeDiff. They are not final, so reassigning one changes the
     * key used by both the writer and the reader.
     */
    public static String SECONDS_VALUE = "SECONDS";
    public static String MINUTES_VALUE = "MINUTES";
    public static String HOURS_VALUE = "HOURS";
    public static String DAYS_VALUE = "DAYS";
    public static String MONTHS_VALUE = "MONTHS";

    public DateUtil() {
    }

    /**
     * Negative values move backwards, and Calendar carries the change across month and year ends.
     */
    public static Date addDays(Date date, int days) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    public static Date addSeconds(Date date, int seconds) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }

    /**
     * Returns date2 minus date1 in whole days, truncated toward zero. For example, 36 hours gives
     * 1, and a date2 before date1 gives a negative count.
     */
    public static long computeDaysDiff(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();

        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        long milis1=cal1.getTimeInMillis();
        long milis2=cal2.getTimeInMillis();
        long diff = milis2-milis1;
        return (TimeUnit.MILLISECONDS.toDays(diff));
    }

    /**
     * Splits date2 minus date1 by removing each unit in turn. Example: 65 days, 3 hours and 20
     * minutes gives MONTHS 2, DAYS 5, HOURS 3, MINUTES 20, SECONDS 0. A negative span yields
     * negative parts.
     */
    public static Map<String,Long> computeDiff(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();

        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        long milis1=cal1.getTimeInMillis();
        long milis2=cal2.getTimeInMillis();
        long diff = milis2-milis1;
        long diffInDays = TimeUnit.MILLISECONDS.toDays(diff);
        diff= diff -TimeUnit.DAYS.toMillis(diffInDays);
        long diffInHours = TimeUnit.MILLISECONDS.toHours(diff);
        diff=diff-TimeUnit.HOURS.toMillis(diffInHours);
        long diffInMinutes  = TimeUnit.MILLISECONDS.toMinutes(diff);
        diff=diff-TimeUnit.MINUTES.toMillis(diffInMinutes);
        long diffInSeconds  = TimeUnit.MILLISECONDS.toSeconds(diff);

        // Months are counted as 30 days, not calendar months.
        long diffInMonths = diffInDays/30;
        diffInDays = diffInDays % 30;


        Map<String, Long> resultsMap=new HashMap<String,Long>();

        resultsMap.put(SECONDS_VALUE,diffInSeconds);
        resultsMap.put(MINUTES_VALUE,diffInMinutes);
        resultsMap.put(HOURS_VALUE,diffInHours);
        resultsMap.put(DAYS_VALUE,diffInDays);
        resultsMap.put(MONTHS_VALUE,diffInMonths);
        return  resultsMap;
      }
    
    /**
     * A null date gives an empty string instead of a formatting error.
     */
    public static String convertDateToString(String format, Date date) {
    	if(date == null) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        return dateFormat.format(date);
	}
    
    
    /**
     * Tries MM/dd/yyyy first and falls back to MM-dd-yyyy only when that parse returns null.
     * SimpleDateFormat is lenient by default, so an out-of-range month such as 13/01/2020 is
     * accepted and rolls into the next year.
     */
    public static Date convertFromString(String dateStr) {

        if(dateStr == null || StringUtil.isEmpty(dateStr)) {
            return null;
        }

        Date date = null;
        String format = "MM/dd/yyyy";


        date = convertFromStringWithFormat(dateStr, format);

        if(date == null) {
            format = "MM-dd-yyyy";
            date = convertFromStringWithFormat(dateStr, format);
        }


        return date;
    }

    /**
     * A ParseException is swallowed and the method returns null.
     */
    public static Date convertFromStringWithFormat(String dateStr, String format) {

        SimpleDateFormat dateFormat = new SimpleDateFormat(format);


        Date date = null;
        try {
            date = dateFormat.parse(dateStr);
        } catch (ParseException e) {

        }
        return date;
    }

    public static Date convertToDate(String dateString) {
        Date date = TextUtil.convertStringToDate(dateString);
        return date;
    }

    /**
     * Year-first, zero-padded output means sorting the strings lexically gives chronological
     * order.
     */
    public static String convertToSortableString(Date date) {
        return TextUtil.convertDateToString(date, "yyyy/MM/dd");
    }

    public static String convertToString(Date date) {
        return TextUtil.convertDateToString(date);
    }



    public static String convertToStringWithFormat(Date date, String format) {
        if(date == null) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        return dateFormat.format(date);
    }

    /**
     * Narrows the day count from long to int.
     */
    public static Integer daysBetweenDate(Date date1, Date date2) {
        return new Long(computeDaysDiff(date1, date2)).intValue();
    }

    /**
     * In this method, today holds a clone of birthDate and adjustedBithDay holds the current date.
     * The year difference is reduced by one if the birthday has not come yet this year. Example:
     * born 15 Jun 1990, checked on 10 Jun 2024, gives 34, and because 15 > 10 the result is 33.
     */
    public static int getAge(final Calendar birthDate) {
        Calendar today = (Calendar)birthDate.clone();
        GregorianCalendar adjustedBithDay = new GregorianCalendar();
        int age = adjustedBithDay.get(Calendar.YEAR) - today.get(Calendar.YEAR);

        if(today.get(Calendar.MONTH) > adjustedBithDay.get(Calendar.MONTH)) {
            age--;
        } else if (today.get(Calendar.MONTH) == adjustedBithDay.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) > adjustedBithDay.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }

    /**
     * Keeps the current time and day of month; Calendar clamps the day, so Mar 31 becomes the last
     * day of February.
     */
    public static Date getPreviousMonthFromCurrent() {

        Calendar aCalendar = Calendar.getInstance();

        // add -1 month to current month
        aCalendar.add(Calendar.MONTH, -1);

        Date firstDateOfPreviousMonth = aCalendar.getTime();

        return firstDateOfPreviousMonth;
    }

    /**
     * The label uses the largest unit that is above zero, for example 2 days 5 hours gives "2
     * Days". A null date, a span under one minute, or a future date, whose parts are all zero or
     * negative, keeps "Just Now".
     */
    public static String getRelativeDisplayTimeFromCreatedDate(Date createdDate) {
        final String ANY_LABEL = "Just Now";
        Date currentDate = new Date();

        String relView = ANY_LABEL;
        if (createdDate != null) {
            Map<String,Long> results = computeDiff(createdDate, currentDate);


            Log.debug(new StringBuilder("Conversion: ").append(results.get(MINUTES_VALUE).toString()).append(" min ").append(results.get(HOURS_VALUE).toString()).append(" hours ").append(results.get(DAYS_VALUE).toString()).append(" days ")
            .append(results.get(MONTHS_VALUE).toString()).append(" months").toString());

            if (results.get(MONTHS_VALUE) > 0) {
                Long x = results.get(MONTHS_VALUE);

                relView = new StringBuilder().append(x.toString()).append(" Month").append(x > 1 ? "s" : "").toString();
            } else
                if (results.get(DAYS_VALUE) > 0) {
                    Long x = results.get(DAYS_VALUE);

                    relView = new StringBuilder().append(x.toString()).append(" Day").append(x > 1 ? "s" : "").toString();
                } else if (results.get(HOURS_VALUE) > 0) {
                    Long x = results.get(HOURS_VALUE);

                    relView = new StringBuilder().append(x.toString()).append(" Hour").append(x > 1 ? "s" : "").toString();
                } else
                    if (results.get(MINUTES_VALUE) > 0) {
                        Long x =  results.get(MINUTES_VALUE);

                        relView = new StringBuilder().append(x.toString()).append(" Min").append((x > 1) ? "s" : "").toString();
                    }
        }

        return relView;

    }

    public static boolean isDateAfterOrEqualToOtherDate(Date checkDate, Date otherDate) {

        return isDateAfterOtherDate(checkDate, otherDate) ||
            isDateSameOtherDate(checkDate, otherDate);
    }
    /**
     * Each date is formatted with convertToString and parsed back with convertToDate before the
     * comparison, so only what that string form keeps is compared. A null on either side gives
     * false.
     */
    public static boolean isDateAfterOtherDate(Date checkDate, Date otherDate) {

        if(checkDate != null && otherDate != null) {
            String checkDateStr = convertToString(checkDate);
            String otherDateStr = convertToString(otherDate);
            Date newCheckDate = convertToDate(checkDateStr);
            Date newOtherDate = convertToDate(otherDateStr);
            if(newCheckDate.after(newOtherDate)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDateBeforeOrEqualToOtherDate(Date checkDate, Date otherDate) {

        return isDateBeforeOtherDate(checkDate, otherDate) ||
            isDateSameOtherDate(checkDate, otherDate);
    }
    public static boolean isDateBeforeOtherDate(Date checkDate, Date otherDate) {

        if(checkDate != null && otherDate != null) {
            String checkDateStr = convertToString(checkDate);
            String otherDateStr = convertToString(otherDate);
            Date newCheckDate = convertToDate(checkDateStr);
            Date newOtherDate = convertToDate(otherDateStr);
            if(newCheckDate.before(newOtherDate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares year, month and day in the local time zone through the Date getters. Two nulls
     * count as the same date, so the "or equal" checks are true for (null, null).
     */
    public static boolean isDateSameOtherDate(Date checkDate, Date otherDate) {

        return (checkDate == null && otherDate == null) || (checkDate != null && otherDate != null &&
        checkDate.getYear() == otherDate.getYear() &&
        checkDate.getMonth() == otherDate.getMonth() &&
        checkDate.getDate() == otherDate.getDate());
    }

    /**
     * Dashes in the input become slashes before parsing, so formatStr should use slashes. Blank
     * input returns null, and a failed parse also returns null.
     */
    public static Date parseOutDateWithFormat(String formatStr, String datestr) {
        SimpleDateFormat formatter = new SimpleDateFormat(formatStr);
        Date currentDate = new Date();
        Calendar currentDateCal = Calendar.getInstance();
        if(StringUtils.isEmpty(datestr))
            return null;
        datestr = datestr.replace("-", "/");
        Date correctedDate = null;
        try {
            correctedDate = formatter.parse(datestr);
        } catch(Exception e) {

        }
        if(correctedDate != null) {
            Calendar correctedDateCal = Calendar.getInstance();
            correctedDateCal.setTime(correctedDate);
            // two-digit years are placed in the current century, or the previous one if that would be in the future
            if(correctedDateCal.get(Calendar.YEAR) < 100) {
                // Example with the current year 2024: a parsed year 30 becomes 2030, which is in
                // the future, so it becomes 1930. A parsed year 15 becomes 2015.
                Integer hundreds = currentDateCal.get(Calendar.YEAR) - (currentDateCal.get(Calendar.YEAR) % 100);
                Integer yearVal = correctedDateCal.get(Calendar.YEAR) + hundreds;
                if(yearVal > currentDateCal.get(Calendar.YEAR)) {
                    correctedDateCal.set(Calendar.YEAR, yearVal - 100);
                    correctedDate = correctedDateCal.getTime();
                } else {
                    correctedDateCal.set(Calendar.YEAR, yearVal);
                    correctedDate = correctedDateCal.getTime();
                }
            }
        }
        // The parsed result is also printed to standard output.
        if(correctedDate != null)
            System.out.println(formatter.format(correctedDate));
        return correctedDate;
    }

    /**
     * Jan 31 plus one month clamps to Feb 28 or 29. Truncating gives Feb 1, and one day back gives
     * Jan 31 at midnight. Truncating before subtracting is what keeps the result at midnight of
     * the last day.
     */
    public static Date truncateDateToEndOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, 1); //add one month to date
        cal.setTime(DateUtils.truncate(cal.getTime(),Calendar.MONTH));
        cal.add(Calendar.DAY_OF_MONTH, -1); //subtract 1 day to get the last day of the date's month.
        return cal.getTime();
    }

    /**
     * Returns the first day of the month at midnight.
     */
    public static Date truncateDateToStartOfMonth(Date date) {

        date = DateUtils.truncate(date,Calendar.MONTH);

        return date;
    }

    /**
     * Parses with an explicit format and returns null on a ParseException.
     */
    public static Date convertToDate(String dateStr, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        Date date = null;
        try {
            date = dateFormat.parse(dateStr);
        } catch (ParseException e) {

        }
        return date;
    }

    /**
     * A null date or a null format gives an empty string.
     */
    public static String convertToString(Date date, String format) {
        if(date == null || format == null) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        return dateFormat.format(date);
    }
}
