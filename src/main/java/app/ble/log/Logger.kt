/*
 * Debug switch read by Connection.logStatus. It always returns true, so status messages are always
 * logged.
 */
package app.ble.log

object Logger {
    @JvmStatic
    fun isDebug() = true
}
