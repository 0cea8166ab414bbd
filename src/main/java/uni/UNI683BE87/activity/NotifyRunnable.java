package uni.UNI683BE87.activity;

/**
 * Runs the MTU step once notifications are enabled, as the next link after
 * NotifyCallback.onNotifySuccess.
 */
public class NotifyRunnable implements Runnable {

    public final NotifyCallback callback;

    public NotifyRunnable(NotifyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The MTU callback then decides between the open command and the BASE query.
        DialogLoRaBle4SAct.setMtuOn(callback.activity, callback.device);
    }
}
