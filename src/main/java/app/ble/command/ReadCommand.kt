/*
 * A command whose reply bytes parse converts into the type given at construction: Boolean, String,
 * raw bytes, or a class implementing BufferDeserializable. Any other type yields null.
 * KeyVerifyConnection writes cmd and data, and a non-zero subCmd selects which request receives
 * the reply.
 */
package app.ble.command

import android.util.Log
import app.ble.core.BufferDeserializable
import app.ble.core.Command
import app.ble.thread.HexUtils
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

open class ReadCommand<RESULT>(private val returnType: Type) : Command<RESULT?> {

    override var cmd = 0x00
    override var subCmd = 0x00
    override var ok = false
    override var data = byteArrayOf()

    override fun parse(bs: ByteArray?): RESULT? {
        when (returnType) {
            is Class<*> -> {
                if (returnType == Boolean::class.javaObjectType || returnType == Boolean::class.javaPrimitiveType) {
                    // A Boolean result is true only when the first byte is 0; null or empty input
                    // gives false.
                    return (if (bs?.isNotEmpty() == true) bs[0].toInt() == 0 else false) as RESULT
                } else if (returnType == String::class.java) {
                    // Null or empty input yields an empty string rather than null.
                    return (if (bs?.isNotEmpty() == true) String( bs, Charsets.UTF_8 ) else "") as RESULT
                } else if (returnType == ByteArray::class.java) {
                    return bs as RESULT
                } else {
                    // genericInterfaces lists only the interfaces declared directly on this class.
                    val interfaces = returnType.genericInterfaces
                    if (interfaces.contains(BufferDeserializable::class.java)) {
                        try {
                            // Needs an accessible no-argument constructor; instantiation errors
                            // are printed and parse falls through to null.
                            val bean = (returnType.newInstance() as BufferDeserializable)
                            bean.deserialize(bs ?: byteArrayOf())
                            return bean as RESULT
                        } catch (e: InstantiationException) {
                            e.printStackTrace()
                        } catch (e: IllegalAccessException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            is ParameterizedType -> {
                // Parameterized types such as List<X> are only logged; parse returns null for
                // them.
                Log.w("debug", returnType.toString())
            }
        }
        return null
    }

    override fun toString(): String {
        return "Command(" +
                "returnType=$returnType, " +
                "cmd=${HexUtils.toHex(cmd)}, " +
                "data=${HexUtils.toHex(data)}" +
                ")"
    }
}
