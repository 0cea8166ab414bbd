/*
 * Runnable that starts QrScanner for the activity and keeps requestCode, so the later tasks can
 * choose the page callback.
 */
package uni.UNI683BE87.activity;

import scanner.QrScanner;

public class ScanTask implements Runnable {
    public final MainActivity activity;
    public final int requestCode;

    public ScanTask(MainActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        QrScanner.start(activity, new ScanCallback(this));

    }
}
