package uni.UNI683BE87.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import bean.BleResult;

// The lock tests' dialog round trip: the dialog MainActivity started for a result runs until it finishes
// (its permission request answered with everything granted, or all but one), and its result is handed back to MainActivity.
public final class DialogRoundTrip {

    private DialogRoundTrip() {
    }

    // answers the activity's last permission request with everything granted
    public static void grant(Activity activity) {
        answer(activity, null);
    }

    // answers the activity's last permission request with everything granted but `denied` (null: none denied)
    public static void answer(Activity activity, String denied) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = request.requestedPermissions[i].equals(denied)
                        ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    // returns the dialog's BleResult
    public static BleResult run(MainActivity main, Class<? extends Activity> cls) {
        return run(main, cls, null);
    }

    // the same, with the dialog's permission request answered as answer(activity, denied) does
    public static BleResult run(MainActivity main, Class<? extends Activity> cls, String denied) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no dialog started", started);
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        assertEquals(10000, started.requestCode);
        ActivityController<? extends Activity> dialog = Robolectric.buildActivity(cls, started.intent).setup();
        Activity activity = dialog.get();
        answer(activity, denied);
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(cls.getSimpleName() + " did not finish", activity.isFinishing());
        Intent data = shadowOf(activity).getResultIntent();
        int code = shadowOf(activity).getResultCode();
        assertEquals(Activity.RESULT_OK, code);
        dialog.pause().stop().destroy();
        shadowOf(main).receiveResult(started.intent, code, data);
        shadowOf(Looper.getMainLooper()).idle();
        return (BleResult) data.getSerializableExtra("result");
    }
}
