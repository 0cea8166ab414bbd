package uni.UNI683BE87.activity;

public class ScanFailTask implements Runnable {
 public final ScanCallback context;


 public ScanFailTask(ScanCallback context) {
  this.context = context;
 }

 @Override
 public void run() {
  if (context.scanTask.requestCode == MainActivity.SCAN_FOR_MESSAGE) {
   MainActivity.getWebView(context.scanTask.activity).evaluateJavascript("javascript:getScanValue(" + "'" + "FAILED" + "'" + ")", null);
  } else {
   MainActivity.getWebView(context.scanTask.activity).evaluateJavascript("javascript:receiveBleDeviceCode(" + "'" + "FAILED" + "'" + ")", null);
  }
 }
}
