/*
 * Keeps the last reply for one command id and hands it to the callback, whichever of the two
 * arrives first. The reply stays until reset, so a newly set callback receives it too.
 */
package app.ble.core

/** 一个应答槽：按 cmd 收应答数据 */
class Request(val id: Int) {
    private var buffer: ByteArray? = null

    // 先到的应答在设置回调时交付
    var callback: Callback? = null
        set(value) {
            field = value
            buffer?.let { value?.onReceive(it) }
        }

    fun feed(data: ByteArray) {
        buffer = data
        callback?.onReceive(data)
    }

    fun reset() {
        buffer = null
    }

    interface Callback {
        fun onReceive(buffer: ByteArray)
    }
}
