// Stand-in for FastBle's com.clj.fastble.callback.BleScanAndConnectCallback (the library is not on Maven Central).
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

public abstract class BleScanAndConnectCallback extends BleGattCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    // null when the scan ended without the rule's device
    public abstract void onScanFinished(BleDevice scanResult);
}
