package uni.UNI683BE87;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import locks.Locks;
import server.LoginServer;
import uni.UNI683BE87.activity.MainActivity;

/**
 * The start: plays Android's part and the H5 page's part around MainActivity, under Robolectric.
 * <pre>mvn -q test -Dtest=Start -Dcalls=stubs/calls.txt</pre>
 * Each line of the calls file is a bridge method and its arguments as a JSON array
 * ({@code actionBleUnlock ["00005E005301", 1]}); {@code type "text"} types into the open dialog and presses OK
 * (the scanner stand-in); {@code location [lat, lng]} is a GPS fix; lines starting with # are skipped. For every call it prints what the page gets:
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

    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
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
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        // the media player plays whatever url it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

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
            } else if (name.equals("location")) {
                JsonArray at = JsonParser.parseString(rest).getAsJsonArray();
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(at.get(0).getAsDouble());
                fix.setLongitude(at.get(1).getAsDouble());
                fix.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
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
            serve(main);
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    // Android's part for what the activity started for a result: a permission request gets what is granted,
    // an activity of the app runs until it finishes and its result is handed back.
    private void serve(Activity activity) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                String[] names = intent.getStringArrayExtra(PERMISSION_NAMES);
                int[] results = new int[names.length];
                for (int i = 0; i < names.length; i++) {
                    results[i] = activity.checkSelfPermission(names[i]);
                }
                Intent answer = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, answer);
            } else if (intent.getComponent() == null) {
                // the camera, file chooser or settings page: nothing of the app's, handed back cancelled
                System.out.println("  start: " + intent);
                shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
            } else {
                System.out.println("  start: " + intent);
                Activity child = Robolectric.buildActivity(type(intent, Activity.class), intent).setup().get();
                for (int i = 0; i < 700 && !child.isFinishing(); i++) {
                    serve(child);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                shadowOf(activity).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            }
        }
    }

    // Android's part for started and stopped services: they are created, started and destroyed.
    private void runServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            ServiceController<? extends Service> service = services.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService(type(intent, Service.class), intent).create();
                services.put(intent.getComponent(), service);
            }
            service.startCommand(0, 1);
        }
        while ((intent = application.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
            }
        }
    }

    private static <T> Class<? extends T> type(Intent intent, Class<T> kind) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
