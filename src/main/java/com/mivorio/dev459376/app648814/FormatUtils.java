package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.content.res.Resources;

/**
 * A collection of utility methods, all static, for formatting various byte sizes, time values,
 * etc.
 */
public final class FormatUtils {
    /**
     * Similar to {@link Long#intValue()} but throws an exception if the value provided does not
     * fit into an int.
     *
     * @param value the value to test
     * @return returns the value as an int
     * @throws IllegalArgumentException if the value is not within the range of int
     */
    public static int toIntExact(long value) {
        // Casting to int and comparing back differs only when high bits are lost. For example,
        // 2^31 becomes -2147483648.
        if ((int) value != value)
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        return (int) value;
    }

    /**
     * Formats a duration in seconds to a human-readable format for display.
     *
     * @param value the length in seconds to be formatted
     * @return string indicating value in format [h:]mm:ss
     */
    public static String formatDuration(int value) {
        // From one hour up, hours are shown: 3725 gives "1:02:05". Below an hour, minutes are
        // unpadded: 125 gives "2:05". Zero and negative values give "0:00".
        if (value >= 3600) {
            return String.format("%d:%02d:%02d", value / 3600, (value % 3600) / 60, (value % 60));
        }
        if (value > 0) {
            return String.format("%d:%02d", value / 60, (value % 60));
        }
        return "0:00";
    }

    /**
     * Formats a percent value to a human-readable format for display.
     *
     * @param value the part to express as a percentage of total
     * @param total the value to divide by to generate percent
     * @return string indicating value in format #%
     */
    public static String formatPercent(int value, int total) {
        // Rounded to a whole percent: 1 of 3 gives "33%". A total of zero yields "Infinity%", or
        // "NaN%" when value is also zero.
        double percent = (double) value / total * 100.0;
        return String.format("%.0f%%", percent);
    }

    /**
     * Ordered from the largest unit down, matching BYTE_UNITS index for index.
     */
    static final String[] UNIT_LABELS = new String[]{"TB", "GB", "MB", "KB", "bytes"};

    /**
     * Powers of 1024, from 2^40 down to 1.
     */
    static final long[] BYTE_UNITS = new long[]{1099511627776l, 1073741824l, 1048576l, 1024l, 1l};

    /**
     * Formats a number of bytes out of a total into a human-readable format for display.
     *
     * @param context an optional context to use to look up a resource defining tokens
     * @param value   a byte value
     * @param total   the total byte value that selects the unit
     * @param pattern a format pattern in which to substitute fetched or default tokens.  Args are in
     *                the following order {@code value / unit, total / unit, unit}
     * @return the formatted string
     */
    public static String formatBytesRange(Context context, long value, long total,
                                          String pattern) {
        String[] labels = UNIT_LABELS;
        if (context != null) {
            Resources res = context.getResources();
            try {
                if (res != null) {
                    // A resource array replaces the defaults only if it has at least as many
                    // entries as BYTE_UNITS, since labels are matched to units by index.
                    labels = res.getStringArray(R.array.bytesizes);
                    if (labels == null || labels.length < BYTE_UNITS.length) {
                        labels = UNIT_LABELS;
                    }
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                // Use the default
                labels = UNIT_LABELS;
            }
        }
        if (labels == null || labels.length < BYTE_UNITS.length) {
            labels = UNIT_LABELS;
        }

        // The unit comes from total, not value, so both numbers share it. For example, 512 of 2048
        // gives 0.5 and 2.0 with "KB".
        double displayValue = total;
        for (int i = 0, n = BYTE_UNITS.length; i < n; i++) {
            double current = displayValue / BYTE_UNITS[i];
            // The search runs from the largest unit, and the first quotient of at least 1 wins.
            if (current >= 1)
                return String.format(pattern, (double) value / BYTE_UNITS[i], current, labels[i]);
        }

        // Reached only when total is below 1, that is zero or negative.
        return "0 of <unknown> bytes";
    }

    /**
     * Formats a number of bytes into a human-readable format for display.
     *
     * @param context an optional context to use to look up a resource defining tokens
     * @param value   a byte value
     * @param pattern a format pattern in which to substitute fetched or default tokens.  Args are in
     *                the following order {@code value / unit, unit}
     * @return the formatted string
     */
    public static String formatBytes(Context context, long value, String pattern) {
        String[] labels = UNIT_LABELS;
        if (context != null) {
            Resources res = context.getResources();
            try {
                if (res != null) {
                    labels = res.getStringArray(R.array.bytesizes);
                    if (labels == null || labels.length < BYTE_UNITS.length) {
                        labels = UNIT_LABELS;
                    }
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                // Use the default
                labels = UNIT_LABELS;
            }
        }
        if (labels == null || labels.length < BYTE_UNITS.length) {
            labels = UNIT_LABELS;
        }

        // The unit comes from value itself. For example, 1536 gives 1.5 with "KB".
        double displayValue = value;
        for (int i = 0, n = BYTE_UNITS.length; i < n; i++) {
            double current = displayValue / BYTE_UNITS[i];
            if (current >= 1)
                return String.format(pattern, current, labels[i]);
        }

        // Reached only for values below 1, that is zero or negative.
        return "<unknown> bytes";
    }

    /**
     * Formats a duration represented as a number of milliseconds to a human-readable format
     * for display.
     *
     * @param value the length in milliseconds to be formatted
     * @return string indicating value in format [h:]mm:ss
     */
    public static String formatMillis(int value) {
        // Integer division drops the leftover milliseconds. For example, 59999 gives "0:59".
        return formatDuration(value / 1000);
    }
}
