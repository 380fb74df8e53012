/*
 * Reads the free bytes at the external storage root through StatFs, which throws if that path is
 * not usable.
 */
package com.gh.gameinstaller.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public class Storage {
    // 游戏数据解压到的外部存储上剩余的字节数
    public static long recordAvailableSpace(Context context) {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }
}
