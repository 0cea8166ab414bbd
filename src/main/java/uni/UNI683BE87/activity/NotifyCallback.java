package uni.UNI683BE87.activity;

import android.os.Handler;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import utils.LogUtil;

/**
 * Receives the lock's replies and finishes the dialog for bind and querystate; notifications in
 * open mode are ignored.
 */
public class NotifyCallback extends BleNotifyCallback {

    public final DialogLoRaBle4SAct activity;
    public final BleDevice device;

    public NotifyCallback(DialogLoRaBle4SAct activity, BleDevice device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void onNotifySuccess() {
        LogUtil.log("開啟通知成功");
        LogUtil.log("时间记录", "notify设备时间:" + System.currentTimeMillis());

        // A 0 ms post defers the MTU request until this callback has returned, on the thread that
        // created the Handler.
        new Handler().postDelayed(new NotifyRunnable(this), 0);
    }

    @Override
    public void onNotifyFailure(BleException exception) {
        LogUtil.log("打开藍牙通知失败");
        DialogLoRaBle4SAct.reportResult(activity, false, "连接设备失败");
    }

    @Override
    public void onCharacteristicChanged(byte[] data) {
        LogUtil.log("onCharacteristicChanged", data.length + "");
        LogUtil.log("时间记录", "响应指令成功设备时间:" + System.currentTimeMillis());


        if (data.length > 0) {

            String message = new String(data);
            // Every matching notification reports again, so several replies in a row post several
            // finishes.
            if (DialogLoRaBle4SAct.getOperateType(activity).equals("bind")) {
                //绑定
                LogUtil.log("OPRATE_BIND", message);

                // Replies are comma-separated; field 3 holds the battery as key:value. For
                // example, "Battery:85%" gives "85".
                String[] commandKeys = message.split(",");
                if (message.contains("Battery") && commandKeys.length > 3) {
                    String[] battery = commandKeys[3].split(":");
                    if (battery.length > 1) {
                        DialogLoRaBle4SAct.setBattery(activity, battery[1].replace("%", ""));
                    }
                }


                LogUtil.log("OPRATE_BIND", DialogLoRaBle4SAct.getBattery(activity));
                //绑定成功
                LogUtil.log("绑定成功");
                // Bind succeeds on any non-empty reply, whether or not a battery value was parsed.
                DialogLoRaBle4SAct.reportResult(activity, true, "绑定成功");
                BleManager.getInstance().disconnect(device);

            } else if (DialogLoRaBle4SAct.getOperateType(activity).equals("querystate")) {
                //查询状态
                LogUtil.log("OPRATE_QUERY_STATE", message);

                String[] commandKeys = message.split(",");
                // A querystate reply without "Battery" is ignored and produces no result.
                if (message.contains("Battery")) {
                    if (commandKeys.length > 3) {
                        String[] battery = commandKeys[3].split(":");
                        if (battery.length > 1) {
                            DialogLoRaBle4SAct.setBattery(activity, battery[1].replace("%", ""));
                        }
                    }

                    // Field 5 must equal "Lock Closed" exactly, including case and spacing;
                    // anything else reports a failure.
                    if (commandKeys.length > 5 && commandKeys[5].equals("Lock Closed")) {
                        //關鎖成功
                        DialogLoRaBle4SAct.setLockClosed(activity, true);
                        DialogLoRaBle4SAct.reportResult(activity, true, "關鎖成功");
                    } else {
                        DialogLoRaBle4SAct.setLockClosed(activity, false);
                        DialogLoRaBle4SAct.reportResult(activity, false, "開鎖失敗");
                    }
                }
            }
        }
    }
}
