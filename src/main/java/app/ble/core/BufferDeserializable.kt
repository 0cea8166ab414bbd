/*
 * Lets a reply type fill its own fields from raw reply bytes, for example LockInfo reading by
 * position.
 */
package app.ble.core

/** ReadCommand 用无参构造创建后，用应答数据填充 */
interface BufferDeserializable {
    fun deserialize(bs: ByteArray)
}
