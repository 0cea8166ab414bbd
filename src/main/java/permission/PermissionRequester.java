/*
 * Starts a runtime permission request and judges its outcome. The request code passed here comes
 * back to onRequestPermissionsResult, where callers apply allGranted to grantResults.
 */
package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

// 申请运行时权限，结果回到 onRequestPermissionsResult
public class PermissionRequester {

    public static void request(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    // 申请的权限是否全部同意（任一被拒绝即为 false）
    public static boolean allGranted(int[] grantResults) {
        // An interrupted request arrives with empty arrays, so empty counts as refused rather than
        // granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
