/*
 * Exercises MainActivity's WebView shell under Robolectric: which H5 page it loads from stored
 * preferences or a push payload, how it routes links, and each call of the JsBridge object the
 * page reaches under the name "Android". Tests take the bridge from the shadow WebView, then drive
 * permission prompts, scan dialogs and chooser results through helpers. These helpers grant or
 * deny the last request and idle the main looper so that posted work runs. What the page would
 * receive is read back as the last loaded URL or the last evaluated JavaScript. setUp clears the
 * static exitPending flag, because it outlives each activity.
 */
package uni.UNI683BE87.activity;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import bean.UserInfo;
import prefs.UserPreference;
import uni.UNI683BE87.R;
import uni.UNI683BE87.service.LocationService;
import utils.MacCodec;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base of every H5 page; expected URLs are this prefix plus a module path.
     */
    private static final String H5 = "https://app.example/h5/happy-workers-app-v3/";
    private Application app;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static, so it would carry a pending back press over from an earlier test; reset so the
        // first press always shows the toast.
        MainActivity.exitPending = false;
    }

    private MainActivity start() { return start(null); }

    private MainActivity start(Intent intent) {
        // A null intent lets Robolectric supply a default launch intent, which is the case with no
        // push payload.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static MainActivity.JsBridge bridge(MainActivity a) {
        return (MainActivity.JsBridge) shadowOf(a.webView).getJavascriptInterface("Android");
    }

    private static String lastUrl(MainActivity a) { return shadowOf(a.webView).getLastLoadedUrl(); }

    private static String lastJs(MainActivity a) { return shadowOf(a.webView).getLastEvaluatedJavascript(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Only valid after a permission was requested; with no request, getLastRequestedPermission
     * gives null and this throws.
     */
    private static String asked(MainActivity a) { return shadowOf(a).getLastRequestedPermission().requestedPermissions[0]; }

    // 同意最近一次权限申请
    private void grantLastRequest(MainActivity a) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Robolectric never answers a permission request on its own, so the helper grants the
        // permissions on the shadow app for later checks and then calls the result method by hand.
        shadowOf(app).grantPermissions(req.requestedPermissions);
        // 全部为 0 = PERMISSION_GRANTED
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[req.requestedPermissions.length]);
        idle();
    }

    // 拒绝最近一次权限申请
    private static void denyLastRequest(MainActivity a) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        int[] denied = new int[req.requestedPermissions.length];
        // Every entry is PERMISSION_DENIED, so the activity sees a full refusal.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, denied);
        idle();
    }

    private static AlertDialog latestDialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    // 扫码框输入，确定或取消
    private static void scan(String text, boolean ok) {
        idle();
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    // 启动 / 推送
    @Test
    public void startLoadsLoginOrIndexPage() {
        // Each start() builds a new activity, which reads preferences afresh. No stored user gives
        // the login page. A stored baseUser:info gives index-module-symbol without "/#/". A stored
        // skin version picks normal or symbol, with "/#/".
        assertEquals(H5 + "login-module-symbol", lastUrl(start()));
        UserPreference.putObject(app, "{\"id\":1}", "baseUser:info");
        assertEquals(H5 + "index-module-symbol", lastUrl(start()));
        UserPreference.putObject(app, "happyworker-normal", "happyworker-skin-version");
        assertEquals(H5 + "index-module-normal/#/", lastUrl(start()));
        UserPreference.putObject(app, "happyworker-symbol", "happyworker-skin-version");
        assertEquals(H5 + "index-module-symbol/#/", lastUrl(start()));
    }

    @Test
    public void pushPayloadLoadsItsUrl() {
        MainActivity a = start(new Intent(app, MainActivity.class).putExtra("payload", "{\"url\":\"https://app.example/n1\"}"));
        assertEquals("https://app.example/n1", lastUrl(a));
        // newIntent goes to the running activity, so a second push replaces the page without a
        // restart.
        controller.newIntent(new Intent().putExtra("payload", "{\"url\":\"https://app.example/n2\"}"));
        assertEquals("https://app.example/n2", lastUrl(a));
    }

    // 本站的链接在 WebView 中打开，其他网站的交给系统
    @Test
    public void linksToOtherSitesOpenOutside() {
        MainActivity a = start();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // A link under H5 is taken over (true) and loaded in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, H5 + "index-module-symbol/#/"));
        assertEquals(H5 + "index-module-symbol/#/", lastUrl(a));
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "https://other.example/page"));
        // A link to another site is also taken over, but the WebView stays on its page and an
        // ACTION_VIEW intent hands the link to the system.
        assertEquals(H5 + "index-module-symbol/#/", lastUrl(a));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/page", browser.getDataString());
    }

    // 页面接口在 JavaBridge 线程调用：提示框、提示和页面结果都在主线程完成
    @Test
    public void bridgeCallsFromTheBridgeThread() throws Exception {
        MainActivity a = start();
        MainActivity.JsBridge b = bridge(a);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Calls the bridge off the main thread, as a page would; any exception from touching views
        // on this thread is caught by the handler below and fails the test.
        Thread bridgeThread = new Thread(() -> {
            b.actionBleBindDevice("12345", 1);
            b.showAlert("hello");
            b.doChangeScreenLight("120");
        });
        bridgeThread.setUncaughtExceptionHandler((t, e) -> failure.set(e));
        bridgeThread.start();
        // join, then idle, so the work the bridge posted to the main thread has run before the
        // checks.
        bridgeThread.join();
        idle();
        assertNull(failure.get());
        // For this bind request the page is answered with JavaScript that carries 绑定失败.
        assertTrue(lastJs(a), lastJs(a).contains("绑定失败"));
        assertEquals("hello", shadowOf(latestDialog()).getMessage());
        assertEquals("当前屏幕亮度：120", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationDialogWhenOff() {
        // Notifications are turned off before start, so the dialog comes up during creation.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity a = start();
        Dialog goSetting = null;
        // Finds the dialog that has the go-to-settings view; if there is none, goSetting stays
        // null and the click below throws, failing the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.tv_go_set) != null) goSetting = d;
        }
        goSetting.findViewById(R.id.tv_go_set).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        // The settings intent names this app's package in the standard APP_PACKAGE extra.
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    // 存取 / 用户
    @Test
    public void dataRoundTripAndUserInfo() {
        MainActivity.JsBridge b = bridge(start());
        // setDataToApp returns true once the value is stored, and getDataFromApp reads it back by
        // the same key.
        assertTrue(b.setDataToApp("happy-key", "some value"));
        assertEquals("some value", b.getDataFromApp("happy-key"));

        // getUserInfo returns the stored UserInfo as JSON, so the token shows up as a JSON field.
        UserPreference.putObject(app, new Gson().fromJson("{\"token\":\"tok-123\"}", UserInfo.class), "userinfo");
        assertTrue(b.getUserInfo().contains("\"token\":\"tok-123\""));
    }

    @Test
    public void logoutLeadsToLoginPage() {
        UserPreference.putObject(app, "{\"id\":1}", "baseUser:info");
        MainActivity a = start();
        assertTrue(lastUrl(a).contains("index-module"));
        // After onLogout a fresh start lands on the login page again, so the stored user has been
        // cleared.
        bridge(a).onLogout();
        assertEquals(H5 + "login-module-symbol", lastUrl(start()));
    }

    @Test
    public void appVersionAndStablePushIds() {
        MainActivity.JsBridge b = bridge(start());
        assertEquals("1.0", b.getAppVersion());
        String jpush = b.getRegistrationID();
        assertFalse(TextUtils.isEmpty(jpush));
        // Two calls give the same id, so the id is kept rather than made anew on each call.
        assertEquals(jpush, b.getRegistrationID());
        String getui = b.getGtPushRegistrationID();
        assertFalse(TextUtils.isEmpty(getui));
        assertEquals(getui, b.getGtPushRegistrationID());
    }

    // 设备能力
    @Test
    public void gpsStateAndFix() {
        MainActivity a = start();
        MainActivity.JsBridge b = bridge(a);
        // "1" asks for location permission; only after the grant is LocationService started.
        assertTrue(b.setGPSState("1"));
        grantLastRequest(a);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services but does not run them, so the service is built from
        // the recorded intent and started by hand.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create();
        service.startCommand(0, 1);
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.3);
        fix.setLongitude(114.17);
        // The fix goes to the listener the service registered, and the bridge then reports it as
        // JSON.
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertTrue(b.getGpsInfo().contains("\"latitude\":22.3,\"longitude\":114.17"));

        assertTrue(b.setGPSState("0"));
        // "0" stops the same service component that "1" started.
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        // Destroying the service removes its location listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void screenLight() {
        MainActivity a = start();
        bridge(a).doChangeScreenLight("120");
        assertEquals(120, MainActivity.getScreenBrightness(a));
        // 120 on the 0–255 scale becomes 120 / 255 ≈ 0.47 on the window's 0–1 brightness.
        assertEquals(120 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void phoneCalling() {
        MainActivity a = start();
        MainActivity.JsBridge b = bridge(a);
        // An empty number gives a toast and asks for no permission.
        b.doPhoneCalling("");
        idle();
        assertEquals("電話號碼錯誤", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getLastRequestedPermission());

        b.doPhoneCalling("10086");
        assertEquals(CALL_PHONE, asked(a));
        grantLastRequest(a);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // After the grant the activity opens the dialer (ACTION_DIAL), not a direct call, with a
        // tel: URI.
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void nfcInfo() {
        MainActivity a = start();
        MainActivity.JsBridge b = bridge(a);
        // Without the NFC system feature the bridge answers the fixed text NotHaveNFC.
        assertEquals("NotHaveNFC", b.getNFCInfo());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        b.getNFCInfo();
        // Once NFC exists and is on, asking for info enables foreground dispatch on this activity.
        assertEquals(a, shadowOf(adapter).getEnabledActivity());

        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xa1, 0x2b, 0x3c}, new int[0], new Bundle[0], 0L);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // The tag id bytes come back as hex; lower-casing makes the check ignore letter case.
        assertEquals("04a12b3c", b.getNFCInfo().toLowerCase());
        b.clearNFCInfo();
        // clearNFCInfo drops the stored tag id, so the next read is empty.
        assertTrue(TextUtils.isEmpty(b.getNFCInfo()));
    }

    // 扫码
    @Test
    public void qrCodeGivesTypedTextOrFailed() {
        MainActivity a = start();
        bridge(a).doQRCode();
        assertEquals(CAMERA, asked(a));
        grantLastRequest(a);
        scan("HELLO-42", true);
        // A scanned value goes to getScanValue in double quotes; a cancel sends 'FAILED' in single
        // quotes.
        assertEquals("javascript:getScanValue(\"HELLO-42\")", lastJs(a));
        // The camera permission is already granted, so this second call opens the scan box without
        // a prompt.
        bridge(a).doQRCode();
        scan("", false);
        assertEquals("javascript:getScanValue('FAILED')", lastJs(a));
    }

    @Test
    public void bleQrcodeGivesCodeAndMac() {
        // Granted before start, so actionBleQrcode opens the scan box without a permission
        // request.
        shadowOf(app).grantPermissions(CAMERA);
        MainActivity a = start();
        bridge(a).actionBleQrcode();
        scan("000000123456", true);
        // Twelve hex digits count as a MAC: the code is MacCodec's decimal form and mac is the
        // scanned text.
        assertEquals("javascript:receiveBleDeviceCode('{\"code\":\"" + MacCodec.toCode("000000123456")
                + "\",\"mac\":\"000000123456\"}')", lastJs(a));

        bridge(a).actionBleQrcode();
        scan("AB12345", true);
        // Text that is not a MAC is passed on as the code, with an empty mac.
        assertEquals("javascript:receiveBleDeviceCode('{\"code\":\"AB12345\",\"mac\":\"\"}')", lastJs(a));
        bridge(a).actionBleQrcode();
        scan("", false);
        assertEquals("javascript:receiveBleDeviceCode('FAILED')", lastJs(a));
    }

    // 拍照 / 选择文件
    @Test
    public void takePictureOpensCamera() {
        MainActivity a = start();
        bridge(a).doTakePictureOrOpenAlbum();
        // Item 0 of the choice dialog is the camera; it first asks for camera permission.
        shadowOf(latestDialog()).clickOnItem(0);
        assertEquals(CAMERA, asked(a));
        grantLastRequest(a);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent carries an output Uri, so the picture is written to a known place.
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void fileInputChoosesFile() {
        MainActivity a = start();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        AtomicReference<Uri[]> got = new AtomicReference<>();
        chrome.onShowFileChooser(a.webView, got::set, null);
        // Item 1 opens the system chooser for a file.
        shadowOf(latestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        // The picked Uri comes back in the result's data and is passed to the page's callback as a
        // one-item array.
        shadowOf(a).receiveResult(chooser.intent, MainActivity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertArrayEquals(new Uri[]{picked}, got.get());

        got.set(null);
        chrome.onShowFileChooser(a.webView, got::set, null);
        // Cancelling the dialog still answers the callback, with an empty array rather than null,
        // so the page's file input is released.
        latestDialog().cancel();
        idle();
        assertEquals(0, got.get().length);

        // 拍照但拒绝相机权限：本次选择也要结束
        got.set(null);
        chrome.onShowFileChooser(a.webView, got::set, null);
        shadowOf(latestDialog()).clickOnItem(0);
        denyLastRequest(a);
        // A denied camera request also ends the selection with an empty array.
        assertEquals(0, got.get().length);
    }

    @Test
    public void lockPageFileInputTakesPhoto() {
        shadowOf(app).grantPermissions(CAMERA);
        MainActivity a = start();
        // On the lock page the file input goes straight to the camera, with no choice dialog.
        a.webView.loadUrl(H5 + "bluetooth-lock-module-symbol/#/");
        AtomicReference<Uri[]> got = new AtomicReference<>();
        shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, got::set, null);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The result has no data; the page receives the output Uri set earlier, a FileProvider
        // content Uri.
        shadowOf(a).receiveResult(camera, MainActivity.RESULT_OK, null);
        idle();
        assertTrue(got.get()[0].toString().startsWith("content://uni.UNI683BE87.fileprovider/"));

        // Android 7-10 也用 FileProvider 的 content:// Uri，不能交出 file:// Uri
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        // SDK_INT 29 makes the activity take the Android 10 branch when it builds the camera Uri.
        try {
            shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, got::set, null);
        } finally {
            // Set back to 35 in finally, so that even a failing call leaves later tests at that
            // level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
    }

    // 返回键
    @Test
    public void backPressedTwiceExits() {
        MainActivity a = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed (true), does not exit, and shows the toast.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Three seconds passes the two-second window, so the flag is cleared again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(MainActivity.exitPending);   // 2 秒后重新计

        // Starts a new pair; the call inside the try below is the second press within the window,
        // which calls System.exit(0).
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        SecurityManager old = System.getSecurityManager();
        // checkExit throws instead of stopping the JVM, and the other checks allow everything, so
        // the test can see the exit status.
        System.setSecurityManager(new SecurityManager() {   // 拦下 System.exit
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // The activity is already finishing when exit is called.
        assertTrue(a.isFinishing());
    }
}
