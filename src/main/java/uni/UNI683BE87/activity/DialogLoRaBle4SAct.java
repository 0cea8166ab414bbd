package uni.UNI683BE87.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.List;

import bean.BleResult;

import permission.PermissionRequester;
import utils.CountDownHelper;
import utils.LogUtil;
import utils.MacCodec;
import utils.ToastUtil;

import uni.UNI683BE87.R;

/**
 * Dialog-style activity that runs one BLE exchange with a lock and returns a BleResult to its
 * caller. Flows: open with a device: RSSI, notify, MTU, write open command. Open without a device:
 * permissions, connect, write open command. Other types: permissions, connect, notify, MTU, then
 * the BASE query, answered through NotifyCallback.
 */
public class DialogLoRaBle4SAct extends Activity implements CountDownHelper.Callback {

    public String defaultMac = "DF:C6:CC:C8:06:0C";


    /**
     * The write and notify characteristics are looked up under this service, so all three must
     * match the lock's GATT layout.
     */
    public static String serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static String writeUuid = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static String notifyUuid = "0000fff3-0000-1000-8000-00805f9b34fb";


    public BleDevice device;
    public String deviceMac;
    public int deviceType;
    public String operateType;

    public CountDownHelper timer;

    public String battery = "0";

    public int rssi = 0;

    public boolean lockClosed = false;

    /**
     * Stays -1 when the extra is absent; only 1 makes an open report success.
     */
    public int authority = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);


        this.deviceMac = getIntent().getStringExtra("DEVICE_MAC");
        this.deviceType = getIntent().getIntExtra("DEVICE_TYPE", 1);
        this.operateType = getIntent().getStringExtra("BLE_OPRATE_TYPE");

        // The parcel is keyed by Build.DEVICE, the same key launchWithDevice writes, so both sides
        // must change together.
        device = (BleDevice) getIntent().getParcelableExtra(Build.DEVICE);
        authority = getIntent().getIntExtra("authority", -1);


        setContentView(R.layout.activity_dialog);


        this.timer = new CountDownHelper(this);

        // BLE_OPRATE_TYPE must be present; both launchers set it and this dereferences it.
        if (operateType.equals("open")) {
            if (device != null) {
                BleManager.getInstance().readRssi(device, new BleRssiCallback() {


                    @Override
                    public void onRssiFailure(BleException exception) {

                    }

                    @Override
                    public void onRssiSuccess(int rssi) {
                        setRssi(DialogLoRaBle4SAct.this, rssi);
                        LogUtil.log("sdsadasd", getRssi(DialogLoRaBle4SAct.this) + "");
                    }
                });


                // The open command is sent only after notify and MTU succeed (NotifyCallback, then
                // setMtu), not here.
                enableNotify(device);


            } else {
                // Launched by MAC only: permissions, connect, then the open command.
                checkBluetoothState();
            }
        } else {
            // Without a parcelled device, every path starts with the permission check and a
            // connect by MAC.
            checkBluetoothState();
        }

    }


    /**
     * 启动该Activity的方法
     *
     * @param activity    调用startActivityForResult()方法的Activity
     * @param keyMac      蓝牙mac地址
     * @param type        设备类型
     * @param operateType 操作类型
     */
    public static void launch(Context activity, String keyMac, int type, String operateType) {

        // The caller must be an Activity, since the context is cast to start for result with
        // request code 10000.
        Intent startIntent = new Intent();

        startIntent.setClass(activity, DialogLoRaBle4SAct.class);

        startIntent.putExtra("DEVICE_MAC", keyMac);
        startIntent.putExtra("DEVICE_TYPE", type);
        startIntent.putExtra("BLE_OPRATE_TYPE", operateType);

        ((Activity) activity).startActivityForResult(startIntent, 10000);
    }


    /**
     * No DEVICE_TYPE is put here, so onCreate falls back to type 1 and checkAndConnect's type-3
     * length check never applies.
     */
    public static void launchWithDevice(Context activity, BleDevice device, String mac, String operateType, int authority) {

        Intent startIntent = new Intent();

        startIntent.setClass(activity, DialogLoRaBle4SAct.class);

        startIntent.putExtra(Build.DEVICE, device);
        startIntent.putExtra("DEVICE_MAC", mac);
        startIntent.putExtra("BLE_OPRATE_TYPE", operateType);
        startIntent.putExtra("authority", authority);

        ((Activity) activity).startActivityForResult(startIntent, 10000);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
        // Cancelled here so a pending 30 s timeout cannot report on a destroyed activity.
        timer.cancel();

    }


    /**
     * 倒计时完成时回调该方法
     */
    @Override
    public void onTimerEnd() {
        LogUtil.log("onTimerEnd：接收指令超时");
        // Only an open times out with a result; for other types the timer ends with just a log
        // line.
        if (operateType.equals("open")) {
            //开锁响应超时
            finishWithResult(false, "開鎖失敗");
        }
    }

    /**
     * 倒计时开始时回调该方法
     *
     * @param seconds 总时长(秒)
     */
    @Override
    public void onTimerStart(int seconds) {
    }

    /**
     * 倒计时每个阶段计时时回调该方法
     *
     * @param remainingSeconds 剩余时间(秒)
     */
    @Override
    public void onTimerTick(int remainingSeconds) {
    }


    public static int getRssi(DialogLoRaBle4SAct act) {
        return act.rssi;
    }

    public static int setRssi(DialogLoRaBle4SAct act, int rssi) {
        act.rssi = rssi;
        return rssi;
    }

    /**
     * Each call posts its own finish 200 ms later, adding the result to the launching intent.
     * Later calls in that window post again.
     */
    public final void finishWithResult(boolean isSuccess, String message) {
        final BleResult result = new BleResult();

        if (isSuccess) {
            result.setResult("SUCCESS");
        } else {
            result.setResult("FAILED");
        }
        result.setMsg(message);
        // Only the querystate reply sets lockClosed; in other modes this reports the lock as not
        // closed.
        result.setLockStatus(lockClosed ? "蓝牙锁已关闭" : "蓝牙锁未关闭");
        result.setMac(deviceMac);
        result.setDeviceType(deviceType);
        result.setType(operateType);
        result.setPower(battery);
        result.setRssi(rssi);
        result.setAuthority(authority);

        new Handler().postDelayed(new Runnable() {

            @Override

            public void run() {


                Intent data = getIntent();
                data.putExtra("result", result);
                setResult(RESULT_OK, data);
                finish();
            }
        }, 200);
    }


    /**
     * 发送开锁指令
     *
     * @param device    蓝牙设备
     * @param authority 权限
     */
    public final void sendOpenCommand(BleDevice device, int authority) {
        LogUtil.log("actionOpen");

        // Fields are comma-joined in parentheses with the MAC's colons removed before encoding.
        // For example, "DF:C6:CC:C8:06:0C" becomes "DFC6CCC8060C", then the encoded form, 1, 001,
        // ELOCK, 5, 1, 888888.
        final String command = "(" + MacCodec.toCode(deviceMac.replace(":", "")) + ","
                + "1" + "," + "001" + "," + "ELOCK" + "," + "5" + "," + "1" + "," + "888888" + ")";

        LogUtil.log("action4SOpen", command);

        // getBytes() uses the platform default charset.
        byte[] commands = command.getBytes();

        BleManager.getInstance().write(device, serviceUuid, writeUuid, commands, false, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                LogUtil.log("时间记录", "开锁指令发送成功设备时间:" + System.currentTimeMillis());
                LogUtil.log("发送开锁指令成功");

                // Success depends on the authority passed in at launch, not on any reply from the
                // lock; the write completing is enough.
                if (getAuthority(DialogLoRaBle4SAct.this) == 1) {
                    finishWithResult(true, "開鎖成功");
                } else {
                    finishWithResult(false, "開鎖失敗");
                }


                BleManager.getInstance().disconnect(device);
                // Started after finishWithResult has already been posted; if it still fires,
                // onTimerEnd reports a failed open a second time.
                timer.start(30);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                LogUtil.log("发送开锁指令失败");
                finishWithResult(false, "開鎖失敗");
                BleManager.getInstance().disconnect(device);
            }


        });
    }

    /**
     * 连接蓝牙设备
     *
     * @param mac 设备的mac地址
     */
    public final void connectDevice(String mac) {


        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice device, BleException exception) {
                LogUtil.log("连接失败：code=" + exception.getCode() + "  msg=" + exception.getDescription());
                finishWithResult(false, "連接設備失敗");
                BleManager.getInstance().disconnect(device);
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {


                // Runs alongside the posted step below, so the reported rssi may still be 0 if the
                // finish comes first.
                BleManager.getInstance().readRssi(device, new BleRssiCallback() {


                    @Override
                    public void onRssiFailure(BleException exception) {

                    }

                    @Override
                    public void onRssiSuccess(int rssi) {
                        setRssi(DialogLoRaBle4SAct.this, rssi);
                    }
                });


                // A 0 ms post defers the next step until this GATT callback has returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.log("时间记录", "连接成功设备时间:" + System.currentTimeMillis());

                        // On this path an open writes straight away, with no notify or MTU step.
                        // Other types go through notify, then MTU, then the query.
                        if (getOperateType(DialogLoRaBle4SAct.this).equals("open")) {

                            LogUtil.log("时间记录", "连接成功设备时间:" + System.currentTimeMillis());

                            openLockOn(DialogLoRaBle4SAct.this, device, getAuthority(DialogLoRaBle4SAct.this));

                        } else {

                            enableNotifyOn(DialogLoRaBle4SAct.this, device);
                        }


                    }
                }, 0);

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                LogUtil.log("断开连接");
            }
        });
    }


    /**
     * 打开蓝牙通知
     *
     * @param device 蓝牙设备
     */
    public final void enableNotify(BleDevice device) {


        BleManager.getInstance().notify(device, serviceUuid, notifyUuid, new NotifyCallback(DialogLoRaBle4SAct.this, device));
    }

    /**
     * 检查蓝牙mac地址是否合法，合法的情况下连接设备，否则回调错误信息
     */
    public final void checkAndConnect() {
        // An empty or null MAC skips validation but is still passed to connectDevice.
        if (deviceMac == null || deviceMac.length() <= 0) {
            //地址为空时不做校验

        } else if (deviceType == 3 && deviceMac.contains(":")) {

            // Only type 3 with colons is checked: more than 12 hex digits fails.
            // "DF:C6:CC:C8:06:0C" strips to 12 and passes.
            if (deviceMac.replaceAll(":", "").length() > 12) {

                if (operateType.equals("bind")) {
                    //绑定
                    finishWithResult(false, "绑定失败");
                } else if (operateType.equals("open")) {
                    //开锁
                    finishWithResult(false, "開鎖失敗");
                }
                // For types other than bind or open, this returns without reporting any result.
                return;
            }
        }

        //连接设备
        connectDevice(deviceMac);
    }


    /**
     * 检测蓝牙状态
     */
    public final void checkBluetoothState() {
        if (!BleManager.getInstance().isSupportBle()) {
            LogUtil.log("手機不支持藍牙功能");
            finishWithResult(false, "手机不支持蓝牙功能");
        } else if (!BleManager.getInstance().isBluetoothEnabled()) {
            LogUtil.log("手機未開啟藍牙");
            finishWithResult(false, "手机未开启蓝牙");
        } else {

            //提示权限
            List<String> permissionList = new ArrayList<>();


            // Every permission in the list must be granted before connecting.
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


            PermissionRequester.request(this, permissionList.toArray(new String[0]), 1000);


        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1000: {

                // Any denied permission refuses the connect.
                if (PermissionRequester.allGranted(grantResults)) {
                    LogUtil.log("同意");
                    checkAndConnect();
                } else {
                    LogUtil.log("拒绝");
                    String message = "权限被拒绝，请打开蓝牙和定位权限";
                    finishWithResult(false, message);
                    ToastUtil.show(this, "权限被拒绝，請打開藍牙和定位權限");

                }
            }
            break;

        }
    }


    /**
     * 查询设备信息
     *
     * @param device 设备
     */
    public final void queryInfo(BleDevice device) {
        LogUtil.log("query4SInfo");


        LogUtil.log("sdasdsa", deviceMac);


        // Same framing as the open command, but with the BASE fields; the reply arrives through
        // NotifyCallback.
        final String command = "(" + MacCodec.toCode(deviceMac.replace(":", "")) + ","
                + "1" + "," + "001" + "," + "BASE" + "," + "5" + ")";

        byte[] commands = command.getBytes();

        //超时时间30秒
        BleManager.getInstance().write(device, serviceUuid, writeUuid, commands, false, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                LogUtil.log("发送查询指令成功");

                LogUtil.log("onWriteSuccess", justWrite.length + "");

                // The timer runs 30 s after a successful query write; for non-open types its end
                // only logs.
                timer.start(30);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                LogUtil.log("发送查询指令失败");
                finishWithResult(false, "连接设备失败");
                BleManager.getInstance().disconnect(device);
            }


        });
    }


    /**
     * 设置传输速率
     *
     * @param device 设备
     */
    public final void setMtu(BleDevice device) {
        // Requests an MTU of 240; the lock's command is sent only once the change is confirmed.
        BleManager.getInstance().setMtu(device, 240, new BleMtuChangedCallback() {


            @Override
            public void onMtuChanged(int mtu) {
                LogUtil.log("设置传输速率成功");

                LogUtil.log("时间记录", "mtu设备时间:" + System.currentTimeMillis());
                if (getOperateType(DialogLoRaBle4SAct.this).equals("open")) {

                    openLockOn(DialogLoRaBle4SAct.this, device, getAuthority(DialogLoRaBle4SAct.this));
                } else {
                    queryInfoOn(DialogLoRaBle4SAct.this, device);
                }
            }

            // A rejected MTU sends neither the open nor the query and reports the failure.
            @Override
            public void onSetMTUFailure(BleException exception) {
                LogUtil.log("设置传输速率失败");
                finishWithResult(false, "连接设备失败");
            }
        });
    }


    /**
     * Static bridges used by NotifyCallback and NotifyRunnable to reach this activity's fields and
     * steps.
     */
    public static void openLockOn(DialogLoRaBle4SAct act, BleDevice device, int authority) {
        act.sendOpenCommand(device, authority);
    }

    public static void enableNotifyOn(DialogLoRaBle4SAct act, BleDevice device) {
        act.enableNotify(device);
    }

    public static void reportResult(DialogLoRaBle4SAct act, boolean isSuccess, String message) {
        act.finishWithResult(isSuccess, message);
    }

    public static String getBattery(DialogLoRaBle4SAct act) {
        return act.battery;
    }

    public static String setBattery(DialogLoRaBle4SAct act, String battery) {
        act.battery = battery;
        return battery;
    }

    public static CountDownHelper getTimer(DialogLoRaBle4SAct act) {
        return act.timer;
    }

    public static void setMtuOn(DialogLoRaBle4SAct act, BleDevice device) {
        act.setMtu(device);
    }

    public static void queryInfoOn(DialogLoRaBle4SAct act, BleDevice device) {
        act.queryInfo(device);
    }


    public static String getOperateType(DialogLoRaBle4SAct act) {
        return act.operateType;
    }

    public static int getAuthority(DialogLoRaBle4SAct act) {
        return act.authority;
    }

    public static boolean setLockClosed(DialogLoRaBle4SAct act, boolean lockClosed) {
        act.lockClosed = lockClosed;
        return lockClosed;
    }


}
