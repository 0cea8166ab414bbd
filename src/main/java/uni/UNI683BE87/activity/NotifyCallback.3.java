package uni.UNI683BE87.activity;

import android.os.Handler;

import blecallback.NotifyListener;
import bledata.BtDevice;
import bleerror.BtError;
import utils.LogUtil;

public class NotifyCallback extends NotifyListener {
 public final MainActivity activity;
 public final BtDevice device;

 public NotifyCallback(MainActivity activity, BtDevice device) {
  this.activity = activity;
  this.device = device;
 }

 @Override
 public void onDataChanged(byte[] data) {
  LogUtil.log("onCharacteristicChanged", "" + data.length);
  LogUtil.log("时间记录", "响应指令成功设备时间:" + System.currentTimeMillis());
 }

 @Override
 public void onNotifyFailed(BtError exception) {
  LogUtil.log("打开藍牙通知失败");
  activity.notifyResult(false, "打开藍牙通知失败");
 }

 @Override
 public void onNotifyEnabled() {
  LogUtil.log("開啟通知成功");
  LogUtil.log("时间记录", "notify设备时间:" + System.currentTimeMillis());
  new Handler().postDelayed(new NotifyEnabledTask(this), 0);
 }
}
