// Stand-in for FastBle's com.clj.fastble.callback.BleWriteCallback (the library is not on Maven Central).
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    // one call per packet written: current counts from 1 to total
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
