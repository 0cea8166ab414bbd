// Stand-in for a physical lock (a simulated BLE device): one entry of stubs/locks.json.
// The FastBle stand-in (com.clj.fastble.BleManager) reaches these instead of a radio.
package locks;

public abstract class Lock {
    public String mac;          // "AA:BB:CC:DD:EE:FF" upper case
    public String kind;         // "type1" -> locks.LoRaWanLock, "type3" -> locks.Ble4SLock, "key" -> locks.KeyLock
    public String name;
    public int battery;         // percent
    public boolean closed;

    // advertised scan record
    public byte[] scanRecord() {
        return new byte[0];
    }

    // the app connected and enabled notifications on it
    public void onConnected(Link link) {
    }

    // one packet as written (the lock joins packets into its frames itself)
    public abstract void onWrite(byte[] packet, Link link);

    // bytes to the app's notify callback (the BLE stand-in splits them into packets)
    public interface Link {
        void notify(byte[] data);
    }
}
