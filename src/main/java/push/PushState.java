/*
 * Counts other than -1 are ignored, so no badge or running count is kept. cancelAll affects only
 * notifications this app posted.
 */
package push;

import android.app.NotificationManager;
import android.content.Context;

/**
 * 推送通知状态
 */
public class PushState {

    // count = -1：清除本应用通知栏里的全部通知
    public static void update(int count, Context context) {
        if (count == -1) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
        }
    }
}
