/*
 * Adjusts status-bar appearance for an activity. apply decides whether content draws under the
 * bar, and applyMode chooses light or dark bar icons. Both work on the decor view's system UI
 * flags, each keeping bits set by the other.
 */
package display;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏样式
 */
public class ScreenStyle {

    /**
     * @param transparent 状态栏透明，内容延伸到状态栏下
     * @param fitsSystem  内容根布局为状态栏留出位置
     */
    public static void apply(Activity activity, boolean transparent, boolean fitsSystem) {
        Window window = activity.getWindow();
        if (transparent) {
            // setStatusBarColor only takes effect when the window draws system bar backgrounds and
            // FLAG_TRANSLUCENT_STATUS is clear, hence both flag changes before the colour.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decor = window.getDecorView();
            // ORed into the existing flags so a light-status-bar bit set by applyMode survives.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The first child of content is the layout from setContentView. Called before that, root
        // is null and fitsSystem is silently skipped.
        View root = content.getChildAt(0);
        if (root != null) {
            root.setFitsSystemWindows(fitsSystem);
        }
    }

    /**
     * @param darkIcons true：浅色状态栏（深色图标文字），false：深色状态栏（浅色图标文字）
     */
    public static void applyMode(Activity activity, boolean darkIcons) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (darkIcons) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            // Clears only that one bit, leaving the layout flags from apply in place.
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
