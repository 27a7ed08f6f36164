/*
 * Converts between calendar days, compact digit strings and epoch milliseconds, doing all calendar
 * work and formatting in UTC so that results do not depend on the machine's default time zone.
 * Date strings come in through YYYYMMDDToDate, which accepts both compact and dashed forms. They
 * go out through dateToYYYYMMDD, so incrDate and maxDate answer in the compact yyyyMMdd form.
 * ms2yyyymmdd and yyyymmdd2ms map epoch milliseconds to and from digit strings cut to a chosen
 * length.
 */
package com.yahoo.adw.closed_loop.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtils {

  public final static String TZ = "UTC";

  public static String incrDate(Date date) {
    return incrDate(date, 1);
  }

  /**
   * Adds delta days on a UTC calendar, so a negative delta goes back in time and month and year
   * ends roll over; for example, a date ending in 1231 plus 1 gives 0101 of the next year.
   */
  public static String incrDate(Date date, int delta) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TZ));
    c.setTime(date);
    c.add(Calendar.DAY_OF_YEAR, delta);
    return dateToYYYYMMDD(c.getTime());
  }

  /**
   * Both the compact and the dashed forms are accepted, and any other form throws ParseException.
   */
  public static String incrDate(String dateInYYYYMMDD) throws ParseException {
    Date d = YYYYMMDDToDate(dateInYYYYMMDD);
    
    return incrDate(d);
  }

  public static String incrDate(String dateInYYYYMMDD,int delta) throws ParseException {
    Date d = YYYYMMDDToDate(dateInYYYYMMDD);

    return incrDate(d, delta);
  }

  public static int dateDiffInDays(String d1, String d2) throws ParseException {
    return dateDiffInDays(YYYYMMDDToDate(d1), YYYYMMDDToDate(d2));
  }

  /**
   * Return d1 - d2
   * 
   * @param d1
   * @param d2
   * @return
   */
  public static int dateDiffInDays(Date d1, Date d2) {
    // Divides the millisecond gap by 86,400,000 and truncates toward zero: dates parsed at UTC
    // midnight two days apart give 2, or -2 if swapped, while a 36-hour gap gives 1.
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TZ));
    c.setTime(d1);
    long t1 = c.getTimeInMillis();
    c.setTime(d2);
    long t2 = c.getTimeInMillis();

    return (int) ((t1 - t2) / (1000 * 60 * 60 * 24));
  }

  public static String maxDate(String d1, String d2) throws ParseException {
    return maxDate(YYYYMMDDToDate(d1), YYYYMMDDToDate(d2));
  }

  public static String maxDate(Date d1, Date d2) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TZ));
    c.setTime(d1);
    long t1 = c.getTimeInMillis();
    c.setTime(d2);
    long t2 = c.getTimeInMillis();

    // A tie returns d2, which formats to the same day anyway.
    return t1 > t2 ? dateToYYYYMMDD(d1) : dateToYYYYMMDD(d2);

  }

  public static String dateToYYYYMMDD(Date d) {
    // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
    // callers.
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
    df.setTimeZone(TimeZone.getTimeZone(TZ));

    return df.format(d);
  }
  
  public static String truncateHHMMSS(String dateTime) throws ParseException {
    // The input must hold the full date and time; the time part is parsed and then dropped from
    // the output.
    SimpleDateFormat sTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sTimeStamp.setTimeZone(TimeZone.getTimeZone(TZ));
    Date date = sTimeStamp.parse(dateTime);
    SimpleDateFormat eTimeStamp = new SimpleDateFormat("yyyyMMdd");
    eTimeStamp.setTimeZone(TimeZone.getTimeZone(TZ));
    return eTimeStamp.format(date);
  }


  public static Date YYYYMMDDToDate(String dt) throws ParseException {

    // The eight-digit check picks the compact pattern. The dashed branch allows any suffix, such
    // as a time, because parse reads only the leading date and ignores the rest. Both branches
    // yield UTC midnight.
    if (dt.matches("\\d{8}")) {
      SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
      df.setTimeZone(TimeZone.getTimeZone(TZ));
      return df.parse(dt);
    } else if (dt.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
      df.setTimeZone(TimeZone.getTimeZone(TZ));
      return df.parse(dt);
    } else {
      throw new ParseException("Unrecognized datetime format: " + dt, 0);
    }
  }

  /**
   * truncationLength picks how many leading fields to emit: 8 gives yyyyMMdd and 14 adds hours,
   * minutes and seconds. An odd value such as 9 acts like 8, and any value below 4 gives an empty
   * string.
   */
  public static String ms2yyyymmdd(long unixTime, int truncationLength) {
    Calendar javaTime = Calendar.getInstance(TimeZone.getTimeZone(TZ));
    String timestamp = new String();

    javaTime.setTimeInMillis(unixTime);

    // Year
    if (truncationLength >= 4)
      timestamp = String.format("%04d", javaTime.get(Calendar.YEAR));
    // Month (+1 as month is 0 based)
    if (truncationLength >= 6)
      timestamp += String.format("%02d", javaTime.get(Calendar.MONTH) + 1);
    // Day
    if (truncationLength >= 8)
      timestamp += String.format("%02d", javaTime.get(Calendar.DATE));
    // Hour
    if (truncationLength >= 10)
      timestamp += String.format("%02d", javaTime.get(Calendar.HOUR_OF_DAY));
    // Minute
    if (truncationLength >= 12)
      timestamp += String.format("%02d", javaTime.get(Calendar.MINUTE));
    // Second
    if (truncationLength >= 14)
      timestamp += String.format("%02d", javaTime.get(Calendar.SECOND));

    return timestamp;
  }

  public static long yyyymmdd2ms(String timestamp) throws NumberFormatException {
    // Fields missing from a short string keep these defaults, so a six-digit string maps to the
    // first day of that month at midnight UTC.
    long unixTime = 0;
    int timestampLength = timestamp.length();
    String errorMessage = "";
    int year = 1970;
    int month = 1;
    int day = 1;
    int hour = 0;
    int min = 0;
    int sec = 0;

    // Retrieve each group of digits
    if (timestampLength > 3)
      year = Integer.parseInt(timestamp.substring(0, 4));
    // A field is read only when the string is long enough to hold all of its digits, so an odd
    // length such as 7 ignores the lone trailing digit; non-digit text makes parseInt throw
    // NumberFormatException.
    if (timestampLength > 5)
      month = Integer.parseInt(timestamp.substring(4, 6));
    if (timestampLength > 7)
      day = Integer.parseInt(timestamp.substring(6, 8));
    if (timestampLength > 9)
      hour = Integer.parseInt(timestamp.substring(8, 10));
    if (timestampLength > 11)
      min = Integer.parseInt(timestamp.substring(10, 12));
    if (timestampLength > 13)
      sec = Integer.parseInt(timestamp.substring(12, 14));

    // Sanity check
    if (year < 1970)
      errorMessage += "year < 1970\n";
    if (month < 1 || month > 12)
      errorMessage += "month < 1 or month > 12\n";
    // The day is checked only against 31, not against the length of its month, and the lenient
    // Calendar rolls a day such as 31 in a 30-day month into the next month.
    if (day < 1 || day > 31)
      errorMessage += "day < 1 or day > 31\n";
    if (hour < 0 || hour > 23)
      errorMessage += "hour < 0 or hour > 23\n";
    if (min < 0 || min > 59)
      errorMessage += "min < 0 or min > 59\n";
    if (sec < 0 || sec > 59)
      errorMessage += "sec < 0 or sec > 59\n";

    // All failed checks are joined into one message, so a single exception reports every bad
    // field.
    if (errorMessage.length() > 0)
      throw new NumberFormatException(errorMessage);

    else {
      Calendar javaTime = Calendar.getInstance(TimeZone.getTimeZone(TZ));
      // Clearing first zeroes the milliseconds left over from the current time, so the result
      // lands on a whole second.
      javaTime.clear();

      // Set the time (month -1 as long time start from month 0 (Jan))
      javaTime.set(year, month - 1, day, hour, min, sec);

      unixTime = javaTime.getTimeInMillis();

    }

    return unixTime;
  }

  private DateUtils() {

  }
}
