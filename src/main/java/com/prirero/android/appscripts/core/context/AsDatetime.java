/*
 * Formats and shifts timestamps for app scripts. Strings and numbers are read as epoch seconds,
 * and any other value is cast to Date. format renders the time through a Joda pattern with an
 * optional zone and locale. convert returns epoch seconds shifted either between two named zones
 * or from the event time zone to the device time zone.
 */
package com.prirero.android.appscripts.core.context;

import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.TimeZoneHelper;

import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AsDatetime extends JsAwareObject {

  private static final long serialVersionUID = 1890624279652228700L;

  /**
   * Returns an empty string when TimeZoneHelper reports no event time zone.
   */
  public String getTimezone() {
    DateTimeZone eventTimeZone = TimeZoneHelper.getEventTimeZone();
    return (eventTimeZone != null) ? eventTimeZone.getID() : "";
  }

  public String format(Object dateOrIntOrStringTime, Object formatArg, Object timezoneArg, Object localeArg) {
    DateTime dateTime;

    if (dateOrIntOrStringTime instanceof String || dateOrIntOrStringTime instanceof Number) {
      // Numeric input is in seconds. For example, 60 becomes 60000 ms, one minute past the epoch.
      long millies = TimeUnit.SECONDS.toMillis(CouchTyper.toLong(dateOrIntOrStringTime));
      dateTime = new DateTime(millies);
    } else {
      dateTime = new DateTime((Date) dateOrIntOrStringTime);
    }

    String formatStr = CouchTyper.toString(formatArg);
    DateTimeFormatter formatter = null;

    if (!isNullOrUndefined(timezoneArg)) {
      formatter = DateTimeFormat.forPattern(formatStr)
          .withZone(DateTimeZone.forID(CouchTyper.toString(timezoneArg)));
    }

    // When a locale is given, the formatter is rebuilt with both the zone and the locale,
    // replacing the one made just above.
    if (!isNullOrUndefined(localeArg)) {
      formatter = DateTimeFormat.forPattern(formatStr)
          .withZone(DateTimeZone.forID(CouchTyper.toString(timezoneArg)))
          .withLocale(stringToLocale(CouchTyper.toString(localeArg)));
    }

    String dateFormattedAsString;

    // With neither a zone nor a locale, the pattern is applied using the DateTime's own zone.
    if (formatter == null) {
      dateFormattedAsString = dateTime.toString(DateTimeFormat.forPattern(formatStr));
    } else {
      dateFormattedAsString = dateTime.toString(formatter);
    }

    return dateFormattedAsString;
  }

  public Long convert(Object dateEpochOrDate,
                      Object fromTzArg,
                      Object toTzArg) {
    // NOTE: we are ensuring that this function returns null when passed null
    if (dateEpochOrDate == null) {
      return null;
    }

    long springfieldUtc;

    if (dateEpochOrDate instanceof String || dateEpochOrDate instanceof Number) {
      springfieldUtc = TimeUnit.SECONDS.toMillis(CouchTyper.toLong(dateEpochOrDate));
    } else {
      springfieldUtc = ((Date) dateEpochOrDate).getTime();
    }

    long date = 0;

    if (!isNullOrUndefined(fromTzArg) && !isNullOrUndefined(toTzArg)) {
      int fromTzOffset = DateTimeZone.forID(CouchTyper.toString(fromTzArg)).getOffset(springfieldUtc);
      int toTzOffset = DateTimeZone.forID(CouchTyper.toString(toTzArg)).getOffset(springfieldUtc);
      // Adds the source offset and subtracts the target offset. For example, converting input 0
      // from a zone at +3600000 ms to UTC gives 3600000 ms, returned as 3600 seconds.
      date = springfieldUtc + fromTzOffset - toTzOffset;
    } else {
      // Without explicit zones, shift from the event time zone to the device time zone
      long curdevOnSpringfield = springfieldUtc + TimeZoneHelper.getEventTimeZoneOffset(springfieldUtc);
      // Uses the device offset at the already shifted instant, so the device zone rule that
      // applies at that moment is the one subtracted.
      date = curdevOnSpringfield - TimeZoneHelper.getDeviceTimeZoneOffset(curdevOnSpringfield);
    }

    return TimeUnit.MILLISECONDS.toSeconds(date);
  }

  /**
   * Splits on "_" into language and country. For example, "de_CH" gives language "de" and country
   * "CH", "de" gives an empty country, and any tokens after the second are ignored.
   */
  private Locale stringToLocale(String str) {
    StringTokenizer stringTokenizer = new StringTokenizer(str, "_");
    String language = "";
    String country = "";

    if (stringTokenizer.hasMoreTokens()) {
      language = CouchTyper.toString(stringTokenizer.nextElement());
    }

    if (stringTokenizer.hasMoreTokens()) {
      country = CouchTyper.toString(stringTokenizer.nextElement());
    }
    return new Locale(language, country);
  }
}
