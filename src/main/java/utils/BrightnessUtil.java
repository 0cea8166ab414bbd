/*
 * Applies a brightness level, given as decimal text, both to the system setting and to the calling
 * activity's window.
 */
package utils;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 屏幕亮度（0-255）
 */
public class BrightnessUtil {

    // 写入系统亮度，并让当前窗口马上使用这个亮度
    public static void set(Activity activity, String value) {
        // Text that is not an integer throws NumberFormatException before any setting changes.
        final int level = Integer.parseInt(value.trim());
        // Automatic mode is switched off first, so the manual level written next is the one in
        // use.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // Window brightness is a fraction from 0 to 1: 255 gives 1.0 and 128 gives about
                // 0.502.
                lp.screenBrightness = level / 255f;
                activity.getWindow().setAttributes(lp);
            }
        });
    }
}
