/*
 * Handles the BLE notification channel for a DialogLoRaWanAct unlock. Once notifications are on,
 * it schedules a DelayedOpenTask; each notified frame is then split into hex, unescaped and judged
 * by one result byte. The outcome goes to DialogLoRaWanAct.finishWith, and a judged frame also
 * disconnects the device. If notifications cannot be enabled, the dialog ends without touching the
 * connection.
 */
package uni.UNI683BE87.activity;

import android.os.Handler;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import utils.HexUtil;
import utils.LogUtil;
import utils.StringUtil;

public class LoRaWanNotifyCallback extends BleNotifyCallback {
    public final DialogLoRaWanAct activity;
    public final BleDevice device;

    public LoRaWanNotifyCallback(final DialogLoRaWanAct activity, final BleDevice device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void onNotifySuccess() {
        LogUtil.log("開啟通知成功");
        // The DelayedOpenTask runs 100 ms later on the looper of the thread this callback runs on,
        // and it receives this callback so it can reach the activity and the device.
        new Handler().postDelayed(new DelayedOpenTask(this), 100);
    }

    @Override
    public void onNotifyFailure(final BleException exception) {
        LogUtil.log("打开藍牙通知失败");
        DialogLoRaWanAct.finishWith(activity, false, "连接设备失败");
    }

    @Override
    public void onCharacteristicChanged(final byte[] data) {
        if (data != null && data.length > 0) {
            String[] strArr = HexUtil.bytesToHexArray(data);
            strArr = HexUtil.unescapeFrame(strArr);
            StringBuffer strBuffer = new StringBuffer();
            for (int i = 0; i < strArr.length; i++) {
                strBuffer.append(strArr[i]);
                strBuffer.append(" ");
            }
            LogUtil.log("通知 回传数据：" + strBuffer.toString());
            // Frames of one or two bytes are only logged: the dialog is not finished and the
            // device stays connected.
            if (strArr.length > 2) {
                // The result code is the third byte from the end after unescaping; in a six-byte
                // frame that is index 3, and only "00" counts as success.
                String resultCode = strArr[strArr.length - 3];
                if (!StringUtil.isEmpty(resultCode) && resultCode.equals("00")) {
                    LogUtil.log("开锁成功");
                    DialogLoRaWanAct.finishWith(activity, true, "开锁成功");
                    BleManager.getInstance().disconnect(device);
                } else {
                    LogUtil.log("开锁失败");
                    DialogLoRaWanAct.finishWith(activity, false, "开锁失败");
                    BleManager.getInstance().disconnect(device);
                }
            }
        }
    }
}
