/*
 * Describes one command: code, sub-code, flag and payload, plus parse, which Connection.Call uses
 * on the reply bytes.
 */
package app.ble.core

interface Command<RESULT> {
    var cmd: Int
    var subCmd: Int
    var ok: Boolean
    var data: ByteArray

    fun parse(bs: ByteArray?): RESULT
}
