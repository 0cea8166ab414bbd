package uni.UNI683BE87.activity;

import android.os.Handler;

import d1.a_2;

import f1.e_2;

import g1.b_2;

import utils.HexUtil;
import utils.LogUtil;

public class NotifyCallback extends e_2 {
    public final DialogLoRaWanAct activity;
    public final b_2 device;

    public NotifyCallback(final DialogLoRaWanAct activity, final b_2 device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void g() {
        LogUtil.log("開啟通知成功");
        new Handler().postDelayed(new DelayedOpenTask(this), 100);
    }

    @Override
    public void f(final h1.a_2 exception) {
        LogUtil.log("打开藍牙通知失败");
        DialogLoRaWanAct.finishWith(activity, false, "连接设备失败");
    }

    @Override
    public void e(final byte[] data) {
        if (data != null && data.length > 0) {
            String[] strArr = HexUtil.bytesToHexArray(data);
            strArr = HexUtil.unescapeFrame(strArr);
            StringBuffer strBuffer = new StringBuffer();
            for (int i = 0; i < strArr.length; i++) {
                strBuffer.append(strArr[i]);
                strBuffer.append(" ");
            }
            LogUtil.log("通知 回传数据：" + strBuffer.toString());
            if (strArr.length > 2) {
                String resultCode = strArr[strArr.length - 3];
                if (!HexUtil.isEmpty(resultCode) && resultCode.equals("00")) {
                    LogUtil.log("开锁成功");
                    DialogLoRaWanAct.finishWith(activity, true, "开锁成功");
                    a_2.k().e(device);
                } else {
                    LogUtil.log("开锁失败");
                    DialogLoRaWanAct.finishWith(activity, false, "开锁失败");
                    a_2.k().e(device);
                }
            }
        }
    }
}
