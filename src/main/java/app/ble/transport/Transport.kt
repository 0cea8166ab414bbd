/*
 * Moves frames between a Connection and the device at the builder's MAC through FastBle. connect
 * opens the GATT link; on success it stores the device, sets isConnected and enables
 * notifications. Only once notifications are on does the connection get onConnected. Each chunk
 * goes to the decoder and each completed packet to onPacket; write encodes with the builder's
 * encoder and sends to the write characteristic. Failures are only logged.
 */
package app.ble.transport

import android.bluetooth.BluetoothGatt
import app.ble.connection.Connection
import app.ble.connection.ConnectionBuilder
import app.ble.core.Packet
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

/** 经 FastBle 与 builder 的设备收发帧：写时编码，通知时解码 */
class Transport(private val build: ConnectionBuilder<*>) {
    /**
     * Assigned by Connection's init. The callbacks below read it, so it must be set before connect
     * is called.
     */
    lateinit var connection: Connection
    /**
     * Null until the first successful connection; write passes it to FastBle unchanged.
     */
    private var device: BleDevice? = null

    fun connect() {
        BleManager.getInstance().connect(build.mac, object : BleGattCallback() {
            override fun onStartConnect() {}

            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                // Only logged: isConnected stays false, and no listener or hook is told.
                connection.logStatus("连接失败: ${exception?.description}")
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt?, status: Int) {
                device = bleDevice
                connection.isConnected = true
                enableNotify(bleDevice)
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                connection.isConnected = false
                connection.logStatus("断开连接")
            }
        })
    }

    private fun enableNotify(bleDevice: BleDevice) {
        BleManager.getInstance().notify(bleDevice, SERVICE_UUID, NOTIFY_UUID, object : BleNotifyCallback() {
            override fun onNotifySuccess() {
                connection.onConnected()
            }

            override fun onNotifyFailure(exception: BleException?) {
                connection.logStatus("开启通知失败: ${exception?.description}")
            }

            override fun onCharacteristicChanged(data: ByteArray) {
                // decode returns null until a whole frame is buffered, so partial chunks never
                // reach onPacket.
                build.decoder!!.decode(data)?.let { connection.onPacket(it) }
            }
        })
    }

    fun write(packet: Packet) {
        BleManager.getInstance().write(device, SERVICE_UUID, WRITE_UUID, build.encoder!!.encode(packet), object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {}

            override fun onWriteFailure(exception: BleException?) {
                connection.logStatus("写入失败: ${exception?.description}")
            }
        })
    }

    companion object {
        const val SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb"
        const val WRITE_UUID = "0000fff2-0000-1000-8000-00805f9b34fb"
        const val NOTIFY_UUID = "0000fff3-0000-1000-8000-00805f9b34fb"
    }
}
