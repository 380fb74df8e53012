/*
 * Reads asset files as text.
 */
package com.gh.gameinstaller.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringAssist {
    // assets 中文件的文本内容, 读取失败时为空串
    public static String getString(Context context, String fileName) {
        try (InputStream is = context.getAssets().open(fileName)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Loops because a single read may return fewer bytes than the file holds; -1 marks the
            // end.
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            // Decoding only after all bytes are in keeps multi-byte UTF-8 characters that were
            // split across reads intact.
            return os.toString("UTF-8");
        } catch (IOException e) {
            Log.e("StringAssist", "read " + fileName, e);
            return "";
        }
    }
}
