/*
 * Singleton holding the lock's command codes. It builds pair and key requests, each a ReadCommand
 * whose one-byte payload is the given sequence number.
 */
package app.ble.protocol

import app.ble.command.ReadCommand

/** 钥匙锁的指令码 */
class Protocol private constructor() {

    fun pairRequest(seq: Int) = request(PAIR, seq)

    fun keyRequest(seq: Int) = request(KEY, seq)

    private fun request(cmd: Int, seq: Int) = ReadCommand<ByteArray>(ByteArray::class.java).also {
        it.cmd = cmd
        // toByte keeps the low 8 bits, so seq 256 would send 0; Session.nextSeq already stays
        // within 0 to 255.
        it.data = byteArrayOf(seq.toByte())
    }

    companion object {
        const val PAIR = 0x01       // 配对：锁保存帧里的钥匙
        const val KEY = 0x02        // 校验钥匙
        const val CONFIRM = 0x03
        const val HEARTBEAT = 0x04
        const val OPEN = 0x10       // 开锁，应答 [0] 为成功
        const val STATE = 0x11      // 应答 [电量, 1 已关闭 / 0 未关闭]
        const val STATUS = 0xff     // 锁连接后发出的状态

        private val instance = Protocol()

        @JvmStatic
        fun getInstance() = instance
    }
}
