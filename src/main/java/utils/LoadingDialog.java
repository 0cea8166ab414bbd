/*
 * Keeps one shared progress dialog bound to the context that created it. get reuses it for the
 * same context; for any other context it dismisses the old dialog and builds a new one. show does
 * nothing for a finishing activity, and release dismisses the dialog and forgets it.
 */
package utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

// 加载中对话框，每个页面一个
public class LoadingDialog extends Dialog {
    private static LoadingDialog instance;
    private final Context owner;

    private LoadingDialog(Context context) {
        super(context);
        owner = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        // The back key cannot close it; it goes away only through dismiss or release.
        setCancelable(false);
    }

    public static LoadingDialog get(Context context) {
        // Contexts are compared by identity, so a second instance of the same activity class gets
        // a new dialog.
        if (instance == null || instance.owner != context) {
            release();
            instance = new LoadingDialog(context);
        }
        return instance;
    }

    @Override
    public void show() {
        if (owner instanceof Activity && ((Activity) owner).isFinishing()) {
            return;
        }
        super.show();
    }

    @Override
    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            // 页面已销毁，窗口不在了
        }
    }

    public static void release() {
        if (instance != null) {
            instance.dismiss();
            instance = null;
        }
    }
}
