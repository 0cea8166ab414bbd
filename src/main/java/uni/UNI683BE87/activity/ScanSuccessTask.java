/*
 * Runnable posted to the WebView after a successful scan. Message scans pass the raw text to
 * getScanValue, quoted by JSONObject.quote so that quotes and backslashes are escaped; device
 * scans pass the ScanResult as Gson JSON inside single quotes to receiveBleDeviceCode.
 */
package uni.UNI683BE87.activity;

import com.google.gson.Gson;

import org.json.JSONObject;

import bean.ScanResult;
import utils.LogUtil;

public class ScanSuccessTask implements Runnable {
 public final ScanCallback scanCallback;
 public final String scanCode;
 public final ScanResult scanResult;

 public ScanSuccessTask(ScanCallback scanCallback, String scanCode, ScanResult scanResult) {
  this.scanCallback = scanCallback;
  this.scanCode = scanCode;
  this.scanResult = scanResult;
 }

 @Override
 public void run() {
  if (scanCallback.scanTask.requestCode == MainActivity.SCAN_FOR_MESSAGE) {
   // 扫码内容转义为JS字符串后传入
   MainActivity.getWebView(scanCallback.scanTask.activity).evaluateJavascript("javascript:getScanValue(" + JSONObject.quote(scanCode) + ")", null);
  } else {
   LogUtil.log("getNewScanValue", new Gson().toJson(scanResult));
   MainActivity.getWebView(scanCallback.scanTask.activity).evaluateJavascript("javascript:receiveBleDeviceCode(" + "'" + new Gson().toJson(scanResult) + "'" + ")", null);
  }
 }
}
