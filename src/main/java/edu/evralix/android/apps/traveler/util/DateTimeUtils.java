/*
 * Converts between epoch milliseconds and text: it formats dates, ranges, durations, clocks and
 * time zone names, and parses US-style and XML-style date-time strings. Media timestamps share one
 * rule: values up to 14400000 ms count as missing and fall back to the entered date. The media's
 * stored zone id is resolved by Joda and replaced by the default zone when Joda rejects it. Two
 * shared SimpleDateFormat instances are pinned to UTC in the static block, which runs during class
 * initialization before any method is used.
 */
package edu.evralix.android.apps.traveler.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Media;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Utility functions to work with dates / times
 */
public class DateTimeUtils {
  /**
   * Parsed in the JVM default time zone with the captured default locale. Text that does not match
   * MM/dd/yyyy HH:mm:ss throws ParseException.
   */
  public static long parseUsDateTime(String dateStr) throws ParseException {
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

    return format.parse(dateStr).getTime();
  }

  /**
   * Returns null when the start is not positive. The end is formatted only when it is later than
   * the start. If the end is earlier or equal, or formats to the same text as the start (for
   * example two times on one day with a day-only pattern), only the start is returned; otherwise
   * the result is start - end.
   */
  public static String formatDateRange(long startDate, long endDate, String pattern) {
    if (startDate <= 0) return null;

    String result = formatDate(startDate, pattern);
    String endDay = "";
    if (endDate > -1 && endDate > startDate) {
      endDay = formatDate(endDate, pattern);
    }

    if (result.equals(endDay) || TextUtils.isEmpty(endDay)) return result;

    return result + " - " + endDay;
  }

  /**
   * The date part uses the device's date format, and the time part comes from DateUtils, which
   * follows the user's 12 or 24 hour setting.
   */
  public static String formatDateAndTime(Context c, long dateTaken) {
    java.text.DateFormat dateFormat = DateFormat.getDateFormat(c);
    String date = dateFormat.format(dateTaken) + " " +
        DateUtils.formatDateTime(c, dateTaken, DateUtils.FORMAT_SHOW_TIME);

    return date;
  }

  /**
   * Shared formatter; its UTC zone is set in the static block below.
   */
  private static final SimpleDateFormat utcMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  public static String formatUtcMillis(long millis) {
    return utcMillisFormat.format(millis);
  }

  /**
   * Splits the value into days, hours, minutes and seconds by subtracting each unit in turn.
   * Example: 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, giving 1 days, 1 hours, 1
   * minutes, 1 seconds; with includeSeconds false, the trailing comma after minutes is trimmed.
   * Zero units are skipped, unit words are always plural, and negative input returns --.
   */
  public static String formatDuration(long durationMilis, boolean includeSeconds) {
    if (durationMilis < 0) return "--";

    long days = TimeUnit.MILLISECONDS.toDays(durationMilis);
    durationMilis -= TimeUnit.DAYS.toMillis(days);
    long hours = TimeUnit.MILLISECONDS.toHours(durationMilis);
    durationMilis -= TimeUnit.HOURS.toMillis(hours);
    long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMilis);
    durationMilis -= TimeUnit.MINUTES.toMillis(minutes);
    long seconds = TimeUnit.MILLISECONDS.toSeconds(durationMilis);

    StringBuilder result = new StringBuilder(64);
    if (days > 0) result.append(days).append(" days, ");
    if (hours > 0) result.append(hours).append(" hours, ");
    if (minutes > 0) result.append(minutes).append(" minutes, ");
    if (seconds > 0 && includeSeconds) result.append(seconds).append(" seconds");

    // Special case when string is empty
    if (result.length() == 0) {
      // This also covers durations made only of seconds when includeSeconds is false, for example
      // 5000 ms.
      result.append("Less than 1 second");
    }

    // Remove extra comma and space
    if (result.toString().endsWith(", ")) {
      return result.toString().substring(0, result.toString().length()-2);
    }

    return result.toString();
  }

  /**
   * Truncates to whole seconds before formatting, so 59999 ms is formatted as 59 seconds.
   */
  public static String formatElapsed(long elapsedMillis) {
    return DateUtils.formatElapsedTime(elapsedMillis / 1000);
  }

  /**
   * Minutes and seconds come from the remainders after whole hours and whole minutes. The hour
   * part is omitted when zero, and only the seconds are zero-padded. Example: 3725000 ms gives 1
   * hour with 125000 ms left, then 2 minutes with 5000 ms left, then 5 seconds, so the result is
   * 1:2:05.
   */
  public static String formatClock(long millis) {
    int hours = (int)(millis / (60 * 60 * 1000));
    millis = (millis % (60 * 60 * 1000));
    // The cast applies before the division, which works because the remainder is below one hour
    // and fits in an int.
    int minutes = (int)millis / (60 * 1000);
    millis = (millis % (60 * 1000));
    int seconds = (int)(millis / 1000);

    return (hours > 0 ? (hours + ":") : "")
        + minutes + ":"
        + (seconds < 10 ? ("0" + seconds) : ("" + seconds));
  }

  /**
   * Parses a 24-hour HH:mm:ss string and reformats it as h:mm a, so 14:30:00 becomes 2:30 PM in an
   * English locale. Any failure, including unparseable text, returns an empty string.
   */
  public static String formatTime12h(String timeStr) {
    java.text.DateFormat time12Format = new SimpleDateFormat("h:mm a", AppConstants.defaultLocale);
    java.text.DateFormat time24Format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    try {
      java.sql.Time time24 = new java.sql.Time(time24Format.parse(timeStr).getTime());

      return time12Format.format(time24);
    } catch (Exception ex) {
      return "";
    }
  }

  /**
   * A time of 0 returns an empty string. Any other value, negative ones included, is formatted in
   * the JVM default zone.
   */
  public static String formatDate(long time, String pattern) {
    if (time == 0) return "";

    Date date = new Date(time);
    SimpleDateFormat formatter = new SimpleDateFormat(pattern, AppConstants.defaultLocale);

    return formatter.format(date);
  }

  /**
   * Returns an empty string for time 0 or an empty zone id. The pattern is a Joda pattern built on
   * each call, and the result is logged before it is returned.
   */
  public static String formatDateInZone(long time, String zoneID, String pattern) {
    if (time == 0 || TextUtils.isEmpty(zoneID)) return "";

    DateTimeZone zone;
    try {
      // A zone id that forID rejects falls back to the default zone instead of failing.
      zone = DateTimeZone.forID(zoneID);
    } catch (Exception ex) {
      zone = getDefaultZone();
    }

    DateTime dateTime = new DateTime(time).withZone(zone);
    org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern(pattern);
    Logger.log("***> formatted date", formatter.print(dateTime));

    return formatter.print(dateTime);
  }

  /**
   * Formats a media's date taken into a readable string.
   * @param media The media item
   * @return formatted string
   */
  public static String formatMediaDate(Media media) {
    long dateTaken;

    // Treat date taken up to 04:00:00 UTC on 1/1/70 as missing
    if (media.getDateTaken() > 14400000) {
      dateTaken = media.getDateTaken();
    } else {
      // If the entered date is also 0, either branch below returns an empty string.
      dateTaken = media.getEnteredDate();  // Use date entered when date taken is missing
    }

    // With a stored zone, the result ends with the zone name through z. Without one, the time is
    // shown in the default zone and no zone is printed.
    String dateTakenTimeZone = media.getDateTakenTimeZone();

    if (!TextUtils.isEmpty(dateTakenTimeZone)) {
      return formatDateInZone(dateTaken, dateTakenTimeZone, "MMM d, yyyy h:mm a, z");
    } else {
      return formatDate(dateTaken, "MMM d, yyyy h:mm a");
    }
  }

  /**
   * Get the date taken from media item. Uses entered day when date taken is not available.
   * @param media The media item
   * @param withZone Sets the timezone to media's date taken timezone
   * @return DateTime object
   */
  public static DateTime getMediaDateTime(Media media, boolean withZone) {
    // Null media gives the current instant instead of failing.
    if (media == null) return new DateTime(currentUtcMillis());

    long dateTakenMillis;

    // Treat dates up to 04:00:00 UTC on 1/1/70 as missing
    if (media.getDateTaken() > 14400000) {
      dateTakenMillis = media.getDateTaken();
    } else if (media.getEnteredDate() > 14400000) {
      dateTakenMillis = media.getEnteredDate();  // Use date entered when date taken is missing
    } else {  // Use current time when date entered is missing
      dateTakenMillis = currentUtcMillis();
    }

    // The zone changes only the field values the DateTime reports; getMillis is the same either
    // way. Without a zone, the DateTime uses Joda's default zone.
    if (withZone) {
      String zoneID = getMediaTimeZoneId(media);

      DateTimeZone zone;
      try {
        zone = DateTimeZone.forID(zoneID);
      } catch (Exception ex) {
        zone = getDefaultZone();
      }

      return new DateTime(dateTakenMillis).withZone(zone);
    } else {
      return new DateTime(dateTakenMillis);
    }
  }

  /**
   * A zone would not change the instant, so passing false skips resolving it.
   */
  public static long getMediaEpochMillis(Media media) {
    DateTime dt = getMediaDateTime(media, false);

    return dt.getMillis();
  }

  /**
   * Matches whatever remains after the seconds: an optional fraction, then nothing, Z, or a sign
   * followed by hh:mm. An empty remainder matches, so a value without an offset is read as UTC.
   */
  private static final Pattern xmlOffsetPattern = Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");
  private static final SimpleDateFormat xmlDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  static {
    utcMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    xmlDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Parses up to the seconds with the UTC formatter, then validates the rest and applies it
   * through xmlOffsetPattern. Example: for a T12:00:00.5+02:00 tail, 500 ms is added and 2 hours
   * are subtracted, because a plus offset means local time is ahead of UTC, so the instant is
   * 10:00:00.5 UTC. Malformed text, an offset above 14 hours, or offset minutes above 59 throw
   * IllegalArgumentException.
   */
  public static long parseXmlDateTime(String xmlDate) {
    // Parsing with a ParsePosition returns null instead of throwing. It leaves the index just past
    // the seconds, so the remainder can be checked.
    ParsePosition parsedLength = new ParsePosition(0);
    Date dateTime = xmlDateTimeFormat.parse(xmlDate, parsedLength);
    if (dateTime == null) {
      throw new IllegalArgumentException("Invalid XML dateTime value: " + xmlDate
          + " (at position " + parsedLength.getErrorIndex() + ")");
    }
    Matcher offset = xmlOffsetPattern.matcher(
        xmlDate.substring(parsedLength.getIndex()));
    if (!offset.matches()) {
      throw new IllegalArgumentException("Invalid XML dateTime value: " + xmlDate);
    }
    long time = dateTime.getTime();
    String frac = offset.group(1);
    if (frac != null) {
      // The fraction is read as a float, so .5 adds 500 ms.
      time += (long)(1000 * Float.parseFloat(frac));
    }
    String sign = offset.group(2);
    String hours = offset.group(3);
    String minutes = offset.group(4);
    if (sign != null && hours != null && minutes != null) {
      boolean negate = sign.equals("+");
      int offsetHours = Integer.parseInt(hours);
      int offsetMinutes = Integer.parseInt(minutes);
      if (offsetHours > 14 || offsetMinutes > 59) {
        throw new IllegalArgumentException("Bad timezone: " + xmlDate);
      }
      long offsetMillis = (60 * offsetHours + offsetMinutes) * 60 * 1000;
      if (negate) {
        time -= offsetMillis;
      } else {
        time += offsetMillis;
      }
    }
    return time;
  }

  /**
   * withZone leaves the instant unchanged, so millis is the ordinary epoch value. Adding the
   * offset gives the local wall-clock time expressed as if it were UTC, for example 3600000 ms
   * more in a zone one hour ahead.
   */
  public static long currentLocalMillis() {
    DateTimeZone zone = getDefaultZone();

    // Shift the current instant by the default zone's offset
    long millis = new DateTime().withZone(zone).getMillis();
    int offset = zone.getOffset(millis);

    return millis + offset;
  }

  /**
   * Epoch millis do not depend on zone, so this is the current instant; withZone affects only
   * field values.
   */
  public static long currentUtcMillis() {
    DateTimeZone zone = DateTimeZone.UTC;

    return new DateTime().withZone(zone).getMillis();
  }

  public static DateTimeZone getDefaultZone() {
    return DateTimeZone.getDefault();
  }

  /**
   * Returns the stored id without validating it. Callers in this class resolve it with
   * DateTimeZone.forID and fall back to the default zone when Joda rejects it.
   */
  public static String getMediaTimeZoneId(Media media) {
    if (TextUtils.isEmpty(media.getDateTakenTimeZone())) {
      return getDefaultZone().getID();
    } else {
      return media.getDateTakenTimeZone();
    }
  }

  /**
   * An empty zone gives the localized unknown-zone string. Otherwise the name is evaluated at the
   * raw date taken, without the entered-date fallback, and passing false selects getName in
   * formatInZone.
   */
  public static String formatTimeZoneLabel(Context context, Media media) {
    if (TextUtils.isEmpty(media.getDateTakenTimeZone())) {
      return context.getString(R.string.content_timezone_unknown);
    } else {
      return formatInZone(media.getDateTakenTimeZone(), media.getDateTaken(), false);
    }
  }

  /**
   * An unknown zone id falls back to the default zone. The name depends on the instant, so one
   * zone can show either a standard or a daylight-saving name. longName true returns getShortName,
   * and false returns getName.
   */
  public static String formatInZone(String zoneId, long epochMillis, boolean longName) {
    DateTimeZone zone;
    try {
      zone = DateTimeZone.forID(zoneId);
    } catch (Exception ex) {
      zone = getDefaultZone();
    }

    if (longName) {
      return zone.getShortName(epochMillis);
    } else {
      return zone.getName(epochMillis);
    }
  }
}
