// Stand-in for the type-1 (LoRaWan) lock as a BLE device: its advertised scan record (battery and
// lock bits), the open frame 03 10 and the card frames 05 16 (query an area) and 05 14 (write an area).
// Frames: 7e, escaped payload, escaped checksum (utils.ChecksumUtil over the escaped payload), 7e;
// inside the frame 7e is sent as 7d 02 and 7d as 7d 01, so the first 7e after the opening one ends it.
package locks;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import utils.ChecksumUtil;

public class LoRaWanLock extends Lock {

    private static final int AREAS = 8;
    private static final int CARDS_PER_AREA = 25;

    // area ("0".."7") -> its cards, 16 lower-case hex digits each
    public Map<String, List<String>> cards = new LinkedHashMap<>();

    // bytes of a frame still arriving
    private transient ByteArrayOutputStream received = new ByteArrayOutputStream();

    // bytes 23-24: battery / 10, big-endian; byte 27: bit 0 lock bar, bit 1 door magnet (both set when closed)
    @Override
    public byte[] scanRecord() {
        byte[] record = new byte[31];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 0x1b;
        record[4] = (byte) 0xff;
        int level = battery / 10;
        record[23] = (byte) (level >> 8);
        record[24] = (byte) level;
        record[27] = (byte) (closed ? 0x03 : 0x00);
        return record;
    }

    // joins the packets into frames: a 7e closes the frame under way and opens the next;
    // a frame whose checksum does not match is dropped
    @Override
    public void onWrite(byte[] packet, Link link) {
        for (byte b : packet) {
            if (b != 0x7e) {
                if (received.size() > 0) {
                    received.write(b);      // bytes outside a frame are skipped
                }
                continue;
            }
            byte[] frame = received.toByteArray();
            received.reset();
            received.write(b);
            if (frame.length > 2) {
                byte[] content = unescape(frame, 1, frame.length);
                byte[] payload = Arrays.copyOf(content, content.length - 1);
                if (ChecksumUtil.checksum(escaped(payload)).equals(String.format("%02x", content[content.length - 1] & 0xff))) {
                    onFrame(payload, link);
                }
            }
        }
    }

    // payload: command (2), length (2), MAC (6), then the command's fields
    private void onFrame(byte[] p, Link link) {
        int command = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
        if (command == 0x0310) {
            open(p, link);
        } else if (command == 0x0516) {
            queryCards(p, link);
        } else if (command == 0x0514) {
            writeCards(p, link);
        }
    }

    // 03 10: open when the frame carries this lock's MAC; reply 7e 03 10 00 07 MAC result cs 7e (result 00 ok, 01 refused)
    private void open(byte[] p, Link link) {
        boolean mine = macOf(p).equalsIgnoreCase(mac);
        if (mine) {
            closed = false;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(0x03);
        reply.write(0x10);
        reply.write(0x00);
        reply.write(0x07);
        reply.write(p, 4, 6);
        reply.write(mine ? 0x00 : 0x01);
        link.notify(frame(reply.toByteArray()));
    }

    // 05 16: MAC, serial (2), area (1) -> the area's cards
    private void queryCards(byte[] p, Link link) {
        int area = p[12] & 0xff;
        link.notify(frame(cardReply(0x16, p, area, areaCards(area))));
    }

    // 05 14: MAC, serial (2), area (1), records (2-byte index + 8-byte card); the area's list becomes
    // the records whose card is not all zero. Reply: the same layout with the status (00 ok, 01 refused) in place of the area.
    private void writeCards(byte[] p, Link link) {
        int area = p[12] & 0xff;
        List<String> list = new ArrayList<>();
        for (int at = 13; at + 10 <= p.length; at += 10) {
            String card = hex(p, at + 2, 8);
            if (!card.equals("0000000000000000")) {
                list.add(card);
            }
        }
        int status = 0x01;
        if (area < AREAS && list.size() <= CARDS_PER_AREA) {
            cards.put(String.valueOf(area), list);
            status = 0x00;
        }
        link.notify(frame(cardReply(0x14, p, status, new ArrayList<String>())));
    }

    // 05 cmd, data length (7 + 10 * records), MAC, 00 00, serial, area or status,
    // cards in the area (2), cards in the device (2), records (2-byte index + 8-byte card)
    private byte[] cardReply(int command, byte[] p, int areaOrStatus, List<String> records) {
        int area = p[12] & 0xff;
        int inDevice = 0;
        for (List<String> list : cards.values()) {
            inDevice += list.size();
        }
        int length = 7 + 10 * records.size();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(0x05);
        reply.write(command);
        reply.write(length >> 8);
        reply.write(length);
        reply.write(p, 4, 6);
        reply.write(0x00);
        reply.write(0x00);
        reply.write(p, 10, 2);
        reply.write(areaOrStatus);
        int inArea = areaCards(area).size();
        reply.write(inArea >> 8);
        reply.write(inArea);
        reply.write(inDevice >> 8);
        reply.write(inDevice);
        for (int i = 0; i < records.size(); i++) {
            reply.write(i >> 8);
            reply.write(i);
            String card = records.get(i);
            for (int j = 0; j < 16; j += 2) {
                reply.write(Integer.parseInt(card.substring(j, j + 2), 16));
            }
        }
        return reply.toByteArray();
    }

    private List<String> areaCards(int area) {
        List<String> list = cards.get(String.valueOf(area));
        return list == null ? new ArrayList<String>() : list;
    }

    /********************************* framing *********************************/

    // 7e, escaped payload, checksum of the escaped payload (escaped too), 7e
    private static byte[] frame(byte[] payload) {
        byte[] body = escaped(payload);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7e);
        out.write(body, 0, body.length);
        escape(out, (byte) Integer.parseInt(ChecksumUtil.checksum(body), 16));
        out.write(0x7e);
        return out.toByteArray();
    }

    private static byte[] escaped(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : payload) {
            escape(out, b);
        }
        return out.toByteArray();
    }

    private static void escape(ByteArrayOutputStream out, byte b) {
        if (b == 0x7e) {
            out.write(0x7d);
            out.write(0x02);
        } else if (b == 0x7d) {
            out.write(0x7d);
            out.write(0x01);
        } else {
            out.write(b);
        }
    }

    private static byte[] unescape(byte[] frame, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) {
            if (frame[i] == 0x7d && i + 1 < to) {
                i++;
                out.write(frame[i] == 0x02 ? 0x7e : 0x7d);
            } else {
                out.write(frame[i]);
            }
        }
        return out.toByteArray();
    }

    private static String macOf(byte[] p) {
        StringBuilder sb = new StringBuilder();
        for (int i = 4; i < 10; i++) {
            if (i > 4) {
                sb.append(":");
            }
            sb.append(String.format("%02X", p[i] & 0xff));
        }
        return sb.toString();
    }

    private static String hex(byte[] p, int from, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            sb.append(String.format("%02x", p[i] & 0xff));
        }
        return sb.toString();
    }
}
