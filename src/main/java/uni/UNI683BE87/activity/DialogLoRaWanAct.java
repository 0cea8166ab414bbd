/*
 * Runs one Bluetooth LE lock operation inside a dialog-style activity and returns a BleResult to
 * the caller. On startup it checks BLE support and enablement, requests permissions, then scans
 * for the single MAC passed in the intent. For operateType "open" it connects, enables
 * notifications after a short delay, writes a framed unlock command and starts a timeout timer.
 * For any other type it reads battery and lock state straight from the advertisement scan record
 * without connecting. Every outcome ends in sendResult, which builds the result from the shared
 * fields mac, deviceType, operateType, battery and lockClosed and then finishes the activity.
 */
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
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;

import bean.BleResult;

import utils.ChecksumUtil;
import utils.CountDownHelper;
import utils.HexUtil;
import utils.LogUtil;
import permission.PermissionRequester;
import utils.ToastUtil;

import uni.UNI683BE87.R;

public class DialogLoRaWanAct extends Activity implements CountDownHelper.Callback {

    //设备的mac地址
    public String mac;
    //LoRaWan锁设备类型：默认是1
    public int deviceType;
    //开锁 open  读取电量 bind
    public String operateType;
    /**
     * Started with 30 only after the unlock write succeeds; onDestroy cancels it, otherwise
     * onTimerEnd reports the open as failed.
     */
    public CountDownHelper timer;

    public String defaultMac;
    /**
     * Copied into every result; stays "0" unless a scan record long enough to parse was read.
     */
    public String battery;


    public String serviceUuid;
    public String writeUuid;
    public String notifyUuid;

    /**
     * Set only while parsing the scan record for non-open operations, so an open result always
     * reports the default false as its lockStatus.
     */
    public boolean lockClosed;//锁是否关闭

    public DialogLoRaWanAct() {
        defaultMac = "00:00:5E:00:53:01";
        battery = "0";
        serviceUuid = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
        writeUuid = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
        notifyUuid = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
        lockClosed = false;
    }

    /**
     * Static wrapper over sendResult for callers that hold only the activity reference.
     */
    public static void finishWith(DialogLoRaWanAct act, boolean isSuccess, String resultMsg) {
        act.sendResult(isSuccess, resultMsg);
    }

    /**
     * Reached from DelayedOpenTask.run with the device the notify callback carries, and starts the
     * unlock write.
     */
    public static void delayedOpen(DialogLoRaWanAct act, BleDevice bleDevice) {
        act.sendOpenCommand(bleDevice);
    }


    /**
     * The Context must be an Activity or the cast throws; the caller receives request code 10000
     * and finds the BleResult under the "result" extra.
     */
    public static void launch(Context act, String mac, int deviceType, String operateType) {
        Intent intent = new Intent();
        intent.setClass(act, DialogLoRaWanAct.class);
        intent.putExtra("DEVICE_MAC", mac);
        intent.putExtra("DEVICE_TYPE", deviceType);
        intent.putExtra("BLE_OPRATE_TYPE", operateType);
        ((Activity) act).startActivityForResult(intent, 10000);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches leave the dialog open, so the operation runs until sendResult finishes
        // the activity.
        setFinishOnTouchOutside(false);
        initData();
    }

    private void initData() {
        mac = getIntent().getStringExtra("DEVICE_MAC");
        // A missing DEVICE_TYPE falls back to 1, but operateType must be present because later
        // code calls equals on it directly.
        deviceType = getIntent().getIntExtra("DEVICE_TYPE", 1);
        operateType = getIntent().getStringExtra("BLE_OPRATE_TYPE");
        setContentView(R.layout.activity_dialog);
        timer = new CountDownHelper(this);
        // Starts the chain: checkBluetooth leads to the permission request, then scanDevices, then
        // either the connect path or the scan-record path.
        checkBluetooth();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every connection and releases BleManager so no GATT connection outlives the
        // dialog.
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
        timer.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 1000 matches the request code passed in checkBluetooth; scanning starts only when
            // every requested permission is granted.
            case 1000:
                if (PermissionRequester.allGranted(grantResults)) {
                    LogUtil.log("同意");
                    scanDevices();
                } else {
                    LogUtil.log("拒绝");
                    sendResult(false, "权限被拒绝，请打开蓝牙和定位权限");
                    ToastUtil.show(this, "权限被拒绝，請打開藍牙和定位權限");
                }
                break;
        }
    }

    @Override
    public void onTimerTick(int i) {
    }

    @Override
    public void onTimerStart(int i) {
    }

    @Override
    public void onTimerEnd() {
        LogUtil.log("onTimerEnd：接收指令超时");
        // Only open starts the timer, so other types never reach a failure here.
        if (operateType.equals("open")) {
            sendResult(false, "开锁失败");
        }
    }

    public final void scanDevices() {
        // Filters on the target MAC and gives up after 30000 ms; onScanFinished then decides the
        // outcome from whatever was found.
        BleScanRuleConfig scanRequest = new BleScanRuleConfig.Builder()
                .setDeviceMac(mac)
                .setAutoConnect(false)
                .setScanTimeOut(30000L)
                .build();
        BleManager.getInstance().initScanRule(scanRequest);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanning(BleDevice bleDevice) {
                //扫描到目标设备后停止扫描
                if (bleDevice.getMac().equals(mac)) {
                    // Stops as soon as the target is seen instead of waiting out the full timeout.
                    BleManager.getInstance().cancelScan();
                }
            }

            @Override
            public void onScanStarted(boolean success) {
                LogUtil.log("开始扫描设备");
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                if (scanResultList == null || scanResultList.size() == 0) {
                    sendResult(false, "未找到设备");
                    return;
                }
                // The scan rule filters on one MAC, so the first entry is treated as the target
                // device.
                BleDevice bleDevice = scanResultList.get(0);
                if (operateType.equals("open")) {
                    startConnect(bleDevice);
                } else {
                    // Non-open operations never connect; battery and lock state come only from
                    // this advertisement data.
                    final byte[] scanRecord = bleDevice.getScanRecord();
                    if (scanRecord == null || scanRecord.length == 0) {
                        if (operateType.equals("open")) {
                            sendResult(false, "开锁失败");
                        } else if (operateType.equals("bind")) {
                            sendResult(false, "获取电量失败");
                        } else {
                            sendResult(false, "蓝牙锁未关闭");
                        }
                        return;
                    }
                    String[] strArr = HexUtil.bytesToHexArray(scanRecord);
                    // Index 27 is the highest byte read, so shorter records go to the failure
                    // branch below.
                    if (strArr != null && strArr.length > 27) {

                        /**
                         * 电量
                         */
                        String power = strArr[23] + strArr[24];
                        // Example: bytes 23 and 24 of "00" and "05" give 0x0005 = 5, which becomes
                        // "50" before formatPower.
                        int powerLevel = Integer.parseInt(power, 16);
                        power = powerLevel * 10 + "";
                        battery = HexUtil.formatPower(Integer.parseInt(power));

                        /**
                         * 锁状态
                         */
                        String stringState = strArr[27];
                        String lockState = HexUtil.hexToBinary(stringState);
                        // After reversing, the two substrings below read the last two digits
                        // hexToBinary produced.
                        lockState = new StringBuilder(lockState).reverse().toString();

                        LogUtil.log("lockErjinzhiState = " + lockState);

                        //锁机锁状态
                        String suoganState = lockState.substring(0, 1);
                        String shijiefengState = lockState.substring(1, 2);

                        LogUtil.log("suoganState = " + suoganState + "    shijiefengState = " + shijiefengState);

                        // The lock counts as closed only when both flag characters are "1".
                        if (suoganState.equals("1") && shijiefengState.equals("1")) {
                            lockClosed = true;
                        } else {
                            lockClosed = false;
                        }

                        // bind succeeds whenever the record parses; any other type succeeds only
                        // if the lock is closed.
                        if (operateType.equals("bind")) {
                            sendResult(true, "获取电量成功");
                        } else {
                            if (lockClosed) {
                                sendResult(true, "蓝牙锁已关闭");
                            } else {
                                sendResult(false, "蓝牙锁未关闭");
                            }
                        }

                    } else {
                        if (operateType.equals("bind")) {
                            sendResult(false, "获取电量失败");
                        } else {
                            sendResult(false, "蓝牙锁未关闭");
                        }
                    }

                }
            }
        });

    }

    public final void startConnect(final BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                //连接失败
                LogUtil.log("连接失败：code=" + exception.getCode() + "  msg=" + exception.getDescription());
                // A failed connect ends the operation at once; the disconnect still runs because
                // sendResult finishes the activity only after a 200 ms delay.
                sendResult(false, "连接设备失败");
                BleManager.getInstance().disconnect(bleDevice);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                //开启通知
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableNotify(bleDevice);
                    }
                }, 300);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                //断开连接
                LogUtil.log("断开连接");
            }

            @Override
            public void onStartConnect() {

            }
        });
    }

    public final void enableNotify(final BleDevice bleDevice) {
        // The notify callback receives this activity and the device, the same pair DelayedOpenTask
        // later passes to delayedOpen.
        BleManager.getInstance().notify(bleDevice, serviceUuid, notifyUuid, new LoRaWanNotifyCallback(this,bleDevice));
    }

    public final void sendOpenCommand(final BleDevice bleDevice) {
        LogUtil.log("actionOpen");
        byte[] sendByte = buildCommand(bleDevice);
        BleManager.getInstance().write(bleDevice, serviceUuid, writeUuid, sendByte, new BleWriteCallback() {
            @Override
            public void onWriteFailure(BleException exception) {
                LogUtil.log("发送开锁指令失败");
                // A failed write ends the operation without starting the timer.
                sendResult(false, "开锁失败");
                BleManager.getInstance().disconnect(bleDevice);
            }

            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                LogUtil.log("发送开锁指令成功");
                // The timeout counts only from a successful write, so connection and notify setup
                // time is not included.
                timer.start(30);
            }
        });
    }

    /**
     * Builds the frame as hex text: a fixed header, the MAC octets, a fixed tail, escaping, a
     * checksum, then 7e delimiters. Finally each token is parsed into one byte.
     */
    public final byte[] buildCommand(BleDevice bleDevice) {

        String dMac = bleDevice.getMac();
        String[] blueToothMac = dMac.split(":");

        String sendValue = "03 10 00 05 ";
        for (int i = 0; i < blueToothMac.length; i++) {
            // Octets are lowercased so the "7e" and "7d" comparisons below also match uppercase
            // MAC text.
            sendValue = sendValue + blueToothMac[i].toLowerCase() + " ";
        }

        sendValue += "33 1f 01 24 02 00 1e";

        String[] dataStr = sendValue.split(" ");
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < dataStr.length; i++) {
            // Escapes the delimiter values: 7e becomes 7d 02 and 7d becomes 7d 01, so a MAC octet
            // of 7E makes the frame one byte longer.
            if (dataStr[i].equals("7e")) {
                list.add("7d");
                list.add("02");
            } else if (dataStr[i].equals("7d")) {
                list.add("7d");
                list.add("01");
            } else {
                list.add(dataStr[i]);
            }
        }

        byte[] arrByte = new byte[list.size()];
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            buf.append(list.get(i));
            if (i != list.size() - 1) {
                buf.append(" ");
            }
            // The checksum is computed over these escaped bytes, not the unescaped ones.
            arrByte[i] = Integer.valueOf(list.get(i), 16).byteValue();
        }
        String jiaoyao = HexUtil.escapeByte(ChecksumUtil.checksum(arrByte));

        // Only the outer 7e markers stay unescaped, which keeps them distinct from any body byte.
        sendValue = "7e " + buf.toString() + " " + jiaoyao + " 7e";

        LogUtil.log(sendValue);

        String[] tmp = sendValue.split(" ");
        byte[] command = new byte[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            // Every token is two hex digits, so each parses to exactly one byte.
            command[i] = Integer.valueOf(tmp[i], 16).byteValue();
        }
        return command;
    }


    public final void checkBluetooth() {
        if (!BleManager.getInstance().isSupportBle()) {
            LogUtil.log("手機不支持藍牙功能");
            sendResult(false, "手机不支持蓝牙功能");
            return;
        }
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            LogUtil.log("手機未開啟藍牙");
            sendResult(false, "手机未开启蓝牙");
            return;
        }
        ArrayList<String> permessions = new ArrayList<>();
        // On API level S and above, the scan, advertise and connect permissions are requested in
        // addition to the older ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //Android 12及以上
            permessions.add(Manifest.permission.BLUETOOTH);
            permessions.add(Manifest.permission.BLUETOOTH_ADMIN);
            permessions.add(Manifest.permission.BLUETOOTH_SCAN);
            permessions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            permessions.add(Manifest.permission.BLUETOOTH_CONNECT);
            permessions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permessions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            //Android 11及以下
            permessions.add(Manifest.permission.BLUETOOTH);
            permessions.add(Manifest.permission.BLUETOOTH_ADMIN);
            permessions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permessions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // The answer arrives in onRequestPermissionsResult under code 1000.
        PermissionRequester.request(this, permessions.toArray(new String[]{}), 1000);

    }


    /**
     * 设置返回结果
     */
    public final void sendResult(final boolean isSuccess, final String resultMsg) {
        BleResult model = new BleResult();
        // Success is carried in the model's result field, because the activity result below is
        // always RESULT_OK.
        if (isSuccess) {
            model.setResult("SUCCESS");
        } else {
            model.setResult("FAILED");
        }
        model.setMsg(resultMsg);
        if (lockClosed) {
            model.setLockStatus("蓝牙锁已关闭");
        } else {
            model.setLockStatus("蓝牙锁未关闭");
        }
        // The fields below are copied at call time, so battery and lockClosed must be set before
        // sendResult is called.
        model.setMac(mac);
        model.setDeviceType(deviceType);
        model.setType(operateType);
        model.setPower(battery);

        // Finishing is posted 200 ms later, so code after a sendResult call still runs on a live
        // activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reuses the launching intent, so the original extras return alongside "result".
                Intent intent = getIntent();
                intent.putExtra("result", model);
                setResult(RESULT_OK, intent);
                finish();
            }
        }, 200);
    }
}
