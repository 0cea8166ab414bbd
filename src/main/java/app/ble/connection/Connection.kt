/*
 * Ties a Transport to reply slots keyed by command code, plus hooks that subclasses override.
 * Transport drives logStatus, isConnected, onConnected and onPacket. send wraps a command in a
 * Call, whose execute gets the slot from prepareCommand and installs a one-shot callback that
 * parses the reply. Every execute for the same cmd shares one Request and its stored reply.
 */
package app.ble.connection

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.ble.core.Command
import app.ble.core.Packet
import app.ble.core.Request
import app.ble.log.Logger
import app.ble.transport.Transport

open class Connection(val transport: Transport, build: ConnectionBuilder<*>) {
    // 自己的 Handler：removeCallbacksAndMessages(null) 只清本连接的任务
    val handler = Handler(Looper.getMainLooper())
    val session = Session()
    var isConnected = false
    var listener: Listener? = null
    private val requests = HashMap<Int, Request>()

    init {
        // Set in the constructor because Transport's callbacks read this lateinit property and
        // would throw if it were still unset.
        transport.connection = this
        logStatus("连接 ${build.mac}")
    }

    fun connect() {
        transport.connect()
    }

    /**
     * The slot is created on first use and never removed, so later replies and executes for this
     * id keep reusing it.
     */
    fun obtainRequest(id: Int): Request = requests.getOrPut(id) { Request(id) }

    fun <T> send(command: Command<T>) = Call(command)

    fun logStatus(msg: String) {
        if (Logger.isDebug()) {
            Log.d("Connection", msg)
        }
    }

    /** 收到一帧 */
    open fun onPacket(pack: Packet) {}

    /** 写出指令，返回它的应答槽 */
    open fun prepareCommand(command: Command<*>): Request = obtainRequest(command.cmd)

    /** 连接和通知都已就绪 */
    open fun onConnected() {}

    inner class Call<T>(private val command: Command<T>) {
        fun execute() {
            execute(null)
        }

        /** 写出指令；收到应答后把 parse 的结果交给 callback */
        fun execute(callback: Callback<T>?) {
            val request = prepareCommand(command)
            request.callback = if (callback == null) null else object : Request.Callback {
                override fun onReceive(buffer: ByteArray) {
                    // Cleared before parsing so each execute delivers at most one result. If the
                    // slot already holds a reply, the Request setter fires this immediately.
                    request.callback = null
                    callback.onResult(command.parse(buffer))
                }
            }
        }
    }

    interface Callback<T> {
        fun onResult(result: T)
    }

    interface Listener {
        fun onVerified()
    }

    class Session {
        private var seq = 0

        fun nextSeq(): Int {
            // seq starts at 0, so calls return 1, 2 … 255; then 256 and 0xff gives 0 and counting
            // restarts.
            seq = (seq + 1) and 0xff
            return seq
        }
    }
}
