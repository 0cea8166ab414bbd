// Stand-in for FastBle's com.clj.fastble.BleManager (the library is not on Maven Central).
// It does the library's own work (scan rule and time-out, scan-then-connect, connection state,
// notify subscriptions, 20-byte write packets, callbacks on the main thread), but scanning,
// connecting and GATT traffic reach the simulated locks (locks.Locks) instead of a radio.
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import locks.Lock;
import locks.Locks;

public class BleManager {

    private static final int DEFAULT_MTU = 23;          // ATT default: 20 bytes of data a packet
    private static final int SPLIT_WRITE_NUM = 20;      // FastBle's default write packet size
    private static final int RSSI = -60;                // every simulated lock stands at the same distance

    private static final BleManager instance = new BleManager();

    private BleScanRuleConfig scanRule;
    private Scan scan;                                                    // the scan under way, or null
    private final Map<String, Connection> connections = new LinkedHashMap<>();   // by upper-case MAC

    public static BleManager getInstance() {
        return instance;
    }

    public boolean isSupportBle() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /********************************* scanning *********************************/

    public void scan(BleScanCallback callback) {
        startScan(new Scan(callback, null));
    }

    public void scanAndConnect(BleScanAndConnectCallback callback) {
        startScan(new Scan(null, callback));
    }

    public void cancelScan() {
        stopScan(scan);
    }

    private void startScan(final Scan s) {
        if (scan != null) {
            post(() -> s.started(false));
            return;
        }
        scan = s;
        post(() -> s.started(true));
        String ruleMac = scanRule == null ? null : scanRule.getDeviceMac();
        for (Lock lock : Locks.all()) {
            if (ruleMac != null && ruleMac.length() > 0 && !lock.mac.equalsIgnoreCase(ruleMac)) {
                continue;
            }
            final BleDevice device = new BleDevice(lock.mac, lock.name, lock.scanRecord());
            s.found.add(device);
            post(() -> s.scanning(device));
            if (s.connectCallback != null) {
                // scan-and-connect stops at the first device that fits the rule
                post(() -> stopScan(s));
                break;
            }
        }
        long timeOut = scanRule == null ? 10000 : scanRule.getScanTimeOut();
        if (timeOut > 0) {
            s.handler.postDelayed(s.timeOut, timeOut);
        }
    }

    private void stopScan(final Scan s) {
        if (s == null || scan != s) {
            return;
        }
        scan = null;
        s.handler.removeCallbacks(s.timeOut);
        post(() -> {
            if (s.scanCallback != null) {
                s.scanCallback.onScanFinished(new ArrayList<>(s.found));
            } else if (s.found.isEmpty()) {
                s.connectCallback.onScanFinished(null);
            } else {
                s.connectCallback.onScanFinished(s.found.get(0));
                connect(s.found.get(0), s.connectCallback);
            }
        });
    }

    /********************************* connections *********************************/

    public void connect(String mac, BleGattCallback callback) {
        Lock lock = Locks.find(mac);
        connect(new BleDevice(mac, lock == null ? null : lock.name, null), callback);
    }

    public void connect(final BleDevice device, final BleGattCallback callback) {
        post(callback::onStartConnect);
        Lock lock = Locks.find(device.getMac());
        if (lock == null) {
            post(() -> callback.onConnectFail(device, new BleException(100, "Timeout Exception Occurred!")));
            return;
        }
        connections.put(key(device), new Connection(lock, device, callback));
        // Passes a null gatt and status 0 in this stub; FastBle hands over the live BluetoothGatt
        // and its status.
        post(() -> callback.onConnectSuccess(device, null, 0));
    }

    public void disconnect(final BleDevice device) {
        final Connection c = connections.remove(key(device));
        if (c != null) {
            // gatt is null here, unlike FastBle, which passes the connection's BluetoothGatt.
            post(() -> c.callback.onDisConnected(true, device, null, 0));
        }
    }

    public void disconnectAllDevice() {
        for (Connection c : new ArrayList<>(connections.values())) {
            disconnect(c.device);
        }
    }

    // drops every connection and the scan without further callbacks, and forgets the scan rule
    public void destroy() {
        connections.clear();
        if (scan != null) {
            scan.handler.removeCallbacks(scan.timeOut);
            scan = null;
        }
        scanRule = null;
    }

    /********************************* GATT *********************************/

    public void notify(final BleDevice device, String serviceUuid, String notifyUuid, final BleNotifyCallback callback) {
        final Connection c = connections.get(key(device));
        if (c == null) {
            post(() -> callback.onNotifyFailure(new BleException(102, "This device not connect!")));
            return;
        }
        // Service and characteristic are not looked up in this stub, so any UUID succeeds; FastBle
        // calls onNotifyFailure when the characteristic is missing.
        c.notifyCallbacks.put(notifyUuid, callback);
        post(callback::onNotifySuccess);
        if (!c.subscribed) {
            c.subscribed = true;
            post(() -> c.lock.onConnected(c.link));
        }
    }

    public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        write(device, serviceUuid, writeUuid, data, true, callback);
    }

    public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, boolean split, final BleWriteCallback callback) {
        final Connection c = connections.get(key(device));
        if (c == null) {
            post(() -> callback.onWriteFailure(new BleException(102, "This device not connect!")));
            return;
        }
        // Null data throws here, while FastBle reports it through onWriteFailure.
        final List<byte[]> packets = split ? packets(data, SPLIT_WRITE_NUM) : Arrays.asList(data);
        for (int i = 0; i < packets.size(); i++) {
            final int current = i + 1;
            final byte[] packet = packets.get(i);
            post(() -> callback.onWriteSuccess(current, packets.size(), packet));
        }
        // the lock gets the packets once the app has heard they were written
        for (final byte[] packet : packets) {
            post(() -> c.lock.onWrite(packet, c.link));
        }
    }

    public void setMtu(BleDevice device, final int mtu, final BleMtuChangedCallback callback) {
        Connection c = connections.get(key(device));
        if (c == null) {
            post(() -> callback.onSetMTUFailure(new BleException(102, "This device not connect!")));
            return;
        }
        // Any value is accepted in this stub; FastBle refuses an MTU above 512 or below 23 through
        // onSetMTUFailure.
        c.mtu = mtu;
        post(() -> callback.onMtuChanged(mtu));
    }

    public void readRssi(BleDevice device, final BleRssiCallback callback) {
        if (!connections.containsKey(key(device))) {
            post(() -> callback.onRssiFailure(new BleException(102, "This device not connect!")));
            return;
        }
        // A fixed value in this stub; FastBle reads the connected device's RSSI.
        post(() -> callback.onRssiSuccess(RSSI));
    }

    /********************************* internals *********************************/

    // the lock's bytes reach every notify callback of its connection, in packets of (MTU - 3) bytes
    private void deliver(Connection c, byte[] data) {
        if (connections.get(key(c.device)) != c) {
            return;     // disconnected: nobody listens any more
        }
        for (final byte[] packet : packets(data, c.mtu - 3)) {
            for (final BleNotifyCallback callback : new ArrayList<>(c.notifyCallbacks.values())) {
                post(() -> callback.onCharacteristicChanged(packet));
            }
        }
    }

    private static List<byte[]> packets(byte[] data, int size) {
        List<byte[]> list = new ArrayList<>();
        for (int from = 0; from < data.length; from += size) {
            list.add(Arrays.copyOfRange(data, from, Math.min(data.length, from + size)));
        }
        return list;
    }

    private static String key(BleDevice device) {
        return device.getMac().toUpperCase();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private class Scan {
        final BleScanCallback scanCallback;
        final BleScanAndConnectCallback connectCallback;
        final List<BleDevice> found = new ArrayList<>();
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeOut = () -> stopScan(this);

        Scan(BleScanCallback scanCallback, BleScanAndConnectCallback connectCallback) {
            this.scanCallback = scanCallback;
            this.connectCallback = connectCallback;
        }

        void started(boolean success) {
            if (scanCallback != null) {
                scanCallback.onScanStarted(success);
            } else {
                connectCallback.onScanStarted(success);
            }
        }

        void scanning(BleDevice device) {
            if (scanCallback != null) {
                scanCallback.onScanning(device);
            } else {
                connectCallback.onScanning(device);
            }
        }
    }

    private class Connection {
        final Lock lock;
        final BleDevice device;
        final BleGattCallback callback;
        final Map<String, BleNotifyCallback> notifyCallbacks = new LinkedHashMap<>();   // by characteristic UUID
        int mtu = DEFAULT_MTU;
        boolean subscribed;
        final Lock.Link link = data -> deliver(this, data);

        Connection(Lock lock, BleDevice device, BleGattCallback callback) {
            this.lock = lock;
            this.device = device;
            this.callback = callback;
        }
    }
}
