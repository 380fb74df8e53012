/*
 * Static shortcut that posts a Runnable on the given Handler after a delay in milliseconds.
 */
package com.gh.gameinstaller.utils;

import android.os.Handler;

public class HandlerUtils {
    public static void postDelayed(Handler handler, Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
