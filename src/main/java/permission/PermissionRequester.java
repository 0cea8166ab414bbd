package permission;

import android.app.Activity;

// 申请运行时权限，结果回到 onRequestPermissionsResult
public class PermissionRequester {

    public static void request(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
