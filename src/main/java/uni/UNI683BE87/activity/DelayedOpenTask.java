/*
 * Runnable that, when run, writes the unlock command using the activity and device held by its
 * notify callback.
 */
package uni.UNI683BE87.activity;

public class DelayedOpenTask implements Runnable {
    public final LoRaWanNotifyCallback callback;

    public DelayedOpenTask(final LoRaWanNotifyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogLoRaWanAct.delayedOpen(callback.activity, callback.device);
    }
}
