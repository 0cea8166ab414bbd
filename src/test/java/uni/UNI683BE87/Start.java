package uni.UNI683BE87;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import locks.Locks;
import server.LoginServer;
import uni.UNI683BE87.activity.MainActivity;

/**
 * The start: plays Android's part and the H5 page's part around MainActivity, under Robolectric.
 * <pre>mvn -q test -Dtest=Start -Dcalls=stubs/calls.txt</pre>
 * Each line of the calls file is a bridge method and its arguments as a JSON array
 * ({@code actionBleUnlock ["00005E005301", 1]}); {@code type "text"} types into the open dialog and presses OK
 * (the scanner stand-in); lines starting with # are skipped. For every call it prints what the page gets:
 * the return value (=), loaded urls (url:), evaluated scripts (js:), and the toasts shown (toast:).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PageWebView.class)
public class Start {
    static final List<String> PAGE = new ArrayList<>();

    /** WebView as the page sees it: every url and script, not only the last. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            PAGE.add("url: " + url);
            super.loadUrl(url);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            PAGE.add("js: " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    private final IdentityHashMap<Object, Boolean> answered = new IdentityHashMap<>();
    private CharSequence lastToast;

    @Test
    public void run() throws Exception {
        LoginServer.start();
        Locks.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        String[] requested = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requested);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(main);
        print("start");
        Object bridge = shadowOf(main.webView).getJavascriptInterface("Android");

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1).trim();
            System.out.println("> " + line);
            if (name.equals("type")) {
                typeIntoDialog(JsonParser.parseString(rest).getAsString());
            } else {
                JsonArray args = rest.isEmpty() ? new JsonArray() : JsonParser.parseString(rest).getAsJsonArray();
                Method method = find(bridge, name, args.size());
                Object value = method.invoke(bridge, convert(method.getParameterTypes(), args));
                if (method.getReturnType() != void.class) {
                    System.out.println("  = " + value);
                }
            }
            settle(main);
            print(null);
        }
        LoginServer.stop();
    }

    // Runs the main looper and every activity started for a result, granting what is asked, until all is quiet.
    private void settle(MainActivity main) {
        for (int i = 0; i < 40; i++) {
            answerPermissions(main);
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null) {
                runForResult(main, next);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void runForResult(MainActivity main, ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        System.out.println("  start: " + intent);
        if (intent.getComponent() == null) {
            // the camera, file chooser or settings page: nothing of the app's, handed back cancelled
            shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity child = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 700 && !child.isFinishing(); i++) {
            answerPermissions(child);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(main).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    // Android answers a permission request with what is granted.
    private void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || answered.put(request, true) != null) {
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static void typeIntoDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = findEdit(dialog.getWindow().getDecorView());
        edit.setText(text);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static EditText findEdit(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Method find(Object bridge, String name, int count) {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                return method;
            }
        }
        throw new IllegalArgumentException("no bridge method " + name + " with " + count + " arguments");
    }

    private static Object[] convert(Class<?>[] types, JsonArray args) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            JsonElement arg = args.get(i);
            values[i] = types[i] == int.class ? (Object) arg.getAsInt() : arg.getAsString();
        }
        return values;
    }

    private void print(String title) {
        if (title != null) {
            System.out.println("> " + title);
        }
        for (String entry : PAGE) {
            System.out.println("  " + entry);
        }
        PAGE.clear();
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("  toast: " + toast);
            lastToast = toast;
        }
    }
}
