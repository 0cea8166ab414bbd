/*
 * Base for protocol packets: holds a command id and payload, with debug-only logging tagged by the
 * concrete class name.
 */
package app.ble.command

import android.util.Log
import app.ble.core.Packet
import app.ble.log.Logger

abstract class BasePacket : Packet {
    var cmd = 0
    var data = byteArrayOf()

    fun log(message: String) {
        if (Logger.isDebug()) {
            Log.d(javaClass.simpleName, message)
        }
    }
}
