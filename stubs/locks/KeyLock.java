// Device stand-in: the key lock behind app.ble KeyVerifyConnection (other lock types, DialogOmniAct).
// No radio: the FastBle stand-in hands it the app's packets and carries its frames back as notifications.
// Frames are app.ble's (len cmd seq keyLen key data); every app frame carries the key, which it checks.
package locks;

import app.ble.decoder.FrameDecoder;
import app.ble.key.FrameEncoder;
import app.ble.key.KeyPacket;
import app.ble.protocol.Protocol;
import app.ble.thread.HexUtils;

public class KeyLock extends Lock {

    public String key;              // hex; empty while unpaired
    public transient int heartbeats;    // heartbeats received
    private transient boolean verified;
    private transient FrameDecoder decoder;

    @Override
    public void onConnected(Link link) {
        verified = false;
        decoder = new FrameDecoder();
        // 8: unpaired; 0: wants the key
        status(link, key == null || key.isEmpty() ? 0x08 : 0x00);
    }

    @Override
    public void onWrite(byte[] packet, Link link) {
        KeyPacket p = (KeyPacket) decoder.decode(packet);
        if (p == null) {
            return;
        }
        String packetKey = HexUtils.toHex(p.getKey());
        switch (p.getCmd()) {
            case Protocol.PAIR:
                key = packetKey;
                verified = true;
                status(link, 0x09);
                return;
            case Protocol.KEY:
                verified = packetKey.equalsIgnoreCase(key);
                // 0x09 verified; 0x0c refused (bit 3 without a low bit)
                status(link, verified ? 0x09 : 0x0c);
                return;
        }
        if (!verified || !packetKey.equalsIgnoreCase(key)) {
            return;
        }
        switch (p.getCmd()) {
            case Protocol.HEARTBEAT:
                heartbeats++;
                reply(link, p.getCmd(), new byte[]{0});
                break;
            case Protocol.CONFIRM:
                reply(link, p.getCmd(), new byte[]{0});
                break;
            case Protocol.OPEN:
                closed = false;
                reply(link, p.getCmd(), new byte[]{0});
                break;
            case Protocol.STATE:
                reply(link, p.getCmd(), new byte[]{(byte) battery, (byte) (closed ? 1 : 0)});
                break;
        }
    }

    private void status(Link link, int status) {
        reply(link, Protocol.STATUS, new byte[]{0, (byte) status});
    }

    private void reply(Link link, int cmd, byte[] data) {
        KeyPacket p = new KeyPacket();
        p.setCmd(cmd);
        p.setData(data);
        link.notify(new FrameEncoder().encode(p));
    }
}
