/*
 * Collects what a connection needs. Connection logs mac, Transport connects to mac, and Transport
 * calls the decoder on every notification and the encoder on every write; both must be set first
 * or the !! there throws. The with methods return the builder for chaining, and subclasses build
 * the result.
 */
package app.ble.connection

import app.ble.decoder.FrameDecoder
import app.ble.key.FrameEncoder

abstract class ConnectionBuilder<T> {
    var key: ByteArray? = null
    var mac: String? = null          // 设备MAC "AA:BB:CC:DD:EE:FF"
    var decoder: FrameDecoder? = null
    var encoder: FrameEncoder? = null

    fun withDecoder(decoder: FrameDecoder): ConnectionBuilder<T> {
        this.decoder = decoder
        return this
    }

    fun withEncoder(encoder: FrameEncoder): ConnectionBuilder<T> {
        this.encoder = encoder
        return this
    }

    abstract fun build(): T
}
