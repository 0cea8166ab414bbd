// Stand-in for the camera QR scanner library (scanner.QrScanner), as there is no camera:
// a dialog where the scanned text is typed. OK -> onResult(0) with extra INTENT_KEY_RESULT_SUCCESS,
// cancel (button or back) -> onResult(1) with extra INTENT_KEY_RESULT_ERROR.
package scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import scanresult.ScanResultCallback;

public class QrScanner {

    public static void start(Activity activity, final ScanResultCallback callback) {
        final EditText input = new EditText(activity);
        final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onResult(1, new Intent().putExtra("INTENT_KEY_RESULT_ERROR", "扫码已取消"));
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle("扫码")
                .setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(0, new Intent().putExtra("INTENT_KEY_RESULT_SUCCESS", input.getText().toString()));
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel.onCancel(dialog);
                    }
                })
                .setOnCancelListener(cancel)
                .show();
    }
}
