/*
 * Reassembles notification chunks into frames of the layout FrameEncoder writes, keeping leftover
 * bytes for the next call. Each call returns at most one KeyPacket, so a second complete frame
 * waits in the buffer until more bytes arrive.
 */
package app.ble.decoder

import app.ble.core.Packet
import app.ble.key.KeyPacket

/** 把分包收到的字节拼成 FrameEncoder 的帧，凑齐一帧返回 KeyPacket，否则 null */
class FrameDecoder {
    private var buffer = byteArrayOf()

    fun decode(bytes: ByteArray): Packet? {
        buffer += bytes
        if (buffer.isEmpty()) return null
        val len = buffer[0].toInt() and 0xff
        // Example: bytes 04 10 07 00 01 give len 4, need 5 bytes and have them. That yields cmd
        // 0x10, seq 7, an empty key and data [01].
        if (buffer.size < len + 1) return null
        val frame = buffer.copyOfRange(1, len + 1)
        buffer = buffer.copyOfRange(len + 1, buffer.size)
        val keyLen = frame[2].toInt() and 0xff
        return KeyPacket().apply {
            cmd = frame[0].toInt() and 0xff
            seq = frame[1].toInt() and 0xff
            key = frame.copyOfRange(3, 3 + keyLen)
            data = frame.copyOfRange(3 + keyLen, frame.size)
        }
    }
}
