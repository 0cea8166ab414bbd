/*
 * Writes messages at error level under a fixed tag or a given one; String.valueOf turns a null
 * message into "null".
 */
package utils;

import android.util.Log;

// 日志输出
public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void log(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
