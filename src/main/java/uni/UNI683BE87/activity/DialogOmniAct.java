/*
 * Runs one key-lock operation as a dialog activity. onCreate reads the extras, and checkBluetooth
 * checks support and state before requesting permissions under code 1000. The result calls
 * connect, which starts a 30-second timer, builds a KeyVerifyConnection with the key stored for
 * this MAC and connects. Once verified, sendCommand sends OPEN or STATE and its reply decides the
 * outcome. Every path ends in sendResult, which packs battery, lockClosed and the extras into a
 * BleResult and finishes; a timeout ends with failure the same way.
 */
package uni.UNI683BE87.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.clj.fastble.BleManager;

import java.util.ArrayList;

import app.ble.auth.KeyVerifyConnection;
import app.ble.command.ReadCommand;
import app.ble.connection.Connection;
import app.ble.core.BufferDeserializable;
import app.ble.exception.ConnectionException;
import app.ble.protocol.Protocol;
import bean.BleResult;
import permission.PermissionRequester;
import prefs.UserPreference;
import utils.CountDownHelper;
import utils.LogUtil;
import utils.StringUtil;
import utils.ToastUtil;

import uni.UNI683BE87.R;

/**
 * 其他类型的锁（钥匙锁）：经 KeyVerifyConnection 校验钥匙后开锁(open)、读电量(bind)、读锁状态(querystate)
 */
public class DialogOmniAct extends Activity implements CountDownHelper.Callback {

    public String mac;
    public int deviceType;
    //开锁 open  读取电量 bind  锁状态 querystate
    public String operateType;
    public CountDownHelper timer;
    public KeyVerifyConnection connection;

    /**
     * Stays "0" unless a state reply was read, so opens and failures report "0" as power.
     */
    public String battery = "0";
    /**
     * False by default, so every failure and every open reports the not-closed text as lock
     * status.
     */
    public boolean lockClosed = false;

    /**
     * act must be an Activity or the cast throws; the result comes back under request code 10000.
     */
    public static void start(Context act, String mac, int deviceType, String operateType) {
        Intent intent = new Intent();
        intent.setClass(act, DialogOmniAct.class);
        intent.putExtra("DEVICE_MAC", mac);
        intent.putExtra("DEVICE_TYPE", deviceType);
        intent.putExtra("BLE_OPRATE_TYPE", operateType);
        ((Activity) act).startActivityForResult(intent, 10000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);
        mac = getIntent().getStringExtra("DEVICE_MAC");
        // Type 2 is used when the caller passed none.
        deviceType = getIntent().getIntExtra("DEVICE_TYPE", 2);
        operateType = getIntent().getStringExtra("BLE_OPRATE_TYPE");
        setContentView(R.layout.activity_dialog);
        // Created before checkBluetooth because its early failures call sendResult, which cancels
        // the timer.
        timer = new CountDownHelper(this);
        checkBluetooth();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects and destroys the shared FastBle instance. Cancelling the timer stops a late
        // timeout from sending a result after a back-press finish.
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
        timer.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1000 is the code checkBluetooth requested with; other codes are ignored.
        if (requestCode == 1000) {
            if (PermissionRequester.allGranted(grantResults)) {
                LogUtil.log("同意");
                connect();
            } else {
                LogUtil.log("拒绝");
                sendResult(false, "权限被拒绝，请打开蓝牙和定位权限");
                ToastUtil.show(this, "权限被拒绝，請打開藍牙和定位權限");
            }
        }
    }

    @Override
    public void onTimerStart(int i) {
    }

    @Override
    public void onTimerTick(int i) {
    }

    @Override
    public void onTimerEnd() {
        LogUtil.log("onTimerEnd：接收指令超时");
        sendResult(false, "操作超时");
    }

    public final void checkBluetooth() {
        // Checks run in order: support, then enabled, then permissions. Each early return reports
        // a result and finishes without asking for anything.
        if (!BleManager.getInstance().isSupportBle()) {
            sendResult(false, "手机不支持蓝牙功能");
            return;
        }
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            sendResult(false, "手机未开启蓝牙");
            return;
        }
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.BLUETOOTH);
        permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        // From Android 12, scanning and connecting need their own runtime permissions; older
        // versions get only the legacy ones. Location is requested on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //Android 12及以上
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionRequester.request(this, permissions.toArray(new String[]{}), 1000);
    }

    /**
     * 用页面为该MAC保存的钥匙（hex）建立校验连接
     */
    public final void connect() {
        // Started before build so that a build failure still goes through sendResult, which
        // cancels the timer.
        timer.start(30);
        KeyVerifyConnection.KeyVerifyConnectionBuilder builder = new KeyVerifyConnection.KeyVerifyConnectionBuilder();
        builder.setMac(mac);
        // The key is read through getObject, so it must have been stored with putObject as a hex
        // string. Anything else, or an empty string, leaves the builder without a key.
        Object key = UserPreference.getObject(this, mac);
        if (key instanceof String && !StringUtil.isEmpty((String) key)) {
            builder.setKey(hexToBytes((String) key));
        }
        try {
            connection = builder.build();
        } catch (ConnectionException e) {
            LogUtil.log("连接失败：code=" + e.getCode() + "  msg=" + e.getMessage());
            sendResult(false, "未找到钥匙");
            return;
        }
        // Registered before connect so that it is in place before any connection callback can run.
        connection.setListener(new Connection.Listener() {
            @Override
            public void onVerified() {
                sendCommand();
            }
        });
        connection.connect();
    }

    public final void sendCommand() {
        // Only "open" takes this branch; "bind", "querystate" and any other value send STATE.
        if (operateType.equals("open")) {
            ReadCommand<Boolean> command = new ReadCommand<>(Boolean.class);
            command.setCmd(Protocol.OPEN);
            connection.send(command).execute(new Connection.Callback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    // TRUE.equals treats a null result as failure, the same as false.
                    if (Boolean.TRUE.equals(result)) {
                        sendResult(true, "开锁成功");
                    } else {
                        sendResult(false, "开锁失败");
                    }
                }
            });
        } else {
            ReadCommand<LockInfo> command = new ReadCommand<>(LockInfo.class);
            command.setCmd(Protocol.STATE);
            connection.send(command).execute(new Connection.Callback<LockInfo>() {
                @Override
                public void onResult(LockInfo info) {
                    if (info == null) {
                        // The message for a missing reply depends on mode: battery failure for
                        // "bind", not closed otherwise.
                        sendResult(false, operateType.equals("bind") ? "获取电量失败" : "蓝牙锁未关闭");
                        return;
                    }
                    // Example: reply bytes 50 01 give battery "80" and closed true.
                    battery = String.valueOf(info.battery);
                    lockClosed = info.closed;
                    // "bind" succeeds whatever the lock state; "querystate" succeeds only when the
                    // lock reports closed.
                    if (operateType.equals("bind")) {
                        sendResult(true, "获取电量成功");
                    } else if (lockClosed) {
                        sendResult(true, "蓝牙锁已关闭");
                    } else {
                        sendResult(false, "蓝牙锁未关闭");
                    }
                }
            });
        }
    }

    /**
     * 设置返回结果
     */
    public final void sendResult(boolean isSuccess, String resultMsg) {
        // Cancelled first so a timeout cannot fire during the 200 ms before finish.
        timer.cancel();
        final BleResult result = new BleResult();
        result.setResult(isSuccess ? "SUCCESS" : "FAILED");
        result.setMsg(resultMsg);
        result.setLockStatus(lockClosed ? "蓝牙锁已关闭" : "蓝牙锁未关闭");
        result.setMac(mac);
        result.setDeviceType(deviceType);
        result.setType(operateType);
        result.setPower(battery);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reuses the launch intent, so the caller also gets DEVICE_MAC, DEVICE_TYPE and
                // BLE_OPRATE_TYPE back beside "result".
                Intent intent = getIntent();
                intent.putExtra("result", result);
                setResult(RESULT_OK, intent);
                finish();
            }
        }, 200);
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of characters becomes one byte: "0aff" gives 0x0a and 0xff (-1 as a signed
            // byte). With odd length the last character is dropped, and non-hex text throws
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 状态应答：[电量, 1 已关闭 / 0 未关闭]
     */
    public static class LockInfo implements BufferDeserializable {
        /**
         * Public, static and with the implicit no-arg constructor, so ReadCommand can create it
         * before deserialize fills it.
         */
        public int battery;
        public boolean closed;

        @Override
        public void deserialize(byte[] bs) {
            // Replies shorter than two bytes leave battery 0 and closed false.
            if (bs.length > 1) {
                battery = bs[0] & 0xff;
                // Only exactly 1 counts as closed; any other value reads as not closed.
                closed = bs[1] == 1;
            }
        }
    }
}
