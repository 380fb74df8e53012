/*
 * Shows long toasts through one shared instance, using the application context of
 * MainActivity.mContext, which must be set before any call.
 */
package com.gh.gameinstaller.utils;

import android.widget.Toast;

import com.gh.gameinstaller.MainActivity;

public class ToastUtils {
    private static final ToastUtils INS = new ToastUtils();

    public static ToastUtils getIns() {
        return INS;
    }

    public void showLongToast(String text) {
        Toast.makeText(MainActivity.mContext.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
}
