/*
 * Builds ReadCommand instances typed for ByteArray replies that carry only the heartbeat or
 * confirm code from Protocol, with no payload set.
 */
package app.ble.key

import app.ble.command.ReadCommand
import app.ble.protocol.Protocol

object Commands {
    @JvmStatic
    fun heartbeat(protocol: Protocol) = command(Protocol.HEARTBEAT)

    @JvmStatic
    fun confirm(protocol: Protocol) = command(Protocol.CONFIRM)

    private fun command(cmd: Int) = ReadCommand<ByteArray>(ByteArray::class.java).also { it.cmd = cmd }
}
