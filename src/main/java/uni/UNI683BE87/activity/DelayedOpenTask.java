package uni.UNI683BE87.activity;

public class DelayedOpenTask implements Runnable {
    public final NotifyCallback callback;

    public DelayedOpenTask(final NotifyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogLoRaWanAct.delayedOpen(callback.activity, callback.device);
    }
}
