/*
 * FastBle notify callback bound to one MainActivity and device. Incoming data is only logged with
 * its length and a timestamp. A failure reports false with a message to the activity; success
 * hands control to NotifyEnabledTask.
 */
package uni.UNI683BE87.activity;

import android.os.Handler;

import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import utils.LogUtil;

public class ConnectNotifyCallback extends BleNotifyCallback {
 public final MainActivity activity;
 public final BleDevice device;

 public ConnectNotifyCallback(MainActivity activity, BleDevice device) {
  this.activity = activity;
  this.device = device;
 }

 @Override
 public void onCharacteristicChanged(byte[] data) {
  LogUtil.log("onCharacteristicChanged", "" + data.length);
  LogUtil.log("时间记录", "响应指令成功设备时间:" + System.currentTimeMillis());
 }

 @Override
 public void onNotifyFailure(BleException exception) {
  LogUtil.log("打开藍牙通知失败");
  activity.notifyResult(false, "打开藍牙通知失败");
 }

 @Override
 public void onNotifySuccess() {
  LogUtil.log("開啟通知成功");
  LogUtil.log("时间记录", "notify设备时间:" + System.currentTimeMillis());
  // new Handler() uses the calling thread's looper, so even with delay 0 the task runs after this
  // callback has returned, on that thread.
  new Handler().postDelayed(new NotifyEnabledTask(this), 0);
 }
}
