package uni.UNI683BE87.activity;

public class NotifyEnabledTask implements Runnable {
 public final NotifyCallback notifyCallback;

 public NotifyEnabledTask(NotifyCallback context) {
  this.notifyCallback = context;
 }

 @Override
 public void run() {
  notifyCallback.activity.setupMtu(notifyCallback.device);
 }
}
