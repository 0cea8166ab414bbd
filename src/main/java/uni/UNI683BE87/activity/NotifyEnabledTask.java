/*
 * Runnable that calls setupMtu for the device held by the given ConnectNotifyCallback, continuing
 * the open sequence.
 */
package uni.UNI683BE87.activity;

public class NotifyEnabledTask implements Runnable {
 public final ConnectNotifyCallback notifyCallback;

 public NotifyEnabledTask(ConnectNotifyCallback context) {
  this.notifyCallback = context;
 }

 @Override
 public void run() {
  notifyCallback.activity.setupMtu(notifyCallback.device);
 }
}
