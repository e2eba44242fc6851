package com.mivorio.dev459376.app648814;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads feed dates: RFC 822 / RFC 1123 (RSS pubDate, with or without weekday, named or numeric
 * zone), ISO 8601 and yyyy-MM-dd.
 */
public final class DateParser {
    /** RFC 822 after the weekday is taken off; Z and z each also read the other's zones. */
    private static final String[] RFC822_PATTERNS = {
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss",
            "d MMM yyyy HH:mm",
    };

    /** ISO 8601 after the zone is written as +hhmm and fractions of a second are taken off. */
    private static final String[] ISO8601_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date, or null when the text is in none of the forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim().replaceAll("\\s+", " ");
        if (value.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            value = value.replaceFirst("(T\\d{2}:\\d{2}:\\d{2})[.,]\\d+", "$1")
                    .replaceFirst("[Zz]$", "+0000")
                    .replaceFirst("([+-]\\d{2}):?(\\d{2})$", "$1$2");
            return parse(value, ISO8601_PATTERNS);
        }
        // The weekday is optional (and feeds sometimes get it wrong)
        value = value.replaceFirst("^[A-Za-z]+,? ", "")
                .replaceFirst(" (UT|Z)$", " +0000");
        return parse(value, RFC822_PATTERNS);
    }

    private static Date parse(String value, String[] patterns) {
        for (String pattern : patterns) {
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
