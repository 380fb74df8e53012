/*
 * Formats byte counts as text in 1024-based units.
 */
package com.gh.gameinstaller.utils;

import java.util.Locale;

public class FileUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    // 字节数转为可读文本, 如 1536 -> 1.50KB
    public static String coverSize2String(long size) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Below 1024 the raw count prints with no decimals, e.g. 512B; Locale.US keeps the decimal
        // dot, e.g. 67108864 -> 64.00MB.
        return unit == 0 ? size + UNITS[0] : String.format(Locale.US, "%.2f%s", value, UNITS[unit]);
    }
}
