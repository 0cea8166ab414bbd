/*
 * Shows a short toast from any thread by posting it to the main looper.
 */
package utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    // 任何线程都可调用（页面接口在 JavaBridge 线程），提示在主线程显示
    public static void show(final Context context, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The toast is built when the post runs, not when show is called, so the context
                // must still be usable at that point.
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
