/*
 * Normalises an ISO zone suffix, then tries each pattern in order with a strict, US-locale, UTC
 * format and takes the first that reads the whole text. If none does, the first four-digit run
 * decides the year, and failing that the epoch is returned.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dates found in feeds and tags: RFC 822 ("Tue, 10 Jun 2003 04:00:00 GMT"), ISO 8601
 * ("2003-06-10T04:00:00Z", "2003-06-10"), or a bare year ("2003").
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy",
            "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy-MM",
            "yyyy",
    };

    private static final Pattern YEAR = Pattern.compile("(\\d{4})");
    // ISO 8601 zones "Z" and "+hh:mm" become "+0000" and "+hhmm", the form pattern letter Z reads
    private static final Pattern ISO_ZONE = Pattern.compile("(T[0-9:.]+)(?:Z|([+-]\\d{2}):?(\\d{2}))$");

    private DateParser() {
    }

    /**
     * The date text stands for, or null for null or empty text. Text in no known form gives
     * January 1st of the first four-digit year in it, or the epoch, so any non-empty text gives a
     * date.
     */
    public static Date parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        text = text.trim();
        Matcher zone = ISO_ZONE.matcher(text);
        if (zone.find()) {
            // For "2003-06-10T04:00:00+02:00" group 1 is "T04:00:00" and groups 2 and 3 are "+02"
            // and "00", giving "2003-06-10T04:00:00+0200"; a trailing "Z" leaves group 2 null and
            // becomes "+0000". Dates without a "T" time part are not touched.
            text = zone.group(2) == null ? zone.replaceFirst("$1+0000") : zone.replaceFirst("$1$2$3");
        }
        for (String pattern : PATTERNS) {
            // A new format each time because SimpleDateFormat keeps state while parsing and is not
            // thread-safe, so parse() can run on any thread.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // Requiring full consumption stops a pattern from accepting a prefix, such as "yyyy"
            // taking "2003" out of "2003-06-10".
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        Matcher matcher = YEAR.matcher(text);
        if (matcher.find()) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            // clear() drops the current time fields, so "Summer 2003" gives 2003-01-01 00:00 UTC.
            calendar.clear();
            calendar.set(Integer.parseInt(matcher.group(1)), Calendar.JANUARY, 1);
            return calendar.getTime();
        }
        return new Date(0);
    }
}
