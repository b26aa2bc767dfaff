/*
 * Drives one kind of Bluetooth LE color sensor through a shared BLE service. connect checks the
 * device, reads its identity and calibration characteristics, checks authorization and subscribes
 * to notifications. Values read during connect, and later ones pushed by notifications, are cached
 * in private fields that the getters and requestScan read. requestScan and setLed write command
 * characteristics and move the shared state from IDLE to a busy state and back. Neither will start
 * unless the state is IDLE. Notifications are routed through onCharacteristicNotify, which keeps
 * the cache current and hands unknown ones to a temporary listener that requestScan installs.
 */
package com.dalsatra.universalsdk.internal.device

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.internal.AccessUtils
import com.dalsatra.universalsdk.internal.BluetoothLeService
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.GattAttributes
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * connect must succeed before requestScan is useful, because scanReady, the calibration arrays and
 * the routing of notifications are all set up there.
 */
internal class BluetoothDeviceTypeA(context: Context, address: String, type: DeviceType) : BluetoothDeviceCommon(context, address, type),
    IDeviceTypeA {

    companion object {
        const val TAG = "BluetoothDeviceTypeA"
    }

    /**
     * Per-axis coefficient arrays for the first set. Only readAllCharacteristics fills them, and
     * getCalibrationCoefficients combines them.
     */
    private var firstCoefficientsX: DoubleArray? = null
    private var firstCoefficientsY: DoubleArray? = null
    private var firstCoefficientsZ: DoubleArray? = null

    /**
     * The second set follows the same rules and goes into the map under D65_10.
     */
    private var secondCoefficientsX: DoubleArray? = null
    private var secondCoefficientsY: DoubleArray? = null
    private var secondCoefficientsZ: DoubleArray? = null

    /**
     * Only notifications set fieldTemperatureValue, and only the read during connect sets
     * factoryTemperatureValue. Both hold unsigned 16-bit values from 0 to 65535, so the -32768 fallback
     * of Short.MIN_VALUE can never be mistaken for a real reading.
     */
    private var fieldTemperatureValue: Int? = null
    private var factoryTemperatureValue: Int? = null

    // kept up to date with notifications
    private var scanReady: Boolean? = null

    /**
     * Builds a new map on each call, with index 0 under D50_2 and index 1 under D65_10. A set
     * missing any axis is left out, so the map is empty until connect has read the coefficients.
     */
    override val coefficientMap: HashMap<ReferenceWhite, IDeviceTypeA.CalibrationCoefficients> get() {
        val coefficients = HashMap<ReferenceWhite, IDeviceTypeA.CalibrationCoefficients>()
        getCalibrationCoefficients(0)?.let { coefficients[ReferenceWhite.D50_2] = it }
        getCalibrationCoefficients(1)?.let { coefficients[ReferenceWhite.D65_10] = it }
        return coefficients
    }

    override val factoryTemperature: Int get() {
        return factoryTemperatureValue ?: Short.MIN_VALUE.toInt()
    }

    override val fieldTemperature: Int get() {
        // Falls back to the factory value, and through it to -32768, when no temperature
        // notification has arrived yet.
        return fieldTemperatureValue ?: factoryTemperature
    }

    /**
     * Reads only the identity characteristics needed before authorization. A characteristic the
     * device lacks is skipped. A failed read returns false at once and leaves the state at
     * BUSY_DATA_TRANSFER, and connect then closes the connection.
     */
    private suspend fun readInfoCharacteristics(): Boolean {
        val characteristics = arrayOf<UUID>(
            UUID.fromString(GattAttributes.COLOR_SERIAL_NUMBER_CHARACTERISTIC), // serialNumber
            UUID.fromString(GattAttributes.COLOR_NOTES_CHARACTERISTIC), // note
        )

        // Keeps the device busy for the whole loop, so requestScan and setLed, which both require
        // IDLE, refuse to start in the meantime.
        updateState(
            DeviceState.BUSY_DATA_TRANSFER,
            DeviceStatus.SUCCESS
        )

        for (c in characteristics) {
            val gattCharacteristic = bleService?.getCharacteristic(c) ?: continue

            val result = bleService?.readCharacteristic(gattCharacteristic) ?: run {
                // no service or no read result: abort
                return false
            }

            // Dispatches on the UUID of the returned characteristic. The serial bytes become a hex
            // string, while the note is decoded as text.
            when (result.uuid) {
                UUID.fromString(GattAttributes.COLOR_SERIAL_NUMBER_CHARACTERISTIC)
                    -> setSerialNumber(DataUtils.bytesToHexString(result.value))

                UUID.fromString(GattAttributes.COLOR_NOTES_CHARACTERISTIC)
                    -> setNote(DataUtils.bytesToString(result.value))
            }
        }

        updateState(
            DeviceState.IDLE,
            DeviceStatus.SUCCESS
        )

        return true
    }

    /**
     * Reads the remaining characteristics after authorization. It uses the same rules as
     * readInfoCharacteristics: skip a missing characteristic, abort on a failed read.
     */
    private suspend fun readAllCharacteristics(): Boolean {
        val characteristics = arrayOf<UUID>(
            UUID.fromString(GattAttributes.COLOR_READY_CHARACTERISTIC), // scanReady
            UUID.fromString(GattAttributes.DEVICE_INFO_FIRMWARE_CHARACTERISTIC), // firmwareVersion
            UUID.fromString(GattAttributes.DEVICE_INFO_HARDWARE_CHARACTERISTIC), // hardwareVersion
            UUID.fromString(GattAttributes.DEVICE_INFO_SOFTWARE_CHARACTERISTIC), // softwareVersion
            UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC), // battery
            UUID.fromString(GattAttributes.COLOR_USB_CONNECTION_CHARACTERISTIC), // usbConnected
            UUID.fromString(GattAttributes.COLOR_CALIBRATION_X_CHARACTERISTIC), // firstCoefficientsX
            UUID.fromString(GattAttributes.COLOR_CALIBRATION_Y_CHARACTERISTIC), // firstCoefficientsY
            UUID.fromString(GattAttributes.COLOR_CALIBRATION_Z_CHARACTERISTIC), // firstCoefficientsZ
            UUID.fromString(GattAttributes.COLOR_CALIBRATION_X2_CHARACTERISTIC), // secondCoefficientsX
            UUID.fromString(GattAttributes.COLOR_CALIBRATION_Y2_CHARACTERISTIC), // secondCoefficientsY
            UUID.fromString(GattAttributes.COLOR_CALIBRATION_Z2_CHARACTERISTIC), // secondCoefficientsZ
            UUID.fromString(GattAttributes.COLOR_TEMP_CALIBRATION_CHARACTERISTIC), // factoryTemperature
        )

        updateState(
            DeviceState.BUSY_DATA_TRANSFER,
            DeviceStatus.SUCCESS
        )

        for (c in characteristics) {
            val gattCharacteristic = bleService?.getCharacteristic(c) ?: continue

            val result = bleService?.readCharacteristic(gattCharacteristic) ?: run {
                // no service or no read result: abort
                return false
            }

            when (result.uuid) {
                UUID.fromString(GattAttributes.COLOR_READY_CHARACTERISTIC) // scanReady
                    -> scanReady = DataUtils.bytesToBool(result.value)

                UUID.fromString(GattAttributes.DEVICE_INFO_FIRMWARE_CHARACTERISTIC) // firmwareVersion
                    -> setFirmwareVersion(DataUtils.bytesToString(result.value))

                UUID.fromString(GattAttributes.DEVICE_INFO_HARDWARE_CHARACTERISTIC) // hardwareVersion
                    -> setHardwareVersion(DataUtils.bytesToString(result.value))

                UUID.fromString(GattAttributes.DEVICE_INFO_SOFTWARE_CHARACTERISTIC) // softwareVersion
                    -> setSoftwareVersion(DataUtils.bytesToString(result.value))

                // The battery level read here is queued, whereas battery notifications go straight
                // to onBatteryStateChanged.
                UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC) // battery
                    -> batteryQueue.add(DataUtils.bytesToByte(result.value).toInt())

                UUID.fromString(GattAttributes.COLOR_USB_CONNECTION_CHARACTERISTIC) // usbConnected
                    -> extPowerState = DataUtils.bytesToBool(result.value)

                UUID.fromString(GattAttributes.COLOR_CALIBRATION_X_CHARACTERISTIC) // firstCoefficientsX
                    -> firstCoefficientsX = DataUtils.bytesToDoubleArray(result.value)

                UUID.fromString(GattAttributes.COLOR_CALIBRATION_Y_CHARACTERISTIC) // firstCoefficientsY
                    -> firstCoefficientsY = DataUtils.bytesToDoubleArray(result.value)

                UUID.fromString(GattAttributes.COLOR_CALIBRATION_Z_CHARACTERISTIC) // firstCoefficientsZ
                    -> firstCoefficientsZ = DataUtils.bytesToDoubleArray(result.value)

                UUID.fromString(GattAttributes.COLOR_CALIBRATION_X2_CHARACTERISTIC) // secondCoefficientsX
                    -> secondCoefficientsX = DataUtils.bytesToDoubleArray(result.value)

                UUID.fromString(GattAttributes.COLOR_CALIBRATION_Y2_CHARACTERISTIC) // secondCoefficientsY
                    -> secondCoefficientsY = DataUtils.bytesToDoubleArray(result.value)

                UUID.fromString(GattAttributes.COLOR_CALIBRATION_Z2_CHARACTERISTIC) // secondCoefficientsZ
                    -> secondCoefficientsZ = DataUtils.bytesToDoubleArray(result.value)

                // A short that decodes as -1 is stored as 65535, so every stored temperature is
                // non-negative.
                UUID.fromString(GattAttributes.COLOR_TEMP_CALIBRATION_CHARACTERISTIC) // factoryTemperature
                    -> {
                    // unsigned 16-bit value held in an Int
                    factoryTemperatureValue = DataUtils.bytesToShort(result.value).toUShort().toInt()
                }
            }
        }

        updateState(
            DeviceState.IDLE,
            DeviceStatus.SUCCESS
        )

        return true
    }

    /**
     * The order matters. The base connection comes first, then the device type and service check,
     * then the identity read, authorization, the full read and notification setup. Each failure
     * closes the connection with its own status and returns false.
     */
    override suspend fun connect(listener: OnInternalStateChangeListener?): Boolean {
        if(super.connect(listener) == false) {
            return false
        }

        // check supported device types and that the expected service is present
        val isSupported =
            IDeviceTypeA.Util.isCompatible(type) &&
                    bleService?.serviceMap?.containsValue(UUID.fromString(GattAttributes.COLOR_SERVICE)) == true

        if(isSupported == false) {
            closeConnection(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
            return false
        }

        // read basic gatt characteristics
        if(readInfoCharacteristics() == false) {
            closeConnection(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
            return false
        }

        // check device authorization
        val isAuthorized = withContext(Dispatchers.IO) {
            AccessUtils.canUseDevice(context, this@BluetoothDeviceTypeA)
        }

        if(isAuthorized == false) {
            closeConnection(DeviceStatus.ERROR_UNAUTHORIZED)

            return false
        }

        // read all gatt characteristics and enable notifications
        if(readAllCharacteristics() == false) {
            closeConnection(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
            return false
        }

        // These four subscriptions are required. A missing characteristic ends the connection as
        // unsupported, and a failed subscription ends it as an internal error. selfTest carries
        // scan results, which reach requestScan through the else branch of onCharacteristicNotify.
        val characteristicsToEnable = listOf<UUID>(
            UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC), // battery
            UUID.fromString(GattAttributes.COLOR_USB_CONNECTION_CHARACTERISTIC), // usbConnected
            UUID.fromString(GattAttributes.COLOR_DATA_CHARACTERISTIC), // selfTest
            UUID.fromString(GattAttributes.COLOR_READY_CHARACTERISTIC), // scanReady
        )

        for(c in characteristicsToEnable) {
            bleService?.getCharacteristic(c)?.let {
                // The block after || runs only when enabling the notification did not return true,
                // which includes bleService having become null.
                bleService?.setCharacteristicNotification(it, true) == true || let {
                    closeConnection(DeviceStatus.ERROR_INTERNAL)
                    return false
                }
            } ?: run {
                closeConnection(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
                return false
            }
        }

        // enable notifications for temperature
        bleService?.getCharacteristic(UUID.fromString(GattAttributes.COLOR_TEMP_LEVEL_CHARACTERISTIC)) // fieldTemperature
                ?.let {
                // Unlike the four above, a device without this characteristic is still accepted,
                // and getFieldTemperature then falls back to the factory value.
                bleService?.setCharacteristicNotification(it, true) == true || let {
                    closeConnection(DeviceStatus.ERROR_INTERNAL)
                    return false
                }
            }

        // The listener is registered only after every subscription has succeeded, so an early
        // return leaves this object unsubscribed.
        bleService?.setOnCharacteristicNotifyListener(this)

        return true
    }

    /**
     * Updates cached state from the characteristics this class subscribes to. Any other
     * characteristic goes to notifyListener, which requestScan sets while it waits for a scan
     * result.
     */
    override fun onCharacteristicNotify(sender: BluetoothLeService, characteristic: BluetoothGattCharacteristic) {
        if(sender != bleService) {
            return // ignore notifications from another service instance
        }

        when(characteristic.uuid) {
            UUID.fromString(GattAttributes.COLOR_USB_CONNECTION_CHARACTERISTIC) // usbConnected
                -> {
                    // report only actual changes
                    val isConnected = DataUtils.bytesToBool(characteristic.value)

                    // Comparing with isExtPowerOn keeps repeated notifications of the same state
                    // from calling onExtPowerStateChanged again.
                    if(isConnected != isExtPowerOn()) {
                        super.onExtPowerStateChanged(this, isConnected)
                    }
                }

            UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC) // battery
                -> super.onBatteryStateChanged(this, DataUtils.bytesToByte(characteristic.value).toInt())

            UUID.fromString(GattAttributes.COLOR_READY_CHARACTERISTIC) // scanReady
                -> scanReady = DataUtils.bytesToBool(characteristic.value)

            UUID.fromString(GattAttributes.COLOR_TEMP_LEVEL_CHARACTERISTIC) // fieldTemperature
                -> {
                // unsigned 16-bit value held in an Int
                fieldTemperatureValue = DataUtils.bytesToShort(characteristic.value).toUShort().toInt()
            }

            else -> {
                notifyListener?.onCharacteristicNotify(sender, characteristic)
            }
        }
    }

    /**
     * Returns null without changing the state unless the device is IDLE and the last scanReady
     * value was true. A null scanReady, as before connect has read it, also refuses.
     */
    override suspend fun requestScan(): IntArray? {
        if(state != DeviceState.IDLE) {
            return null
        }

        if(scanReady != true) {
            return null
        }

        // scan result notification: four 2-byte values
        val NOTIFY_UUID = UUID.fromString(GattAttributes.COLOR_DATA_CHARACTERISTIC)
        // scan command (write 1 byte)
        val COMMAND_UUID = UUID.fromString(GattAttributes.COLOR_INIT_SCAN_CHARACTERISTIC)

        // BluetoothGatt.writeCharacteristic only reports whether the write was started, so the
        // scan result itself is awaited as a notification.
        val gatt = bleService?.gatt ?: return null
        val characteristic = bleService?.getCharacteristic(COMMAND_UUID) ?: return null

        updateState(
            DeviceState.BUSY_RUNNING_COMMAND,
            DeviceStatus.SUCCESS
        )

        // Waits at most 5000 ms. On timeout, withTimeoutOrNull cancels the suspension and data
        // becomes null, the same value used when the write could not be started.
        val data = withTimeoutOrNull(QUERY_TIMEOUT_MS) {
            suspendCancellableCoroutine<ShortArray?> { cont ->
                setNotifyListener(object : BluetoothLeService.OnCharacteristicNotifyListener {
                    override fun onCharacteristicNotify(
                        sender: BluetoothLeService,
                        characteristic: BluetoothGattCharacteristic
                    ) {
                        if(sender != bleService) {
                            return // ignore notifications from another service instance
                        }

                        if(cont.isActive && characteristic.uuid == NOTIFY_UUID) {
                            this@BluetoothDeviceTypeA.setNotifyListener(null)
                            cont.resume(DataUtils.bytesToShortArray(characteristic.value))
                        }
                    }
                })

                characteristic.setValue(byteArrayOf(IDeviceTypeA.COMMAND_HIGH)) // start scan

                try {
                    // Once the write has started, the block returns and the coroutine stays
                    // suspended until the notification or the timeout. A false return or a
                    // SecurityException falls through to resume with null.
                    if(gatt.writeCharacteristic(characteristic)) {
                        return@suspendCancellableCoroutine
                    }
                } catch (e: SecurityException) {
                    Log.e(TAG, "Missing Bluetooth permissions when calling requestScan()")
                }

                if(cont.isActive) {
                    cont.resume(null)
                }
            }
        }
        // A failed write or a timeout leaves no listener holding the dead continuation.
        setNotifyListener(null)

        // Values are taken in the order 1, 3, 2, so a notification of [a, b, c, d] yields [b, d,
        // c], and a short of -2 becomes 65534. Any other length yields null.
        val sampleData = if(data != null && data.size == 4) {
            // skip the first value, read the others as unsigned 16-bit integers
            intArrayOf(
                data[1].toUShort().toInt(),
                data[3].toUShort().toInt(),
                data[2].toUShort().toInt()
            )
        } else {
            null
        }

        // The status depends only on whether any value arrived, not on its length. A timeout or a
        // write that never started gives ERROR_TIMEOUT.
        updateState(
            DeviceState.IDLE,
            data?.let { DeviceStatus.SUCCESS } ?: DeviceStatus.ERROR_TIMEOUT
        )

        return sampleData
    }

    /**
     * Requires IDLE and writes the command byte through the service rather than raw BluetoothGatt.
     * A null write result is reported as ERROR_TIMEOUT and makes the method return false.
     */
    override suspend fun setLed(command: Byte): Boolean {
        if(state != DeviceState.IDLE) {
            return false
        }

        val gatt = bleService ?: return false

        // A missing service or characteristic returns false before the state is touched.
        val characteristic =
            bleService?.getCharacteristic(UUID.fromString(GattAttributes.COLOR_SET_LED_CHARACTERISTIC)) ?: return false

        characteristic.setValue(byteArrayOf(command))

        updateState(
            DeviceState.BUSY_RUNNING_COMMAND,
            DeviceStatus.SUCCESS
        )

        val result = gatt.writeCharacteristic(characteristic)

        updateState(
            DeviceState.IDLE,
            result?.let { DeviceStatus.SUCCESS } ?: DeviceStatus.ERROR_TIMEOUT
        )

        return result != null
    }

    override suspend fun unlock(): Byte {
        // nothing to unlock on this device type
        return 1
    }

    /**
     * Returns a coefficient set for irndex 0 or 1 only when all three axis arrays have been read.
     * Any other irndex, or a missing axis, gives null.
     */
    private fun getCalibrationCoefficients(irndex: Int): IDeviceTypeA.CalibrationCoefficients? {
        var coefficients_X: DoubleArray?
        var coefficients_Y: DoubleArray?
        var coefficients_Z: DoubleArray?

        when (irndex) {
            0 -> {
                coefficients_X = firstCoefficientsX
                coefficients_Y = firstCoefficientsY
                coefficients_Z = firstCoefficientsZ
            }

            1 -> {
                coefficients_X = secondCoefficientsX
                coefficients_Y = secondCoefficientsY
                coefficients_Z = secondCoefficientsZ
            }

            else -> {
                return null
            }
        }

        var ret: IDeviceTypeA.CalibrationCoefficients? = null

        if (coefficients_X != null && coefficients_Y != null && coefficients_Z != null) {
            ret = IDeviceTypeA.CalibrationCoefficients(coefficients_X, coefficients_Y, coefficients_Z)
        }

        return ret
    }
}
