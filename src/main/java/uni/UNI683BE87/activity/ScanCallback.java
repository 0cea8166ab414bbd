/*
 * Receives the QR scanner's result, turns the scanned text into a ScanResult and posts a success
 * or failure task to the WebView, which runs it on the main thread. Result code 0 is success, 1
 * and 2 are failure, and other codes are ignored.
 */
package uni.UNI683BE87.activity;

import android.content.Intent;
import android.util.Log;

import bean.ScanResult;
import scanresult.ScanResultCallback;
import utils.MacCodec;

public class ScanCallback implements ScanResultCallback {
    public final ScanTask scanTask;

    public ScanCallback(ScanTask scanTask) {
        this.scanTask = scanTask;
    }

    // 0: 扫码成功 1、2: 扫码失败
    @Override
    public void onResult(int resultCode, Intent data) {
        Log.e("caget", "onActivityResult");
        switch (resultCode) {
            case 0:

                String s = data.getStringExtra("INTENT_KEY_RESULT_SUCCESS");

                ScanResult scanModel = new ScanResult();
                // Seven characters are a device code with an empty MAC. Twelve characters that
                // pass MacCodec.isMac and start with "00" keep the MAC and derive the code, using
                // the raw text if that throws. Other twelve-character text fills both fields, and
                // any other length leaves the ScanResult unset.
                if (s.length() == 7) {
                    scanModel.setCode(s);
                    scanModel.setMac("");
                } else if (s.length() == 12) {
                    Log.e("caget", "扫码成功：" + s);
                    if (MacCodec.isMac(s) && s.startsWith("00")) {
                        scanModel.setMac(s);
                        try {
                            scanModel.setCode(MacCodec.toCode(s));
                        } catch (Exception e) {
                            scanModel.setCode(s);
                            Log.e("commonLockInfo", "扫码成功：" + s);
                            e.printStackTrace();
                        }
                    } else {
                        scanModel.setCode(s);
                        scanModel.setMac(s);
                    }
                }

                MainActivity.getWebView(scanTask.activity).post(new ScanSuccessTask(this, s, scanModel));

                break;
            case 1:
            case 2:
                // 扫二维码失败回调
                MainActivity.getWebView(scanTask.activity).post(new ScanFailTask(this));
                break;
        }
    }
}
