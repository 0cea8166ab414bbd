/*
 * Shows a three-item list dialog. It is built and shown inside runOnUiThread, so show may be
 * called from any thread. Tapping an item reports a status code to the listener; dismissing by
 * back or touching outside goes only to cancelListener.
 */
package picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 选择图片来源：拍照 / 选择文件 / 取消
 */
public class PhotoSheet {

    // 100: 选择文件 200: 拍照 300: 取消
    public interface Listener {
        void onAction(int status);
    }

    public static void show(final Activity activity, final Listener listener, final DialogInterface.OnCancelListener cancelListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setItems(new String[]{"拍照", "选择文件", "取消"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item positions fix the mapping: 0 (photo) gives 200, 1 (file)
                                // gives 100, anything else gives 300. Reordering the array needs
                                // these branches changed too.
                                if (which == 0) {
                                    listener.onAction(200);
                                } else if (which == 1) {
                                    listener.onAction(100);
                                } else {
                                    listener.onAction(300);
                                }
                            }
                        })
                        .create();
                // When no cancel listener is given, a back or outside dismissal tells nobody. The
                // cancel item still reports 300.
                if (cancelListener != null) {
                    dialog.setOnCancelListener(cancelListener);
                }
                dialog.show();
            }
        });
    }
}
