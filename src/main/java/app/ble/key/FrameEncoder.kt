/*
 * Turns a KeyPacket into one length-prefixed frame; any other Packet type fails the cast.
 */
package app.ble.key

import app.ble.core.Packet

/**
 * 帧格式: len cmd seq keyLen key... data...
 * len 为其后的字节数
 */
class FrameEncoder {
    fun encode(packet: Packet): ByteArray {
        val p = packet as KeyPacket
        val body = byteArrayOf(p.cmd.toByte(), p.seq.toByte(), p.key.size.toByte()) + p.key + p.data
        p.log("encode cmd=${p.cmd} seq=${p.seq}")
        // The length goes in one byte, so only its low 8 bits are kept. Example: cmd 0x10, seq 7,
        // empty key, data [01] gives 04 10 07 00 01.
        return byteArrayOf(body.size.toByte()) + body
    }
}
