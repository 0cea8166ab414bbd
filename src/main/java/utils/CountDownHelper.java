/*
 * Counts down whole seconds on the main looper. start resets the count and reports it, the tick
 * runnable reposts itself every second, and cancel stops the count without any end callback.
 */
package utils;

import android.os.Handler;
import android.os.Looper;

// 倒计时（整秒，主线程回调）
public class CountDownHelper {

    public interface Callback {
        void onTimerStart(int seconds);

        void onTimerTick(int remaining);

        void onTimerEnd();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private int remaining;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With start(3), ticks report 2 and then 1 after one and two seconds, and the end
            // fires after three seconds; start(0) or a negative count ends after one second.
            remaining--;
            if (remaining > 0) {
                callback.onTimerTick(remaining);
                handler.postDelayed(this, 1000);
            } else {
                callback.onTimerEnd();
            }
        }
    };

    public CountDownHelper(Callback callback) {
        this.callback = callback;
    }

    // 重新开始计时，之前的计时作废
    public void start(int seconds) {
        cancel();
        remaining = seconds;
        callback.onTimerStart(seconds);
        handler.postDelayed(tick, 1000);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
    }
}
