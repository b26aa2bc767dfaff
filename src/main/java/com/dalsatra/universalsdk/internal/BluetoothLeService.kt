/*
 * Bound Android service that owns one GATT link and offers it to clients in the same process as
 * suspend calls. A client gets the instance through LocalBinder, connects to an address, discovers
 * the services and then reads, writes and subscribes to characteristics one operation at a time,
 * each bounded by QUERY_TIMEOUT_MS. Notifications go to one OnCharacteristicNotifyListener, and a
 * link that drops on its own is reported to one OnConnectionStateChangeListener; a disconnect the
 * client asks for is not. Read and notified bytes are put on the characteristic handed back.
 */
package com.dalsatra.universalsdk.internal

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

@Suppress("DEPRECATION")
@SuppressLint("MissingPermission")
class BluetoothLeService : Service() {
    inner class LocalBinder : Binder() {
        val service: BluetoothLeService
            get() = this@BluetoothLeService
    }

    enum class GattStatus {
        SUCCESS,
        ERROR_TIMEOUT,
        ERROR_INTERNAL
    }

    enum class GattConnectionPriority(val value: Int) {
        CONNECTION_PRIORITY_BALANCED(BluetoothGatt.CONNECTION_PRIORITY_BALANCED),
        CONNECTION_PRIORITY_HIGH(BluetoothGatt.CONNECTION_PRIORITY_HIGH),
        CONNECTION_PRIORITY_LOW_POWER(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER)
    }

    interface OnConnectionStateChangeListener {
        fun onGattDisconnected(sender: BluetoothLeService, status: Int) {}
    }

    interface OnCharacteristicNotifyListener {
        fun onCharacteristicNotify(sender: BluetoothLeService, characteristic: BluetoothGattCharacteristic)
    }

    companion object {
        const val QUERY_TIMEOUT_MS = 5000L
    }

    private val binder = LocalBinder()
    private val operationLock = Mutex()
    /** The one GATT operation awaiting its callback, if any: completed with the callback's status. */
    @Volatile
    private var pending: CompletableDeferred<Int>? = null
    private var connectionListener: OnConnectionStateChangeListener? = null
    private var notifyListener: OnCharacteristicNotifyListener? = null

    var gatt: BluetoothGatt? = null
        private set

    /** Characteristic UUID to the UUID of the service holding it, rebuilt on each discovery. */
    var serviceMap: Map<UUID, UUID> = emptyMap()
        private set

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                pending?.complete(BluetoothGatt.GATT_SUCCESS)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                pending?.complete(BluetoothGatt.GATT_FAILURE)
                // disconnect() forgets the gatt first, so only a link that dropped on its own is reported.
                if (gatt == this@BluetoothLeService.gatt)
                    connectionListener?.onGattDisconnected(this@BluetoothLeService, status)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            pending?.complete(status)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int
        ) {
            characteristic.value = value
            pending?.complete(status)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
        ) {
            pending?.complete(status)
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
        ) {
            pending?.complete(status)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            pending?.complete(status)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray
        ) {
            characteristic.value = value
            notifyListener?.onCharacteristicNotify(this@BluetoothLeService, characteristic)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            notifyListener?.onCharacteristicNotify(this@BluetoothLeService, characteristic)
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onUnbind(intent: Intent?): Boolean {
        disconnect()
        return super.onUnbind(intent)
    }

    /**
     * Runs one GATT operation: the awaited result is set up before start is called, since the
     * callback may arrive from inside it. Gives the callback's status, or null when start refused
     * or nothing answered in time.
     */
    private suspend fun operation(start: () -> Boolean): Int? = operationLock.withLock {
        val result = CompletableDeferred<Int>()
        pending = result
        try {
            if (!start()) null else withTimeoutOrNull(QUERY_TIMEOUT_MS) { result.await() }
        } catch (e: SecurityException) {
            null
        } finally {
            pending = null
        }
    }

    suspend fun connect(address: String): GattStatus {
        disconnect()
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter ?: return GattStatus.ERROR_INTERNAL
        val status = operation {
            gatt = adapter.getRemoteDevice(address).connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE)
            gatt != null
        }
        return when (status) {
            BluetoothGatt.GATT_SUCCESS -> GattStatus.SUCCESS
            else -> {
                disconnect()
                if (status == null) GattStatus.ERROR_TIMEOUT else GattStatus.ERROR_INTERNAL
            }
        }
    }

    /** Closes the link the client asked to close; the connection listener is not told of it. */
    fun disconnect() {
        val closing = gatt ?: return
        gatt = null
        serviceMap = emptyMap()
        connectionListener = null
        try {
            closing.disconnect()
        } finally {
            closing.close()
        }
    }

    fun setOnConnectionStateChangeListener(listener: OnConnectionStateChangeListener?) {
        connectionListener = listener
    }

    fun setOnCharacteristicNotifyListener(listener: OnCharacteristicNotifyListener?) {
        notifyListener = listener
    }

    fun requestConnectionPriority(priority: GattConnectionPriority): Boolean =
        gatt?.requestConnectionPriority(priority.value) ?: false

    suspend fun getSupportedGattServices(): List<BluetoothGattService>? {
        val current = gatt ?: return null
        if (operation { current.discoverServices() } != BluetoothGatt.GATT_SUCCESS) return null
        serviceMap = current.services.flatMap { service ->
            service.characteristics.map { it.uuid to service.uuid }
        }.toMap()
        return current.services
    }

    fun getCharacteristic(uuid: UUID): BluetoothGattCharacteristic? =
        serviceMap[uuid]?.let { gatt?.getService(it)?.getCharacteristic(uuid) }

    suspend fun readCharacteristic(characteristic: BluetoothGattCharacteristic): BluetoothGattCharacteristic? {
        val current = gatt ?: return null
        return characteristic.takeIf {
            operation { current.readCharacteristic(characteristic) } == BluetoothGatt.GATT_SUCCESS
        }
    }

    suspend fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): BluetoothGattCharacteristic? {
        val current = gatt ?: return null
        return characteristic.takeIf {
            operation { current.writeCharacteristic(characteristic) } == BluetoothGatt.GATT_SUCCESS
        }
    }

    /** Turns notifications (or indications, where only those exist) on or off, and writes the CCCD to match. */
    suspend fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean): Boolean {
        val current = gatt ?: return false
        if (!current.setCharacteristicNotification(characteristic, enabled)) return false
        val descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIGURATION))
            ?: return false
        val indicateOnly = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0 &&
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
        descriptor.value = when {
            !enabled -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            indicateOnly -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        return operation { current.writeDescriptor(descriptor) } == BluetoothGatt.GATT_SUCCESS
    }
}
