// Stand-in for FastBle's com.clj.fastble.data.BleDevice (the library is not on Maven Central).
// Plain fields only (no BluetoothDevice), so Gson can serialise it and it can travel in an Intent.
package com.clj.fastble.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds no BluetoothDevice, RSSI or scan time in this stub; FastBle's BleDevice wraps a
 * BluetoothDevice and offers getDevice and getRssi.
 */
public class BleDevice implements Parcelable {

    private String mac;
    private String name;
    private byte[] scanRecord;

    public BleDevice(String mac, String name, byte[] scanRecord) {
        this.mac = mac;
        this.name = name;
        this.scanRecord = scanRecord;
    }

    protected BleDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
        scanRecord = in.createByteArray();
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeByteArray(scanRecord);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
