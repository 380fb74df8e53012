/*
 * Maps API levels to Android version names.
 */
package com.gh.gameinstaller.utils;

import android.util.SparseArray;

public class VersionUtils {
    // API level -> Android 版本名
    public static final SparseArray<String> versionMap = new SparseArray<>();

    static {
        String[] names = {"4.0", "4.0.3", "4.1", "4.2", "4.3", "4.4", "4.4W", "5.0", "5.1", "6.0", "7.0", "7.1",
                "8.0", "8.1", "9", "10", "11", "12", "12L", "13", "14", "15"};
        // Names run in level order from 14, so index 7, "5.0", maps to 21 and "15" maps to 35; any
        // other level gets null from get.
        for (int i = 0; i < names.length; i++) {
            versionMap.put(14 + i, names[i]);
        }
    }
}
