/*
 * Adds a sequence number and key bytes, defaulting to 0 and empty, to the inherited packet fields.
 */
package app.ble.key

import app.ble.command.BasePacket

/** 一帧：cmd、序号、数据和钥匙（锁用钥匙校验） */
class KeyPacket : BasePacket() {
    var seq = 0
    var key = byteArrayOf()
}
