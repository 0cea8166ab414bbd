/*
 * Returns the platform's PERMISSION_GRANTED or PERMISSION_DENIED value unchanged; callers compare
 * it.
 */
package grant;

import android.content.Context;

// 检查本应用是否已有某权限
public class SelfPermission {

    public static int check(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
