/*
 * Adds key-based verification on top of a BLE connection. Outgoing read commands are wrapped in
 * KeyPacket frames that carry the stored key and the next session sequence number. Incoming
 * KeyPackets go to the pending Request whose id matches their cmd. After connecting, a request on
 * id 0xff receives status frames and answers with pair or key requests until the status signals
 * success. It then confirms, notifies the listener and starts a heartbeat.
 */
package app.ble.auth

import app.ble.command.ReadCommand
import app.ble.connection.Connection
import app.ble.connection.ConnectionBuilder
import app.ble.core.Command
import app.ble.core.Packet
import app.ble.core.Request
import app.ble.decoder.FrameDecoder
import app.ble.exception.ConnectionException
import app.ble.key.Commands
import app.ble.key.FrameEncoder
import app.ble.key.KeyPacket
import app.ble.protocol.Protocol
import app.ble.thread.HexUtils
import app.ble.thread.ThreadPools
import app.ble.transport.Transport

class KeyVerifyConnection(
    build: ConnectionBuilder<KeyVerifyConnection>
) : Connection(
    Transport(
        build
            .withDecoder(FrameDecoder())
            .withEncoder(FrameEncoder())
    ), build
) {

    /**
     * Construction fails with error code 1 when the builder carries no key, so a key must be set
     * before build().
     */
    private var keyBytes: ByteArray = build.key
        ?: throw ConnectionException(1, "keyOrg = null")

    // 连接期间每5秒重复发送一次
    private val heartbeatTask = object : Runnable {
        override fun run() {
            if (isConnected) {
                // Reposting before sending keeps a 5-second cadence. Once isConnected turns false
                // nothing reposts, so the chain ends by itself.
                handler.postDelayed(this, 5000)
                send(Commands.heartbeat(Protocol.getInstance())).execute()
            }
        }
    }

    override fun onPacket(pack: Packet) {
        if (pack is KeyPacket) {
            obtainRequest(pack.cmd).feed(pack.data)
        }
    }

    override fun prepareCommand(command: Command<*>): Request {
        // Replies are matched by subCmd when it is non-zero, otherwise by cmd, so this id must
        // equal the cmd the device returns in its KeyPacket.
        val request = obtainRequest(if (command.subCmd == 0) command.cmd else command.subCmd)
        request.reset()
        if (command is ReadCommand<*>) {
            // Only ReadCommand instances are written; any other command still gets a reset
            // request, but nothing is sent.
            transport.write(
                KeyPacket().apply {
                    cmd = command.cmd
                    data = command.data
                    key = keyBytes
                    seq = session.nextSeq()
                }
            )
        }
        return request
    }

    override fun onConnected() {
        obtainRequest(0xff).apply {
            callback = object : Request.Callback {
                override fun onReceive(buffer: ByteArray) {
                    logStatus("开始校验: ${HexUtils.toHex(buffer)}")
                    // Byte 1 is the status, so the buffer needs at least two bytes. Examples: 0x08
                    // asks for pairing, 0x01 (bit 3 clear) asks for the key, and 0x09 (bit 3 set,
                    // low bits non-zero) counts as success. 0x0C matches no branch and is ignored.
                    val status = buffer[1].toInt() and 0xff
                    if (status == 8) {
                        send(Protocol.getInstance().pairRequest(session.nextSeq())).execute()
                    } else if ((status and 0x08) == 0) {
                        send(Protocol.getInstance().keyRequest(session.nextSeq())).execute()
                    } else if ((status and 0x03) != 0) {
                        // 校验成功
                        callback = null
                        // The callback was cleared just above, so later status frames cannot
                        // repeat the confirm or the listener call.
                        ThreadPools.mainExecutor.execute {
                            send(Commands.confirm(Protocol.getInstance())).execute()
                            listener?.onVerified()
                        }
                        // Clearing all pending handler work before posting leaves a single
                        // heartbeat chain from here, which first runs one second later.
                        handler.removeCallbacksAndMessages(null)
                        handler.postDelayed(heartbeatTask, 1000)
                    }
                }
            }
        }
    }

    class KeyVerifyConnectionBuilder : ConnectionBuilder<KeyVerifyConnection>() {
        override fun build(): KeyVerifyConnection {
            return KeyVerifyConnection(this)
        }
    }
}
