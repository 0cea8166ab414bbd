/*
 * Unchecked error with a numeric code next to its message, which callers read through code.
 */
package app.ble.exception

class ConnectionException(val code: Int, message: String) : RuntimeException(message)
