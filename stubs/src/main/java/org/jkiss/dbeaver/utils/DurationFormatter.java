package org.jkiss.dbeaver.utils;

import java.time.Duration;

/**
 * Stand-in for DBeaver's duration formatter: the two largest units, as "1h 5m" or "42s".
 */
public final class DurationFormatter {
    private static final String[] UNITS = {"d", "h", "m", "s"};

    public static String format(Duration duration, DurationFormat format) {
        long[] values = {duration.toDays(), duration.toHoursPart(), duration.toMinutesPart(), duration.toSecondsPart()};
        int first = 0;
        while (first < UNITS.length - 1 && values[first] == 0) {
            first++;
        }
        String text = values[first] + UNITS[first];
        return first < UNITS.length - 1 && values[first + 1] != 0 ? text + " " + values[first + 1] + UNITS[first + 1] : text;
    }
}
