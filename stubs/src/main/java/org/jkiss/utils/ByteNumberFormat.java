package org.jkiss.utils;

/**
 * Stand-in for DBeaver's byte number format: a size in the largest binary unit it fills, as "12.5 MB".
 */
public class ByteNumberFormat {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public String format(long bytes) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format("%.1f %s", value, UNITS[unit]);
    }
}
