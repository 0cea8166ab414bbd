/*
 * Hosts one WebView that runs the H5 app and exposes native services to its pages through a
 * JsBridge object registered under the name "Android". Page calls arrive on the WebView's bridge
 * thread and start native work: BLE dialog activities or a direct BLE connection, QR scans, the
 * location service, NFC reads, photo or file picking, dialling and audio playback. Results go back
 * to the page through evaluateJavascript calls to fixed page functions such as
 * callBleConnectResult or getScanValue. Fields such as macAddress, connectType, connectedDevice,
 * scanType and the file chooser callbacks carry a request across the permission callback, activity
 * result or BLE callback that finishes it, so they must be set before the step that reads them.
 */
package uni.UNI683BE87.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.igexin.sdk.PushManager;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import bean.BleResult;
import bean.LocationData;
import bean.PushAction;
import bean.PushMessage;
import bean.ToastInfo;
import bean.UserInfo;
import display.ScreenStyle;
import grant.SelfPermission;
import permission.NotificationChecker;
import permission.PermissionRequester;
import picker.PhotoSheet;
import prefs.UserPreference;
import push.PushState;
import utils.BrightnessUtil;
import utils.LoadingDialog;
import utils.CountDownHelper;
import utils.LogUtil;
import utils.MacCodec;
import utils.NfcHelper;
import utils.StringUtil;
import utils.ToastUtil;

import uni.UNI683BE87.R;
import uni.UNI683BE87.service.LocationService;

/**
 * 应用主页面 负责页面加载webview，以及调起Native提供的服务
 */
public class MainActivity extends BaseAct implements View.OnClickListener, PhotoSheet.Listener, CountDownHelper.Callback {
    /**
     * Its visible text doubles as toggle state: onClick compares it with the start label to decide
     * whether to start or stop LocationService, and swaps the label each time.
     */
    public TextView locationView;                     //定位服务按钮
    public WebView webView;                           //HTML视图控件
    public MediaPlayer player;
    public String phoneNumber;
    /**
     * Static, so it outlives a single activity instance; handleBackPress sets it on the first back
     * press, exitHandler clears it two seconds later, and a second press while it is true ends the
     * app.
     */
    public static boolean exitPending = false;

    //nfc
    public NfcHelper nfcHelper;                       //NFC 操作帮助
    /**
     * Set true when an NFC tag arrives in onNewIntent and false when a push payload carries a URL;
     * no shown code reads it.
     */
    public static boolean tagMode = true;

    //蓝牙服务及特征UUID
    public static String serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * The lock's service and characteristic UUIDs: enableNotification subscribes on notifyUuid and
     * sendOpenCommand writes to writeUuid, both under serviceUuid. They are static and not final,
     * so changing one affects every later connection.
     */
    public static String writeUuid = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static String notifyUuid = "0000fff3-0000-1000-8000-00805f9b34fb";

    //定位服务
    public Intent locationIntent;

    //蓝牙连接数据
    public BleDevice connectedDevice;
    /**
     * Colon-form MAC for the direct BLE flow. callBleConnection assigns it only when the page
     * passes a 12-character string without colons; otherwise the value from the previous call
     * remains. connectBluetooth, sendOpenCommand and notifyResult read it later.
     */
    public String macAddress;
    /**
     * Device type of the pending direct connection, -1 until callBleConnection sets it. A value of
     * 1 makes connectDevice show a loading toast and report success as soon as it connects; any
     * other value goes on to notification, MTU and the open command.
     */
    public int connectType = -1;

    /**
     * Chooses which page function gets the next scan result, SCAN_FOR_MESSAGE or SCAN_FOR_BLE. It
     * is stored before the camera permission request, so onRequestPermissionsResult can restart
     * the scan with the same target.
     */
    public int scanType = 0;

    //开锁计时
    public CountDownHelper timer;

    /**
     * True when the last URL seen by PageClient contains "test" (when a page finishes) or "video"
     * (when a link is overridden); no shown code reads it.
     */
    public boolean videoPage = false;


    /**
     * Request code for LoginAct, which starts after logout from the back title button;
     * onActivityResult finishes this activity on result code 0 and otherwise loads the login page.
     */
    private final static int NFC_SEARCH_CODE = 100;
    private final static int FILE_CHOOSER_RESULT_CODE = 500;
    /*调用相机相关*/
    private final static int CAMERA_CHOOSER_RESULT_CODE = 600;
    /**
     * When this request returns, any pending chooser callback is answered with an empty value; a
     * denied permission under this code shows a storage message.
     */
    private final static int FILE_CHOOSER_SETTING = 1000;
    private final static int PERMISSION_LOCATION_REQUEST_CODE = 1001;
    private final static int PERMISSION_SCAN_REQUEST_CODE = 1003;
    private final static int ALBUM_CAMERA_REQUEST_CODE = 1002;
    /**
     * Used both as the permission request code for the BLE permission set and as the activity
     * request code whose result carries a BleResult extra under "result".
     */
    private final static int BLE_SEARCH_CODE = 10000;
    private final static int PERMISSION_CALLING_REQUEST_CODE = 1005;

    /**
     * Passed into ScanTask as its requestCode. ScanSuccessTask and ScanFailTask compare it with
     * SCAN_FOR_MESSAGE to pick getScanValue, and treat every other value as a device scan answered
     * through receiveBleDeviceCode.
     */
    public final static int SCAN_FOR_MESSAGE = 0;
    public final static int SCAN_FOR_BLE = 1;

    /**
     * Single-URI callback. The shown chooser path only sets filePathCallbacks, but every result
     * path still checks this one too. Each callback is given a value once, even an empty one, and
     * then set to null, because WebView opens no new chooser until the pending one is answered.
     */
    public ValueCallback<Uri> filePathCallback;
    public ValueCallback<Uri[]> filePathCallbacks;

    /**
     * Output URI handed to the camera by openCamera or openCameraWithFile; handleChooserResult
     * passes it to the page on RESULT_OK. It is never cleared, so it keeps the last capture
     * target.
     */
    public Uri cameraImageUri; //保存拍照图片的uri
    /**
     * Any message clears exitPending. handleBackPress posts message 0 with a 2000 ms delay, which
     * opens the two-second window for the second press. The no-argument Handler binds to the
     * looper of the thread that constructs the activity.
     */
    public Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            exitPending = false;
        }
    };

    /**
     * Page JavaScript calls these methods on the WebView's bridge thread, not the main thread.
     * Work that touches dialogs or the WebView goes through runOnUiThread, as in showAlertDialog,
     * notifyResult and showAlert, while the dialog activities are started directly.
     */
    public class JsBridge {
        @JavascriptInterface
        public void actionBleBindDevice(String macOrTheCode,int deviceType) {

            LogUtil.log("actionBleBindDevice",""+deviceType);

            // Empty input only shows a toast; nothing is reported back to the page in this case.
            if (StringUtil.isEmpty(macOrTheCode)) {

                ToastUtil.show(MainActivity.this,"設備MAC地址為空");

            } else {
                // Only 12-character input is accepted. For example "001122334455" has no colon, so
                // it goes through StringUtil.formatMac before dispatch. Any other length shows an
                // error dialog and reports failure through notifyResult.
                if (macOrTheCode.length() == 12) {
                    if (!macOrTheCode.contains(":")) {
                        macOrTheCode = StringUtil.formatMac(macOrTheCode);
                    }

                    // deviceType picks the dialog activity: 1 goes to DialogLoRaWanAct, 3 to
                    // DialogLoRaBle4SAct and any other value to DialogOmniAct, each with the
                    // action "bind".
                    if (deviceType == 1) {
                        DialogLoRaWanAct.launch(MainActivity.this, macOrTheCode, deviceType, "bind");
                    } else if(deviceType == 3){
                        DialogLoRaBle4SAct.launch(MainActivity.this, macOrTheCode, deviceType, "bind");
                    }else {
                        DialogOmniAct.start(MainActivity.this, macOrTheCode, deviceType, "bind");
                    }

                } else {
                    showAlertDialog("設備MAC地址有誤！");
                    // notifyResult always builds a "collection" result, so this failure reaches
                    // the page through callBleConnectResult and not through a bind callback.
                    notifyResult(false, "绑定失败");
                }
            }
        }

        @JavascriptInterface
        public void actionBleUnlock(String macOrTheCode, int deviceType) {
            if (StringUtil.isEmpty(macOrTheCode)) {
                ToastUtil.show(MainActivity.this,"設備MAC地址為空");
            } else {
                if (!macOrTheCode.contains(":")) {
                    macOrTheCode = StringUtil.formatMac(macOrTheCode);
                }

                if (deviceType == 1) {
                    DialogLoRaWanAct.launch(MainActivity.this, macOrTheCode, deviceType, "open");
                } else if(deviceType == 3){
                    // A type 3 unlock ignores macOrTheCode. It reuses the device, MAC and
                    // connectType left by a successful callBleConnection, and it does nothing if
                    // no connection has succeeded yet.
                    if (connectedDevice != null) {
                        LogUtil.log("mBleDevice", new Gson().toJson(connectedDevice));
                        DialogLoRaBle4SAct.launchWithDevice(MainActivity.this, connectedDevice, macAddress, "open",connectType);

                    }
                }else {
                    DialogOmniAct.start(MainActivity.this, macOrTheCode, deviceType, "open");
                }
            }
        }

        @JavascriptInterface
        public void actionBleLockState(String macOrTheCode, int deviceType) {
            if (StringUtil.isEmpty(macOrTheCode)) {
                ToastUtil.show(MainActivity.this,"設備MAC地址為空");
            } else {
                if (!macOrTheCode.contains(":")) {
                    macOrTheCode = StringUtil.formatMac(macOrTheCode);
                }

                if (deviceType == 1) {
                    DialogLoRaWanAct.launch(MainActivity.this, macOrTheCode, deviceType, "querystate");
                } else if(deviceType == 3){
                    DialogLoRaBle4SAct.launch(MainActivity.this, macOrTheCode, deviceType, "querystate");
                }else {
                    DialogOmniAct.start(MainActivity.this, macOrTheCode, deviceType, "querystate");
                }
            }
        }

        @JavascriptInterface
        public void actionBleBindCard(String macOrTheCode, int cardNumber,  String cardId) {

            // macOrTheCode must not be null here, because contains is called on it before any
            // check.
            if(!macOrTheCode.contains(":")){
                macOrTheCode = StringUtil.formatMac(macOrTheCode);
            }

            LogUtil.log("绑卡 卡号：" + cardId + "  MAC:" + macOrTheCode);
            if (StringUtil.isEmpty(cardId)) {
                ToastUtil.show(MainActivity.this,"卡号为空");
            } else {
                DialogLoRaWanBindCardAct.start(MainActivity.this, macOrTheCode, cardNumber, cardId);
            }
        }

        @JavascriptInterface
        public void actionBleClearCardData(String macOrTheCode, int cardNumber,  int areaNumber) {
            if(!macOrTheCode.contains(":")){
                macOrTheCode = StringUtil.formatMac(macOrTheCode);
            }

            LogUtil.log("清理数据 扇区号：" + areaNumber);
            // Sector numbers 0 through 7 are accepted; for example 8 or -1 only shows the sector
            // error toast and starts nothing.
            if (areaNumber < 0 || areaNumber > 7) {
                ToastUtil.show(MainActivity.this,"扇区号错误");
            } else {
                DialogLoRaWanClearCardAct.launch(MainActivity.this, macOrTheCode, cardNumber, areaNumber);
            }
        }

        @JavascriptInterface
        public void actionBleChangeDevice(String macOrTheCode, int cardNumber,  String data) {
            if(!macOrTheCode.contains(":")){
                macOrTheCode = StringUtil.formatMac(macOrTheCode);
            }

            LogUtil.log("更换设备 MAC:" + macOrTheCode + "   jsonString：" + data);
            if (StringUtil.isEmpty(data)) {
                ToastUtil.show(MainActivity.this,"卡数据为空");
            } else {
                DialogLoRaWanChangeDeviceAct.launch(MainActivity.this, macOrTheCode, cardNumber, data);
            }
        }

        @JavascriptInterface
        public void actionBleQrcode() {
            // Set before the permission check so that, if the request has to be shown,
            // onRequestPermissionsResult rescans with SCAN_FOR_BLE.
            scanType = SCAN_FOR_BLE;
            if (SelfPermission.check(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                PermissionRequester.request(MainActivity.this, new String[]{
                        Manifest.permission.CAMERA}, PERMISSION_SCAN_REQUEST_CODE);
            } else {
                scanQrCode(scanType);
            }
        }

        @JavascriptInterface
        public void clearNFCInfo() {
            UserPreference.get(MainActivity.this).clearNfc();
        }

        @JavascriptInterface
        public String getNFCInfo() {
            // Returns "NotHaveNFC" when there is no NFC hardware and "NotOpenNFC" when the adapter
            // is off. Otherwise it turns on foreground dispatch and returns the card ID that
            // onNewIntent last stored. The read itself happens later in onNewIntent, so the page
            // must call again after a tag is scanned to get its ID.
            if (hasNfcFeature(MainActivity.this)) {
                // Obtain NFC data
                if (nfcHelper == null) {
                    // Created on the first call only. onResume and onPause check nfcHelper !=
                    // null, so NFC dispatch is not managed until the page has asked for NFC info.
                    nfcHelper = new NfcHelper(MainActivity.this);
                }
                if (NfcHelper.adapter.isEnabled()) {
                    NfcHelper.adapter.enableForegroundDispatch(MainActivity.this, NfcHelper.pendingIntent, NfcHelper.filters, NfcHelper.techLists);
                } else {
                    return "NotOpenNFC";
                }
            } else {
                //phone hasn't nfc module
                return "NotHaveNFC";
            }
            return UserPreference.get(MainActivity.this).getNfc();
        }

        @JavascriptInterface
        public String getRegistrationID() {
            // A non-empty ID from the SDK is saved first and the saved value is returned, so the
            // page still gets the last known ID when the SDK has none yet. getGtPushRegistrationID
            // and onResume follow the same rule.
            String rid = JPushInterface.getRegistrationID(MainActivity.this);
            if (!"".equals(rid)) {
                UserPreference.get(MainActivity.this).setJPushId(rid);
                Log.e("UserPreference", "registrationID = " + rid);
            }
            String registrationId = UserPreference.get(MainActivity.this).getJPushId();
            return registrationId;
        }

        @JavascriptInterface
        public String getGtPushRegistrationID() {
            String rid = PushManager.getInstance().getClientid(MainActivity.this);
            if (!"".equals(rid)) {
                UserPreference.get(MainActivity.this).setGtPushId(rid);
                Log.e("UserPreference", "registrationID = " + rid);
            }
            String registrationId = UserPreference.get(MainActivity.this).getGtPushId();
            return registrationId;
        }

        @JavascriptInterface
        public boolean setGPSState(String actionString) {
            LogUtil.log("setGPSState state = " + actionString);
            try {
                // "1" starts location tracking and any other string stops it. The method returns
                // false only when an exception is thrown, so true does not mean the permission was
                // granted.
                if(actionString.equals("1")){
                    String[] permessionArr = new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.WRITE_SETTINGS,
                        };
                    List<String> requestPermissions = new ArrayList<>(Arrays.asList(permessionArr));
                    // SCHEDULE_EXACT_ALARM joins the request only on API 33 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPermissions.add(Manifest.permission.SCHEDULE_EXACT_ALARM);
                    }

                    // Only coarse location decides whether to ask. When it is already granted
                    // tracking starts at once; otherwise the result under
                    // PERMISSION_LOCATION_REQUEST_CODE leads to startLocation or to the settings
                    // dialog in onRequestPermissionsResult.
                    if (SelfPermission.check(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        PermissionRequester.request(MainActivity.this,  requestPermissions.toArray(new String[0]), PERMISSION_LOCATION_REQUEST_CODE);
                    } else {
                        startLocation();
                    }
                }else {
                    stopLocation();
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public void actionPlayOnlineMusic(String url) {
            LogUtil.log("actionPlayMusic actionPlayMusic url = " + url);
            if (StringUtil.isEmpty(url)) {
                ToastUtil.show(MainActivity.this, "無法播放");
            } else {
                // One player is created on first use and reused. Its completion listener resets it
                // to the idle state so that the next setDataSource call is accepted.
                if (player == null) {
                    player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            LogUtil.log("actionPlayMusic onCompletion");
                            player.reset();//初始化播放器
                        }
                    });
                }
                // A track still playing is stopped and reset first, because setDataSource is only
                // allowed in the idle state.
                if (player.isPlaying()) {
                    player.stop();
                    player.reset();//初始化播放器
                }

                try {
                    player.setDataSource(url);
                    // prepare is synchronous, so the bridge thread waits here until the stream is
                    // buffered.
                    player.prepare();//缓冲
                    player.start();//开始或恢复播放
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reset on any failure returns the player to idle, so a later URL can still
                    // be played.
                    player.reset();//回到初始状态，下次还能播放
                    ToastUtil.show(MainActivity.this, "無法播放");
                }
            }
        }

        @JavascriptInterface
        public String getGpsInfo() {
            // Reads whatever is stored under "GPS" and serialises it with Gson; if nothing is
            // stored the page gets the text "null".
            LocationData locationData = (LocationData) UserPreference.getObject(MainActivity.this, "GPS");
            return new Gson().toJson(locationData);
        }

        @JavascriptInterface
        public void callBleConnection(String macOrTheCode, int disableToast, int deviceType) {
            LogUtil.log("callBleConnection", "" + deviceType);
            LogUtil.log("callBleConnection", "" + disableToast);

            if (StringUtil.isEmpty(macOrTheCode)) {

                ToastUtil.show(MainActivity.this,"設備MAC地址為空");

            } else {
                // The MAC is formatted into macAddress, which connectDevice reads after the
                // permission round trip.
                if (macOrTheCode.length() == 12) {
                    if (!macOrTheCode.contains(":")) {
                        macAddress = StringUtil.formatMac(macOrTheCode);
                    }

                    LogUtil.log("callBleConnection", macAddress);
                    LogUtil.log("callBleConnection", macOrTheCode);

                    // Only disableToast 3 starts a connection and copies deviceType into
                    // connectType; any other value ends the call after logging.
                    if (disableToast == 3) {
                        connectType = deviceType;

                        //开始蓝牙连接
                        startBleConnect();
                    }
                } else {
                    showAlertDialog("設備MAC地址有誤！");
                    notifyResult(false, "連接失敗，請稍後重試!");
                }
            }
        }

        @JavascriptInterface
        public void doChangeScreenLight(String actionString) {
            // BrightnessUtil applies the page's value, and the toast reads the system brightness
            // setting back through getScreenBrightness.
            BrightnessUtil.set(MainActivity.this, actionString);
            ToastUtil.show(MainActivity.this, "当前屏幕亮度：" + getScreenBrightness(MainActivity.this));
        }

        @JavascriptInterface
        public void doTakePictureOrOpenAlbum() {
            PhotoSheet.show(MainActivity.this, MainActivity.this, null);
        }

        @JavascriptInterface
        public void doQRCode() {
            scanType = SCAN_FOR_MESSAGE;
            if (SelfPermission.check(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                PermissionRequester.request(MainActivity.this, new String[]{
                        Manifest.permission.CAMERA}, PERMISSION_SCAN_REQUEST_CODE);
            } else {
                scanQrCode(scanType);
            }
        }

        @JavascriptInterface
        public String getDataFromApp(String key) {
            // Reads the object stored under key and casts it to String.
            return (String) UserPreference.getObject(MainActivity.this, key);
        }

        @JavascriptInterface
        public boolean setDataToApp(String key, String data) {
            try {
                // putObject takes the value before the key, the same order onCreate uses for
                // "messagePayload"; false is returned only when storing throws.
                UserPreference.putObject(MainActivity.this, data, key);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public void doPhoneCalling(String tel) {
            LogUtil.log("doPhoneCalling phone = " + tel);
            // Kept on the activity because the permission result arrives later in
            // onRequestPermissionsResult, which dials this number once CALL_PHONE is granted.
            phoneNumber = tel;
            if (StringUtil.isEmpty(phoneNumber)) {
                ToastUtil.show(MainActivity.this, "電話號碼錯誤");
            } else {
                // CALL_PHONE is requested on every call, even when already granted; the dial
                // happens in the permission callback.
                requestCallPermission();
            }
        }

        @JavascriptInterface
        public String getAppVersion() {
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            return packageInfo.versionName;
        }

        @JavascriptInterface
        public String getUserInfo() {
            // Returns the stored "userinfo" object as JSON, or "null" if none is stored.
            UserInfo currentUserInfo = (UserInfo) UserPreference.getObject(MainActivity.this, "userinfo");
            return new Gson().toJson(currentUserInfo);
        }

        /**
         * Clears the stored login data only; where to go next is left to the page.
         */
        @JavascriptInterface
        public void onLogout() {
            //@JavascriptInterface 暴露给H5界面的方法
            UserPreference.get(MainActivity.this).logout();
        }

        @JavascriptInterface
        public void callTimeout() {
        }

        /**
         * Shows a two-button alert; both buttons only close it and nothing is returned to the
         * page.
         */
        @JavascriptInterface
        public void showAlert(String msg) {
            // 页面接口在 JavaBridge 线程调用，对话框要在主线程创建
            runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this).setTitle("提示").setMessage(msg).setIcon(R.mipmap.ic_launcher).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create().show());
        }
    }

    //加载完后的回调
    public class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) { // 页面加载完后回调

            // Closes the loading dialog that onCreate shows after its first loadUrl; this runs
            // after every page that finishes.
            LoadingDialog.get(MainActivity.this).dismiss();
            //是否是视频上传页面
            if(!TextUtils.isEmpty(url)){
                // When a page finishes, videoPage follows "test" in the URL, while the override
                // methods below set it from "video"; the last event wins.
                videoPage = url.contains("test");
            }
            super.onPageFinished(view, url);
        }

        // 拦截 URL 加载,有时用户点击网页链接,同时我们也可以重写这个方法
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Other hosts are handed to the system. Same-host links are loaded by the WebView
            // itself, and returning true stops the default load so the page is not loaded twice.
            if (openElsewhere(view, uri)) {
                return true;
            }
            // 本地加载界面
            if(!TextUtils.isEmpty(url)){
                videoPage = url.contains("video");
            }
            view.loadUrl(url);
            return true;
        }

        /**
         * From API 24 the WebView calls this request-based overload instead of the string one;
         * both follow the same rules.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (openElsewhere(view, request.getUrl())) {
                return true;
            }

            // 本地加载界面
            if(!TextUtils.isEmpty(url)){
                videoPage = url.contains("video");
            }

            view.loadUrl(url);
            return true;
        }

        // 其他网站的链接交给系统打开，不在这个开放了 Android 接口的 WebView 中加载
        public final boolean openElsewhere(WebView view, Uri uri) {
            // The link stays in the WebView when there is no current page or the hosts match. A
            // link to the same host as the current page stays; a link to any other host, or a URI
            // with no host such as tel:, goes to ACTION_VIEW.
            String pageUrl = view.getUrl();
            if (pageUrl == null || TextUtils.equals(Uri.parse(pageUrl).getHost(), uri.getHost())) {
                return false;
            }
            try {
                // Returns true even when no app handles the URI, so the link is dropped after
                // logging and is not loaded in the WebView.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                LogUtil.log("无法打开链接：" + uri);
            }
            return true;
        }
    }

    public class ChromeClient extends WebChromeClient {

        // 支持 input type=file 的页面
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callbacks, FileChooserParams fileChooserParams) {
            // The callback must be answered exactly once. This method always returns true, so
            // every branch below has to end in onReceiveValue through the camera, file picker,
            // cancel or permission-denied paths.
            filePathCallbacks = callbacks;

            String url = view.getUrl();
            Log.e("caget", "url code = " + url);

            // On this module the camera opens directly, after asking for camera and storage
            // permissions if camera is not yet granted; a denial is answered as a cancel in
            // onRequestPermissionsResult.
            if(url.contains("bluetooth-lock-module-symbol"))
            {
                if (SelfPermission.check(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    PermissionRequester.request(MainActivity.this, new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, ALBUM_CAMERA_REQUEST_CODE);
                } else {
                    chooseImage();
                }

                return true;

            } else{
                // Other pages get the camera-or-file sheet and onAction receives the choice. The
                // cancel listener answers with an empty array so the page can open a chooser
                // again.
                PhotoSheet.show(MainActivity.this, MainActivity.this, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // 选择器被取消，需要告诉JavaScript
                        if (filePathCallbacks != null) {
                            filePathCallbacks.onReceiveValue(new Uri[0]);  // Passing empty array to indicate cancelation
                            filePathCallbacks = null;
                        } else if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(Uri.EMPTY);
                            filePathCallback = null;
                        }
                    }
                });
            }

            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main); // 设置主页面布局
        checkNotificationSetting(); //检查通知权限


        // 初始化推送
        com.igexin.sdk.PushManager.getInstance().initialize(this);
        // The activity is the countdown's callback; sendOpenCommand starts it, and onTimerEnd
        // reports the open as failed.
        timer = new CountDownHelper(this);

        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.detail_title);
        // The native title bar is hidden, so its back and URL-change handlers matter only if the
        // bar is shown again.
        titleLayout.setVisibility(View.GONE);

        TextView titleTxt = (TextView) findViewById(R.id.txtTitle);
        // Tapping the title lets the user type any URL; cache and history are cleared before it
        // loads.
        titleTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText edittext = new EditText(MainActivity.this);
                new AlertDialog.Builder(MainActivity.this).setTitle("修改H5页面URL").setView(edittext).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        webView.clearCache(true);
                        webView.clearHistory();

                        String inputUrl = edittext.getText().toString();
                        webView.loadUrl(inputUrl);
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });


        TextView backBtn = (TextView) findViewById(R.id.backTxt);
        backBtn.setOnClickListener(this);

        ScreenStyle.apply(this, true, true);
        ScreenStyle.applyMode(this, true);

        locationView = (TextView) findViewById(R.id.locationTxt);
        locationView.setOnClickListener(this);


        webView = (WebView) findViewById(R.id.webView); // 获取 WebView 实例
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);


        // Every page loaded in this WebView, including one entered in the URL dialog, can call
        // JsBridge as window.Android; openElsewhere keeps links to other hosts out of this
        // WebView.
        webView.addJavascriptInterface(new JsBridge(), "Android");

        // No-cache mode plus the cache clear below makes every start fetch the pages fresh.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setAllowFileAccess(true);

        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());

        // 让网页自适应手机屏幕尺寸，解决显示不全的问题
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);//开启DOM存储

        //保证网页编码正常
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        //支持ContentProvider
        webView.getSettings().setAllowContentAccess(true);


        // Session and all cookies are removed on every start, through the legacy CookieSyncManager
        // calls and clearCookies below. Login state therefore cannot come from cookies, and the
        // start page is chosen from stored app data instead.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();

        // 每次進來都會刷新當前頁面
        webView.clearCache(true);
        webView.clearHistory();

        clearCookies(MainActivity.this);


        // A stored "baseUser:info" marks a previous login; when it is missing or empty the login
        // page loads. Otherwise "happyworker-skin-version" picks the index page: the symbol skin
        // when it contains "symbol" or when nothing is stored, the normal skin otherwise.
        String userInfo = (String) UserPreference.getObject(MainActivity.this, "baseUser:info");
        if (userInfo == null || userInfo.equals("")) {
            webView.loadUrl("https://app.example/h5/happy-workers-app-v3/login-module-symbol");
        } else {
            // 已经登录过了。则开启自动登录
            String skinVersion = (String) UserPreference.getObject(MainActivity.this, "happyworker-skin-version");
            if (skinVersion == null) {
                webView.loadUrl("https://app.example/h5/happy-workers-app-v3/index-module-symbol");
            } else {
                if (skinVersion.contains("symbol")) {
                    webView.loadUrl("https://app.example/h5/happy-workers-app-v3/index-module-symbol/#/");
                } else {
                    webView.loadUrl("https://app.example/h5/happy-workers-app-v3/index-module-normal/#/");
                }
            }
        }

        // Stays up until PageClient.onPageFinished dismisses it.
        LoadingDialog.get(MainActivity.this).show();


        //将intent的获取放在oncreate和onnintent中，则点击通知可以看到信息
        //获取消息透传信息
        Intent intent = getIntent();
        // A notification tap may start the activity with a JSON "payload" extra. It is stored
        // under "messagePayload" and, when its url field is set, that URL is reloaded if it equals
        // the current page or loaded otherwise.
        String message = intent.getStringExtra("payload");

        if (message != null && !message.equals("")) {
            UserPreference.putObject(MainActivity.this, message, "messagePayload");

            String urlNow = webView.getUrl();
            Log.e("MainActivity", message + "11111");
            if (message != null && !message.equals("")) {
                UserPreference.putObject(MainActivity.this, message, "messagePayload");

                String messageOld = new Gson().fromJson(message, PushMessage.class).getUrl();
                Log.e("MainActivity", messageOld + "11111");

                if (messageOld != null && !messageOld.equals("")) {
                    Log.e("MainActivity", messageOld);

                    if (messageOld.equals(urlNow)) {
                        webView.reload();
                    } else {
                        webView.loadUrl(messageOld);
                    }
                }
            }
        }


        //获取点击的通知sheme扩展数据
        //获取离线消息透传信息
        String pushDataStr = intent.getDataString();

        Log.e("caget", "pushDataStr = " + pushDataStr);

        // Data strings that contain "gtunipushscheme" are skipped; others are parsed leniently as
        // a PushAction, and a parse error is only logged.
        if (pushDataStr != null && !pushDataStr.equals("") && !pushDataStr.contains("gtunipushscheme")) {

            try {

                GsonBuilder gsonBuilder = new GsonBuilder(); // 创建GsonBuilder对象
                gsonBuilder.setLenient();
                Gson gson = gsonBuilder.create(); // 通过GsonBuilder对象创建Gson对象

                PushAction actionBean = gson.fromJson(pushDataStr, PushAction.class);
                actionBean.getUrl();
            } catch (Exception e) {
                LogUtil.log("caget", e.getMessage());
            }
        }


        // For one device brand, compared in lower case, a hint dialog asks the user to allow the
        // app to run in the background. Its negative button stores the flag as off so the hint
        // does not come back, and setCancelable(false) keeps back and outside taps from closing
        // it.
        boolean isEnabled = true;
        String brand = Build.BRAND.toLowerCase();

        if (brand != null && brand.equals("samsung")) {
            isEnabled = UserPreference.get(MainActivity.this).isTipEnabled();
            if (isEnabled) {
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setTitle("提示").setMessage("由于您的手机限制，请您将手机“常规管理-电池-后台使用限制-自动运行应用程序-开启此应用”以便更好的接收平台通知").setPositiveButton("确定", null).setNegativeButton("不再提醒", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserPreference.get(MainActivity.this).setTipEnabled(false);
                    }
                }).create();
                dialog.setCancelable(false);
                dialog.show();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops LocationService, releases the player, disconnects every BLE device and shuts
        // BleManager down, then cancels the unlock countdown.
        stopLocation(); //关闭位置监测
        if (locationIntent != null) {
            locationIntent = null;
        }


        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.release();
        }

        // 关闭蓝牙
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
        timer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 前台调度系统，优先级最高，会覆盖NFC意图
        if (hasNfcFeature(this) && nfcHelper != null && NfcHelper.adapter != null && NfcHelper.adapter.isEnabled()) {
            // Foreground dispatch gives this activity NFC tag intents first while it is in front.
            // It is turned on again on each resume because onPause turns it off.
            NfcHelper.adapter.enableForegroundDispatch(this, NfcHelper.pendingIntent, NfcHelper.filters, NfcHelper.techLists);
        }

        PushState.update(-1, MainActivity.this);

        // Push registration IDs are refreshed on every resume, and only non-empty values are
        // saved.
        String rid = JPushInterface.getRegistrationID(this);
        Log.e("caget", "JPushInterfaceId = " + rid);
        if (!"".equals(rid)) {
            UserPreference.get(MainActivity.this).setJPushId(rid);
            Log.e("UserPreference", "registrationID = " + rid);
        }

        String gtPushId = com.igexin.sdk.PushManager.getInstance().getClientid(this);
        Log.e("caget", "registrationID = " + gtPushId);
        if (!"".equals(gtPushId)) {
            UserPreference.get(MainActivity.this).setGtPushId(gtPushId);
            Log.e("UserPreference", "registrationID = " + gtPushId);
        }

    }

    /**
     * Returns 0 when the system brightness setting cannot be read.
     */
    public static int getScreenBrightness(Activity activity) {
        int value = 0;
        ContentResolver cr = activity.getContentResolver();
        try {
            value = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
        }
        return value;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // 拦截返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the WebView's own history is never used for back
        // navigation; handleBackPress decides between the exit hint and exiting.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //获取消息透传信息
        String message = intent.getStringExtra("payload");
        String messageOld = StringUtil.convert(message);


        Log.e("onNewIntent", message + "11111");
        Log.e("onNewIntent", messageOld + "11111");


        String urlNow = webView.getUrl();
        Log.e("onNewIntent", urlNow + "22222");
        // Same payload handling as onCreate, for an activity that is already running; tagMode
        // becomes false when the payload carries a URL.
        if (message != null && !message.equals("")) {
            UserPreference.putObject(MainActivity.this, message, "messagePayload");

            String messageJson = new Gson().fromJson(message, PushMessage.class).getUrl();
            Log.e("onNewIntent", messageJson + "11111");

            if (messageJson != null && !messageJson.equals("")) {
                Log.e("onNewIntent", messageJson);
                tagMode = false;

                if (messageJson.equals(urlNow)) {
                    webView.reload();
                } else {
                    webView.loadUrl(messageJson);
                }

            }
        }

        // 这里处理 nfc 意图。
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.e("caget", "tag = " + tag);

        // A tag extra means the intent came from NFC foreground dispatch. The tag ID is
        // hex-encoded by StringUtil.toHex and saved, and getNFCInfo returns it on the page's next
        // call.
        if (null != tag) {//nfc扫描
            tagMode = true;
            String nfcCode = StringUtil.toHex(tag.getId());
            Log.e("caget", "cardId = " + nfcCode);
            if (nfcCode != null && !nfcCode.equals("")) {
                Log.e("caget", "NFC code = " + nfcCode);
                UserPreference.get(MainActivity.this).setNfc(nfcCode);

                ToastUtil.show(MainActivity.this, "NFC读取卡片信息成功！cardId=" + nfcCode);
            } else {
                Toast.makeText(this, "NFC读取卡片信息出错！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The platform requires foreground dispatch to be turned off in onPause; the guard is the
        // same as in onResume, so the two calls stay paired.
        if (hasNfcFeature(this) && nfcHelper != null && NfcHelper.adapter != null && NfcHelper.adapter.isEnabled()) {
            NfcHelper.adapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backTxt:
                // Logout clears stored data and opens LoginAct under NFC_SEARCH_CODE; in
                // onActivityResult its result decides whether the app closes.
                new AlertDialog.Builder(this).setTitle("提示").setMessage("您确定要退出登录吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserPreference.get(MainActivity.this).logout();
                        LoginAct.launchForResult(MainActivity.this, NFC_SEARCH_CODE);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
                break;
            case R.id.locationTxt:
                if (locationView.getText().equals("开始定位")) {
                    locationView.setText("停止定位");
                    startLocation();
                } else {
                    locationView.setText("开始定位");
                    stopLocation();
                }
                break;
        }
    }

    /**
     * Checks only that the device has NFC hardware; the adapter's isEnabled covers whether NFC is
     * switched on.
     */
    public final boolean hasNfcFeature(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_NFC);
    }


    // 创建 jpg 图片文件
    public final Uri createImageFile(Context context) {
        // Builds a file URI under HappyWorker/data, named from the current time to the second.
        // Only the directory is created, not the file, and two captures in the same second get the
        // same name. Used only below API 24, where file URIs may be handed to the camera.
        Uri imageUri = null;
        String state = Environment.getExternalStorageState();
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        long time = System.currentTimeMillis();
        String imageName = timeFormat.format(new Date(time));
        String basePath;
        // Uses the external storage root when it is mounted and the app's external cache directory
        // otherwise.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            basePath = Environment.getExternalStorageDirectory().getPath();
        } else {
            basePath = context.getExternalCacheDir().getPath();
        }

        String path = basePath + File.separator + "HappyWorker" + File.separator + "data";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        path = path + File.separator + imageName + ".jpg";
        file = new File(path);
        imageUri = Uri.fromFile(file);
        Log.i("caget","生成的照片输出路径："+ imageUri.toString());
        return imageUri;
    }


    /**
     * Needs macAddress set and the BLE permissions granted; connectType decides what
     * onConnectSuccess does next.
     */
    public final void connectDevice(String macAddress) {
        if (connectType == 1) {
            ToastInfo bean = new ToastInfo();
            bean.setType(0);
            bean.setMessage("连接中...");
            bean.setMask(true);
            String data = new Gson().toJson(bean);

            // The Gson JSON is wrapped in single quotes as a JavaScript string literal; its fixed
            // content contains no single quote.
            webView.evaluateJavascript("javascript:nativeToast(" + "'" + "showLoadingToast" + "'" + "," + "'" + data + "'" + ")", null);
        }

        BleManager.getInstance().connect(macAddress, new BleGattCallback() {

            @Override
            public void onConnectFail(BleDevice device, BleException error) {
                // The loading toast is closed on every failure, even for connect types that never
                // showed it.
                webView.evaluateJavascript("javascript:nativeToast(" + "'" + "closeToast" + "'" + ")", null);
                LogUtil.log("连接失败：code=" + error.getCode() + "  msg=" + error.getDescription());

                notifyResult(false, "連接失敗，請稍後重試!");
                // The page is told first, and then the device is disconnected so its GATT
                // connection is released.
                BleManager.getInstance().disconnect(device);
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                // Kept for a later actionBleUnlock with device type 3.
                connectedDevice = device;
                LogUtil.log("onConnectSuccess", new Gson().toJson(connectedDevice));
                LogUtil.log("onConnectSuccess", new Gson().toJson(device));

                webView.evaluateJavascript("javascript:nativeToast(" + "'" + "closeToast" + "'" + ")", null);

                // connectType 1 stops after connecting. Other types continue with notification,
                // then MTU, then the open command.
                if (connectType != 1) {
                    enableNotification(device);
                } else {
                    notifyResult(true, "連接設備成功");
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                LogUtil.log("断开连接");
            }

            @Override
            public void onStartConnect() {
            }
        });
    }

    /**
     * ConnectNotifyCallback receives the activity and the device; NotifyEnabledTask reads those
     * two fields to call setupMtu.
     */
    public final void enableNotification(BleDevice device) {
        BleManager.getInstance().notify(device, serviceUuid, notifyUuid, new ConnectNotifyCallback(this, device));
    }

    /**
     * The argument is the scan target, SCAN_FOR_MESSAGE or SCAN_FOR_BLE, and it reaches ScanTask
     * as its requestCode.
     */
    public final void scanQrCode(int deviceType) {
        // Posted to the main looper so QrScanner starts on the UI thread, even when the request
        // came from the bridge thread.
        new Handler(Looper.getMainLooper()).post(new ScanTask(this, deviceType));
    }

    /**
     * Serves the multi-URI callback for file and camera results; each path answers
     * filePathCallbacks at most once and then sets it to null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void handleChooserResult(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;

        // Check that the response is a good one
        if (requestCode == FILE_CHOOSER_RESULT_CODE || requestCode == CAMERA_CHOOSER_RESULT_CODE) {
            // Returns without answering when the callback has already been used.
            if (filePathCallbacks == null) {
                // Callback has been consumed
                return;
            }

            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String dataString = data.getDataString();
                        ClipData clipData = data.getClipData();
                        // A multi-select of three items gives a three-URI array; when
                        // getDataString is also set, that single URI replaces the array.
                        if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                            }
                        }
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }

                        filePathCallbacks.onReceiveValue(results);
                        filePathCallbacks = null;
                    }
                } else {
                    // A cancelled or failed pick is answered with an empty array, or Uri.EMPTY for
                    // the single callback.
                    if (filePathCallbacks != null) {
                        filePathCallbacks.onReceiveValue(new Uri[0]);
                        filePathCallbacks = null;
                    } else if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(Uri.EMPTY);
                        filePathCallback = null;
                    }
                }
            } else if (requestCode == CAMERA_CHOOSER_RESULT_CODE) {
                if (filePathCallback == null && filePathCallbacks == null) {
                    return;
                }
                Log.e("caget", "imageUriFromCamera = " + cameraImageUri);

                // cameraImageUri is set before the camera starts, so on RESULT_OK that URI is
                // returned; the result intent is not read here.
                if (cameraImageUri != null) {
                    // Camera capture was successful
                    if (filePathCallbacks != null) {
                        if (resultCode == RESULT_OK) {
                            filePathCallbacks.onReceiveValue(new Uri[]{cameraImageUri});
                            filePathCallbacks = null;
                        } else {
                            filePathCallbacks.onReceiveValue(new Uri[0]);
                            filePathCallbacks = null;
                        }
                    } else if (filePathCallback != null) {
                        if (resultCode == RESULT_OK) {
                            filePathCallback.onReceiveValue(cameraImageUri);
                            filePathCallback = null;
                        } else {
                            filePathCallback.onReceiveValue(Uri.EMPTY);
                            filePathCallback = null;
                        }
                    }
                } else {
                    // Camera capture was canceled or failed
                    if (filePathCallbacks != null) {
                        filePathCallbacks.onReceiveValue(new Uri[0]);
                        filePathCallbacks = null;
                    } else if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(Uri.EMPTY);
                        filePathCallback = null;
                    }
                }
            }
        }
    }

    /**
     * Asks NotificationChecker whether the app's notifications are enabled;
     * checkNotificationSetting uses it at start.
     */
    public boolean isNotificationEnabled(Context context) {
        NotificationChecker notificationUtils = NotificationChecker.from(context);

        // 判断是否开启通知栏
        boolean isSettingSet = notificationUtils.areEnabled();
        return isSettingSet;
    }

    @Override
    public void takeKeyEvents(boolean get) {
        super.takeKeyEvents(get);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 0 is RESULT_CANCELED, so leaving the login screen without a result closes
        // this activity as well.
        if (requestCode == NFC_SEARCH_CODE) {
            if (resultCode == 0) {
                finish();
            } else {
                webView.loadUrl("https://staging.example/test/happy-workers-app-new/login-module/#/");
            }

        } else if (requestCode == FILE_CHOOSER_RESULT_CODE) {

            // For the single callback, a cancelled result or missing data gives null.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

            if (filePathCallback == null && filePathCallbacks == null) {
                return;
            }
            // The multi-URI callback is handed to handleChooserResult; the single one is answered
            // here.
            if (filePathCallbacks != null) {
                handleChooserResult(requestCode, resultCode, data);
            } else if (filePathCallback != null) {
                // Callback for single file selection
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }
        } else if (requestCode == CAMERA_CHOOSER_RESULT_CODE) {
            if (filePathCallback == null && filePathCallbacks == null) {
                return;
            }

            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (filePathCallbacks != null) {
                handleChooserResult(requestCode, resultCode, data);
            } else if (filePathCallback != null) {
                // Callback for single file selection
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }
        } else if (requestCode == FILE_CHOOSER_SETTING) {
            // Any pending chooser callback is answered with an empty value, whatever the result
            // code.
            if (filePathCallbacks != null) {
                filePathCallbacks.onReceiveValue(new Uri[0]);
                filePathCallbacks = null;
            } else if (filePathCallback != null) {
                filePathCallback.onReceiveValue(Uri.EMPTY);
                filePathCallback = null;
            }
        } else if (requestCode == BLE_SEARCH_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // BLE dialog activities return a BleResult, which sendBleResult forwards to the
                // page function for its type.
                Serializable result = data.getSerializableExtra("result");
                if (result instanceof BleResult) {
                    sendBleResult((BleResult) result);
                }
            }
        }else if (requestCode == 1004) {

            // 来自打开应用详情的返回
            webView.evaluateJavascript("javascript:actionReloadCurrentPage()", null);

        }

    }

    /**
     * Fires when the countdown started after a successful open write runs out, and reports a
     * failure through callBleConnectResult.
     */
    @Override
    public void onTimerEnd() {
        notifyResult(false, "开锁失败");
    }

    // 100: 选择文件 200: 拍照 300: 取消
    @Override
    public void onAction(int status) {
        // PhotoSheet choices: 200 opens the camera, asking for permission first if needed; 100
        // opens the file picker; 300 answers the pending callback with an empty value.
        switch (status) {
            case 200:
                if (SelfPermission.check(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    PermissionRequester.request(MainActivity.this, new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, ALBUM_CAMERA_REQUEST_CODE);
                } else {
                    chooseImage();
                }
                break;
            case 100:
                openFileChooser();
                break;
            case 300:
                if (filePathCallbacks != null) {
                    filePathCallbacks.onReceiveValue(new Uri[0]);
                    filePathCallbacks = null;
                } else if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(Uri.EMPTY);
                    filePathCallback = null;
                }
                break;

        }

    }


    @Override
    public void onTimerStart(int type) {

    }

    @Override
    public void onTimerTick(int type) {

    }

    public final void handleBackPress() {
        if (!exitPending) {
            exitPending = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // A press at 0 ms sets the flag, and a press at 1500 ms exits; if the second press
            // comes at 2500 ms the flag has already been cleared and the hint shows again.
            exitHandler.sendEmptyMessageDelayed(0, 2000); // 2秒内再次按下返回键才退出
        } else {
            finish();
            // System.exit ends the whole process right after finish.
            System.exit(0);
        }
    }

    public final void startLocation() {
        Log.e("caget", "startLocation");
        // One Intent is kept so that stopLocation stops the same service; startService on a
        // running service only delivers another start.
        if (locationIntent == null) {
            locationIntent = new Intent(this, LocationService.class);
        }
        startService(locationIntent);
    }

    //关闭定位服务
    public final void stopLocation() {
        Log.e("caget", "stopLocation");
        if (locationIntent != null) {
            stopService(locationIntent);
        }
    }

    public final void chooseImage() {
        // Android 7 起不能把 file:// Uri 交给相机，要用 FileProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            openCameraWithFile();
        } else {
            openCamera();
        }
    }

    public final void openCameraWithFile() {
        // A single fixed cache file is used: it is deleted and created again each time, so every
        // capture overwrites the previous one.
        File file = new File(getExternalCacheDir(), "output_image.jpg");
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority string has to match the FileProvider declared for the app, or
        // getUriForFile throws.
        cameraImageUri = FileProvider.getUriForFile(this, "uni.UNI683BE87.fileprovider", file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(intent, CAMERA_CHOOSER_RESULT_CODE);
    }

    /**
     * Below API 24 the camera gets a plain file URI from createImageFile.
     */
    public final void openCamera() {
        cameraImageUri = createImageFile(MainActivity.this);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(intent, CAMERA_CHOOSER_RESULT_CODE);
    }

    public final void openFileChooser() {
        // 添加Content Type

        String[] mimeTypes = {"image/*", "application/pdf"};
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("*/*");
        getContentIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        Intent chooserIntent = Intent.createChooser(getContentIntent, "选择图片");

        startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Most branches read only grantResults[0], the first permission asked for; the BLE branch
     * checks every result with allGranted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == FILE_CHOOSER_SETTING) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("caget", "同意1");
            } else {
                Log.e("caget", "拒绝");
                showAlertDialog("App需要使用您的存储功能，请到系统设置中打开存储权限！");
            }
        } else if (requestCode == PERMISSION_LOCATION_REQUEST_CODE) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("caget", "同意2");
                startLocation();
            } else {
                Log.e("caget", "拒绝");
                showPermissionSettingsDialog("App需要使用您的定位功能，请打开位置信息权限！");
            }

        } else if (requestCode == PERMISSION_SCAN_REQUEST_CODE) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("caget", "同意3");
                scanQrCode(scanType);

            } else {
                Log.e("caget", "拒绝");
                showAlertDialog("App需要使用您的相机功能，请到系统设置中打开相机权限！");
            }

        } else if (requestCode == ALBUM_CAMERA_REQUEST_CODE) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("caget", "同意4");
                chooseImage();
            } else {
                Log.e("caget", "拒绝");
                onAction(300); // 告诉页面本次选择已取消，之后的选择文件才能继续
                showAlertDialog("App需要使用您的相机功能，请到系统设置中打开相机权限！");
            }
        }else if(requestCode == BLE_SEARCH_CODE){
            Log.e("caget", "拒绝11111");
            // Every BLE and location permission must be granted before connectBluetooth runs; on
            // denial the page gets a failed collection result and the user a toast.
            if (PermissionRequester.allGranted(grantResults)) {
                // 同意
               LogUtil.log("同意");
               connectBluetooth();
            } else {
                // 拒绝
                LogUtil.log("拒绝");
                notifyResult(false, "权限被拒绝，请打开蓝牙和定位权限");
                ToastUtil.show(this,"权限被拒绝，請打開藍牙和定位權限");
            }
        }else if(requestCode == PERMISSION_CALLING_REQUEST_CODE){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("caget", "同意");
                // Dials the number saved by doPhoneCalling.
                dialPhone(phoneNumber);
            } else {
                Log.e("caget", "拒绝");
                showAlertDialog("App需要使用拨打电话功能，请到系统设置中打开权限！");
            }
        }
    }

    /**
     * 拨打电话（打开拨号界面）
     *
     * @param phoneNum 电话号码
     */
    public final void dialPhone(String phoneNum) {
        Intent intent;
        intent = new Intent();
        // ACTION_DIAL opens the dialer with the number filled in, and placing the call is left to
        // the user.
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(intent);
    }

    /**
     * The result arrives under PERMISSION_CALLING_REQUEST_CODE, where a grant dials phoneNumber.
     */
    public final void requestCallPermission() {
        List<String> requestPermissions = new ArrayList<>();
        requestPermissions.add(Manifest.permission.CALL_PHONE);

        PermissionRequester.request(MainActivity.this, requestPermissions.toArray(new String[0]), PERMISSION_CALLING_REQUEST_CODE);
    }

    /**
     * Static, and called from onCreate after the legacy cookie calls; flush writes the removal to
     * storage.
     */
    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    public final void setupMtu(BleDevice bleDevice) {
        // Asks for an MTU of 240, and the open command is written only after the change succeeds;
        // a failure is only logged.
        BleManager.getInstance().setMtu(bleDevice, 240, new BleMtuChangedCallback() {
            @Override
            public void onMtuChanged(int mtu) {
                LogUtil.log("设置传输速率成功");
                LogUtil.log("时间记录", "mtu设备时间:" + System.currentTimeMillis());
                sendOpenCommand(bleDevice, connectType);
            }

            @Override
            public void onSetMTUFailure(BleException exception) {
                LogUtil.log("设置传输速率失败");
            }
        });
    }

    /**
     * Checks BLE support, then whether Bluetooth is on, before asking for permissions; the
     * connection itself starts in onRequestPermissionsResult.
     */
    public final void startBleConnect() {
        if (BleManager.getInstance().isSupportBle()) {
            if (BleManager.getInstance().isBluetoothEnabled()) {
                ArrayList<String> permissionList = new ArrayList<>();

                // From API 31 the runtime permissions BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE and
                // BLUETOOTH_CONNECT join the legacy and location ones. The request is always sent,
                // and its result arrives under BLE_SEARCH_CODE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionList.add(Manifest.permission.BLUETOOTH);
                    permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
                    permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
                    permissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                    permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
                    permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                } else {
                    permissionList.add(Manifest.permission.BLUETOOTH);
                    permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
                    permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                //申请权限，通过后开始连接
                PermissionRequester.request(this, permissionList.toArray(new String[0]), BLE_SEARCH_CODE);
            } else {
                //请打开蓝牙
                showAlertDialog("手機未開啟藍牙");
                LogUtil.log("手機未開啟藍牙");
            }
        } else {
            LogUtil.log("手機不支持藍牙功能");
            showAlertDialog("手機不支持藍牙功能");
            notifyResult(false, "手機不支持藍牙功能");
        }
    }

    /**
     * Every result built here has type "collection", device type 3 and the current macAddress, so
     * sendBleResult always sends it to callBleConnectResult; lock status, power and code are fixed
     * values.
     */
    public final void notifyResult(boolean success, String cause) {
        BleResult bleResult = new BleResult();

        if (success) {
            bleResult.setResult("SUCCESS");
        } else {
            bleResult.setResult("FAILED");
        }

        bleResult.setMsg(cause);
        bleResult.setLockStatus("蓝牙锁未关闭");
        bleResult.setMac(macAddress);
        bleResult.setDeviceType(3);
        bleResult.setType("collection");
        bleResult.setPower("0");
        bleResult.setCode(0);

        // 页面接口（JavaBridge 线程）也会调用，WebView 只能在主线程使用
        runOnUiThread(() -> sendBleResult(bleResult));
    }

    public final void sendOpenCommand(BleDevice bleDevice, int deviceType) {
        LogUtil.log("actionOpen");
        // For example macAddress "00:11:22:33:44:55" becomes "001122334455" before MacCodec.toCode
        // turns it into the code inside the command text.
        String mac = macAddress.replace(":", "");
        String strOpen = "(" + MacCodec.toCode(mac) + ",1,001,ELOCK,5,1,123456)";

        LogUtil.log("action4SOpen",strOpen);
        // getBytes without a charset uses the platform default encoding.
        byte[] data = strOpen.getBytes();
        BleManager.getInstance().write(bleDevice, serviceUuid, writeUuid, data, false, new BleWriteCallback() {
            @Override
            public void onWriteFailure(BleException exception) {
                LogUtil.log("发送开锁指令失败");
                notifyResult(false, "未授權開鎖失敗");
                BleManager.getInstance().disconnect(bleDevice);
            }

            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                LogUtil.log("时间记录", "开锁指令发送成功设备时间:" + System.currentTimeMillis());
                LogUtil.log("发送开锁指令成功");
                notifyResult(true, "未授權開鎖成功");
                // The device is disconnected after success and after failure alike, so each open
                // needs a new callBleConnection.
                BleManager.getInstance().disconnect(bleDevice);

                // The countdown starts only after a successful write; when it runs out, onTimerEnd
                // reports failure.
                timer.start(30);
            }
        });
    }

    /**
     * Sends a BleResult to a page function chosen by its type. Strings go inside single quotes
     * without escaping, so they must not contain a single quote.
     */
    public final void sendBleResult(BleResult bleResult) {
        String result = bleResult.getResult();
        // The MAC goes through StringUtil.toDisplayMac before it reaches the page.
        String macAddress = StringUtil.toDisplayMac(bleResult.getMac());

        int deviceType = bleResult.getDeviceType();

        String power = bleResult.getPower();
        String msg = bleResult.getMsg();
        String lockStatus = bleResult.getLockStatus();
        LogUtil.log("setBleResultToH5 result = " + result + "   deviceMac = " + macAddress + "   deviceType = " + deviceType + "    msg = " + msg + "   power = " + power);

        if (bleResult.getType().equals("open")) {
            webView.evaluateJavascript("javascript:receiveBleUnlockResult(" + "'" + result + "'," + "'" + macAddress + "'," + "'" + deviceType + "'," + "'" + msg + "'" + ")", null);
        } else if (bleResult.getType().equals("bind")) {
            // 调起对应的H5的绑定接口
            LogUtil.log("receiveBleBindResult", "'" + new Gson().toJson(bleResult) + "'");
            webView.evaluateJavascript("javascript:receiveBleBindResult(" + "'" + new Gson().toJson(bleResult) + "'" + ")", null);
        } else if (bleResult.getType().equals("bindcard")) {
            webView.evaluateJavascript("javascript:receiveBleBindCardResult(" + "'" + result + "'," + "'" + msg + "'," + "'" + macAddress + "'," + "'" + deviceType + "'" + ")", null);
        } else if (bleResult.getType().equals("clearcard")) {
            webView.evaluateJavascript("javascript:receiveBleClearCardResult(" + "'" + result + "'," + "'" + msg + "'," + "'" + macAddress + "'," + "'" + deviceType + "'" + ")", null);
        } else if (bleResult.getType().equals("changedevice")) {
            webView.evaluateJavascript("javascript:receiveBleChangeDeviceResult(" + "'" + result + "'," + "'" + msg + "'," + "'" + macAddress + "'," + "'" + deviceType + "'" + ")", null);
        } else if (bleResult.getType().equals("collection")) {
            webView.evaluateJavascript("javascript:callBleConnectResult(" + "'" + new Gson().toJson(bleResult) + "'" + ")", null);
        } else {
            // Any type not matched above goes to the lock-state callback.
            webView.evaluateJavascript("javascript:receiveBleLockStateResult(" + "'" + result + "'," + "'" + lockStatus + "'," + "'" + macAddress + "'," + "'" + deviceType + "'" + ")", null);
        }
    }

    // 权限通过后连接当前设备
    public final void connectBluetooth() {
        // Connects to macAddress as callBleConnection left it.
        connectDevice(macAddress);
    }

    // 页面接口（JavaBridge 线程）也会调用，对话框要在主线程创建
    public final void showAlertDialog(String msg) {
        // Built on the main thread because bridge methods call it from another thread.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .create()
                .show());
    }

    public final void showPermissionSettingsDialog(String msg) {
        // Called only from onRequestPermissionsResult. Confirm opens the app details screen under
        // request code 1004, and its return makes the page reload through actionReloadCurrentPage;
        // cancel calls actionPermissionSettingCancel.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到应用详情页开启权限
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, 1004);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        webView.evaluateJavascript("javascript:actionPermissionSettingCancel()", null);
                    }
                })
                .create()
                .show();
    }

    /**
     * Static accessor that the scan tasks use to reach the WebView.
     */
    public static WebView getWebView(MainActivity mainActivity) {
        return mainActivity.webView;
    }

    // 检查通知是否打开
    public final void checkNotificationSetting() {
        // Runs from onCreate before the layout is built, and shows the settings dialog when
        // notifications are off.
        boolean isNotificationEnabled = isNotificationEnabled(this);
        Log.e("caget", "is notification enabled: " + isNotificationEnabled);

        // 如果通知未开启，弹出对话框跳转到设置页面
        if (!isNotificationEnabled) {
            showNotificationSettingsDialog();
        }
    }

    // 显示对话框，提示用户去设置页面开启通知
    public final void showNotificationSettingsDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_go_setting, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Back and outside taps cannot close it, only its two buttons. setContentView comes after
        // show and findViewById after that, so the buttons are looked up in the custom layout.
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setContentView(dialogView);

        dialog.findViewById(R.id.tv_go_set).setOnClickListener(v -> {
            Intent intent = new Intent();
            // 跳转到应用的通知设置页面
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // The literal action and extra key open the notification settings screen for this
            // package.
            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            dialog.dismiss();
        });
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });
    }
}
