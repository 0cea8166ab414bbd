/*
 * Wraps the NotificationManager of the given context. from creates a new instance on each call
 * with no caching, and areEnabled returns the app-level switch as the platform reports it.
 */
package permission;

import android.app.NotificationManager;
import android.content.Context;

/**
 * 通知开关检查
 */
public class NotificationChecker {
    private final NotificationManager manager;

    private NotificationChecker(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationChecker from(Context context) {
        return new NotificationChecker(context);
    }

    // 本应用的通知是否开启
    public boolean areEnabled() {
        return manager.areNotificationsEnabled();
    }
}
