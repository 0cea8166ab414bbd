/*
 * Runnable posted to the WebView after a failed scan; it sends the string "FAILED" to getScanValue
 * for message scans or to receiveBleDeviceCode for device scans.
 */
package uni.UNI683BE87.activity;

public class ScanFailTask implements Runnable {
 public final ScanCallback scanCallback;


 public ScanFailTask(ScanCallback scanCallback) {
  this.scanCallback = scanCallback;
 }

 @Override
 public void run() {
  if (scanCallback.scanTask.requestCode == MainActivity.SCAN_FOR_MESSAGE) {
   MainActivity.getWebView(scanCallback.scanTask.activity).evaluateJavascript("javascript:getScanValue(" + "'" + "FAILED" + "'" + ")", null);
  } else {
   MainActivity.getWebView(scanCallback.scanTask.activity).evaluateJavascript("javascript:receiveBleDeviceCode(" + "'" + "FAILED" + "'" + ")", null);
  }
 }
}
