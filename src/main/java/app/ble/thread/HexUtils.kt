/*
 * Formats bytes or an int as lowercase two-digit hex; [0x0a, 0xff] gives "0aff". Ints above 255
 * give more digits.
 */
package app.ble.thread

object HexUtils {
    @JvmStatic
    fun toHex(bs: ByteArray): String = bs.joinToString("") { String.format("%02x", it.toInt() and 0xff) }

    @JvmStatic
    fun toHex(value: Int): String = String.format("%02x", value)
}
