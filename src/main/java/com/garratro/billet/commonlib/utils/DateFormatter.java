/*
 * Formats and parses dates and numbers with static formatter instances that are created on first
 * use and then reused. SimpleDateFormat and NumberFormat keep mutable state, so each formatting
 * method reads and configures its cached instance inside a synchronized block; some locks guard
 * two formatters. The class also maps locale labels to values through two parallel string-array
 * resources, and picks the best entry from a map keyed by language. initSystemFormats can replace
 * the local date and time formatters with ones that follow the user's system settings.
 */
package com.garratro.billet.commonlib.utils;

import android.content.Context;
import android.os.LocaleList;
import android.text.TextUtils;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.LayoutIds;

import prefs.Prefs;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateFormatter {
    private static final Object localDateLock = new Object();
    private static final Object monthYearLock = new Object();
    private static final Object timeLock = new Object();
    private static final Object dotDateTimeLock = new Object();
    private static final Object integerLock = new Object();
    private static final Object decimalLock = new Object();
    private static final Object isoParseLock = new Object();
    private static final Object isoFormatLock = new Object();
    private static final Object dayMonthLock = new Object();
    private static final Object spareLock = new Object();
    private static SimpleDateFormat isoNoMillisParser;
    private static SimpleDateFormat isoZoneParser;
    private static SimpleDateFormat isoZoneFormat;
    private static SimpleDateFormat isoMillisFormat;
    private static SimpleDateFormat dayMonthTimeFormat;
    private static DateFormat localDateFormat;
    private static SimpleDateFormat monthYearFormat;
    private static DateFormat localTimeFormat;
    private static SimpleDateFormat zoneDateTimeFormat;
    private static SimpleDateFormat dotDateTimeFormat;
    private static NumberFormat groupedIntegerFormat;
    private static NumberFormat decimalFormat;

    /**
     * The patterns are tried in this order: the cached parser with milliseconds and a numeric zone
     * such as +0300, then three fresh parsers for colon-style ISO zones, with and without
     * milliseconds, and for a numeric zone without milliseconds. The last resort is the cached
     * zone-less parser, which reads the time in the device default zone. Only that final parser's
     * ParseException reaches the caller. The order matters because parse stops once its pattern is
     * matched, so the zone-less pattern would also accept a longer string and silently drop its
     * offset.
     */
    public static Date parseIsoDateTime(String s) throws ParseException {
        synchronized (isoParseLock) {
            if (isoZoneParser == null) {
                isoZoneParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            }
            try {
                return isoZoneParser.parse(s);
            } catch (ParseException e) {
                // These fallback parsers are built on each failed first attempt rather than
                // cached, and they run under the same lock.
                for (String p : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssZ"}) {
                    try {
                        return new SimpleDateFormat(p, Locale.US).parse(s);
                    } catch (ParseException ignored) {
                        // try the next pattern
                    }
                }
                if (isoNoMillisParser == null) {
                    isoNoMillisParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                }
                return isoNoMillisParser.parse(s);
            }
        }
    }

    public static String formatIsoDateTimeWithZone(Date d) {
        synchronized (isoFormatLock) {
            if (isoZoneFormat == null) {
                isoZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            }
            return isoZoneFormat.format(d);
        }
    }

    /**
     * This uses the same lock as the zoned formatter. The output is the wall-clock time in the
     * device default zone, with no offset to tell which zone it was.
     */
    public static String formatIsoDateTimeMillis(Date d) {
        synchronized (isoFormatLock) {
            if (isoMillisFormat == null) {
                isoMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            }
            return isoMillisFormat.format(d);
        }
    }

    /**
     * A null date yields an empty string.
     */
    public static String formatDayMonthTime(Date d) {
        synchronized (dayMonthLock) {
            if (dayMonthTimeFormat == null) {
                dayMonthTimeFormat = new SimpleDateFormat("dd.MM HH:mm:ss.SSS", Locale.US);
            }
            return d == null ? "" : dayMonthTimeFormat.format(d);
        }
    }

    public static String formatLocalDate(Date d) {
        synchronized (localDateLock) {
            if (localDateFormat == null) {
                localDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            }
            return localDateFormat.format(d);
        }
    }

    /**
     * Builds a new formatter on every call, so it needs no lock. The day/month/year order is fixed
     * by the pattern, not by the locale.
     */
    public static String formatSlashDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        return format.format(date);
    }

    /**
     * Takes timeLock and then, inside formatLocalDate, localDateLock. The result is the short
     * date, a space and the short time, both read in the device zone.
     */
    public static String formatDateAndTime(Date d) {
        synchronized (timeLock) {
            if (localTimeFormat == null) {
                localTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            }
            return formatLocalDate(d) + " " + localTimeFormat.format(d);
        }
    }

    /**
     * The formatter is cached, but its time zone is reset on every call, so a zone set by one call
     * never carries into the next. An unknown zone ID makes TimeZone.getTimeZone fall back to GMT.
     * This method shares timeLock with the local time formatter.
     */
    public static String formatDateInZone(Date d, String zone) {
        synchronized (timeLock) {
            if (zoneDateTimeFormat == null) {
                zoneDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
            }
            if (zone != null) {
                zoneDateTimeFormat.setTimeZone(TimeZone.getTimeZone(zone));
            } else {
                zoneDateTimeFormat.setTimeZone(TimeZone.getDefault());
            }
            return zoneDateTimeFormat.format(d);
        }
    }

    public static String formatDotDateTime(Date d) {
        synchronized (dotDateTimeLock) {
            if (dotDateTimeFormat == null) {
                dotDateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
            }
            return dotDateTimeFormat.format(d);
        }
    }

    /**
     * The default locale is captured when the formatter is first created, so later locale changes
     * do not reach the cached instance; for example, 1234567 prints as "1,234,567" under an
     * English locale.
     */
    public static String formatLong(long l) {
        synchronized (integerLock) {
            if (groupedIntegerFormat == null) {
                groupedIntegerFormat = NumberFormat.getIntegerInstance(Locale.getDefault());
                groupedIntegerFormat.setGroupingUsed(true);
                groupedIntegerFormat.setMaximumFractionDigits(0);
                groupedIntegerFormat.setParseIntegerOnly(true);
            }
            return groupedIntegerFormat.format(l);
        }
    }

    /**
     * The precision is set on every call because one cached instance serves every digit count.
     * Minimum and maximum fraction digits are equal, so trailing zeros stay; for example,
     * formatDecimal(1234.5, 2) gives "1,234.50" under an English locale.
     */
    public static String formatDecimal(double d, int digits) {
        synchronized (decimalLock) {
            if (decimalFormat == null) {
                decimalFormat = NumberFormat.getIntegerInstance(Locale.getDefault());
                decimalFormat.setGroupingUsed(true);
                decimalFormat.setMinimumIntegerDigits(1);
                decimalFormat.setParseIntegerOnly(true);
            }
            decimalFormat.setMaximumFractionDigits(digits);
            decimalFormat.setMinimumFractionDigits(digits);
            return decimalFormat.format(d);
        }
    }

    public static String formatDecimalWithUnit(double d, int digits, String unit) {
        return formatDecimal(d, digits) + ' ' + unit;
    }

    /**
     * The "LLLL" pattern gives the standalone month name in the default locale captured at first
     * use. In languages that inflect month names, this differs from the form used inside a full
     * date.
     */
    public static String formatMonthYear(Date d, boolean upper) {
        synchronized (monthYearLock) {
            if (monthYearFormat == null) {
                monthYearFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
            }
            // Optionally capitalize the first letter and lowercase the rest
            String s = monthYearFormat.format(d);
            if (upper) {
                s = s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
            }
            return s;
        }
    }

    /**
     * Shares localTimeFormat and timeLock with formatDateAndTime. Whichever of them runs first
     * creates the default short formatter, unless initSystemFormats has already set one.
     */
    public static String formatTime(Date d) {
        synchronized (timeLock) {
            if (localTimeFormat == null) {
                localTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            }
            return localTimeFormat.format(d);
        }
    }

    /**
     * Finds the value's index in the localeNames array and returns the localeTags entry at the
     * same index, so both resource arrays must have the same order and length. A value with no
     * match gives null, and both arrays are read from resources again on each call.
     */
    public static String valueToLabel(String value) {
        String[] vals = getValues();
        for (int i = 0; i < vals.length; i++) {
            if (vals[i].equals(value)) {
                return getLabels()[i];
            }
        }
        return null;
    }

    public static String[] getLabels() {
        return App.getContext().getResources().getStringArray(LayoutIds.localeTags);
    }

    /**
     * Works the reverse way from valueToLabel, under the same parallel-array rule; if labels
     * repeat, the first matching index wins.
     */
    public static String labelToValue(String label) {
        String[] labels = getLabels();
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(label)) {
                return getValues()[i];
            }
        }
        return null;
    }

    public static String[] getValues() {
        return App.getContext().getResources().getStringArray(LayoutIds.localeNames);
    }

    /**
     * Lookup order is the locale saved in preferences (skipped when empty), then each device
     * language in system order, then "en", then whatever value the map's iterator yields first.
     * For example, with no saved locale and device languages [de, fr], a map holding fr and en
     * returns the fr entry. A null or empty map gives null.
     */
    public static String pickLocalized(Map<String, String> input) {
        if (input == null) {
            return null;
        }
        List<String> languages = getLocaleLanguages();
        // try language from preferences
        String languageSettings = Prefs.getString("locale");
        if (!TextUtils.isEmpty(languageSettings)) {
            String value = input.get(languageSettings);
            if (value != null) {
                return value;
            }
        }
        // try default languages
        for (String language : languages) {
            String value = input.get(language);
            if (value != null) {
                return value;
            }
        }
        // then try English
        String value = input.get("en");
        if (value != null) {
            return value;
        }

        return !input.values().isEmpty() ? input.values().iterator().next() : null;
    }

    /**
     * Only language codes are kept, so regional variants such as en-US and en-GB both become "en"
     * and can appear twice in the list.
     */
    public static List<String> getLocaleLanguages() {
        List<Locale> localeList = new ArrayList<>();
        LocaleList localeListCompat;

        localeListCompat = App.getContext().getResources().getConfiguration().getLocales();

        for (int i = 0; i < localeListCompat.size(); i++) {
            localeList.add(localeListCompat.get(i));
        }

        List<String> languages = new ArrayList<>();
        for (Locale l : localeList) {
            languages.add(l.getLanguage());
        }
        return languages;
    }

    /**
     * Initialize local formats according to the user settings.
     */
    public static void initSystemFormats(Context context) {
        // The other methods create a formatter only when its field is null. These instances
        // therefore take effect even if the default formatters were already built, and they remain
        // in use until this method is called again.
        localDateFormat = android.text.format.DateFormat.getDateFormat(context);
        localTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * Same as formatDecimalWithUnit(double, int, String), for callers that pass the unit before
     * the precision.
     */
    public static String formatDecimalWithUnit(double d, String unit, int digits) {
        return formatDecimalWithUnit(d, digits, unit);
    }

    /**
     * An amount with the currency's precision followed by its code, e.g. "12.50 SAR".
     */
    public static String formatAmount(double amount, int precision, String currencyCode) {
        return formatDecimalWithUnit(amount, precision, currencyCode);
    }

    /** Same as formatAmount(double, int, String), for callers that pass the code before the precision. */
    public static String formatAmount(double amount, String currencyCode, int precision) {
        return formatDecimalWithUnit(amount, precision, currencyCode);
    }

    /**
     * An amount in a DecimalFormat pattern (see CurrencyFormat.getPattern) followed by the symbol.
     */
    public static String formatAmount(double amount, String pattern, String symbol) {
        // Builds a DecimalFormat with the default locale's symbols on every call, and an invalid
        // pattern throws IllegalArgumentException. For example, pattern "#,##0.00" with 1234.5 and
        // symbol "€" gives "1,234.50 €" under an English locale.
        return new java.text.DecimalFormat(pattern).format(amount) + ' ' + symbol;
    }

    public static String formatNumber(double d, int digits) {
        return formatDecimal(d, digits);
    }

    /**
     * Parses a server date-time (ISO 8601, with or without zone and milliseconds).
     */
    public static Date parseDate(String s) throws ParseException {
        return parseIsoDateTime(s);
    }

    /**
     * The short local time of the date as read in the given time zone; the device zone when the
     * zone is null.
     */
    public static String formatTime(Date d, String zone) {
        // Builds a new formatter per call, so the zone never carries over to other calls. Unlike
        // formatTime(Date), this always uses the locale's default short style, even after
        // initSystemFormats.
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        if (zone != null) {
            format.setTimeZone(java.util.TimeZone.getTimeZone(zone));
        }
        return format.format(d);
    }
}
