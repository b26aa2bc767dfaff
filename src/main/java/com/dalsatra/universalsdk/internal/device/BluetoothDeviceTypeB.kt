/*
 * Controls one family of Bluetooth LE devices by reading GATT characteristics and by writing
 * command bytes to a single control-point characteristic, then waiting for a one-byte reply
 * notified on a status characteristic. connect sets everything up in a fixed order: base
 * connection, service check, notification subscriptions, device info reads, unlock, note read and
 * an access check, and every failure closes the connection with a status. Most commands and reads
 * refuse to start unless the state is DeviceState.IDLE, move it to a BUSY value and then set it
 * back to IDLE, so the shared state field keeps operations from overlapping. Incoming
 * notifications pass through onCharacteristicNotify, which handles battery and external power
 * itself and forwards everything else to the listener that runCommand installs. Several
 * operations come in a legacy and a current variant, chosen by usesLegacyMode.
 */
package com.dalsatra.universalsdk.internal.device

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.BluetoothLeService
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.GattAttributes
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.ScanModeLegacy
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

internal class BluetoothDeviceTypeB internal constructor(
    context: Context,
    address: String,
    type: DeviceType
) : BluetoothDeviceCommon(context, address, type), IDeviceTypeB {

    /**
     * Sends one command and suspends until a single reply byte arrives on the characteristic
     * identified by uuid, or until 5000 ms pass. Returns null when the device is not idle, when
     * the connection or control point is missing, when the write fails or on timeout. Every
     * command method in this class goes through here, so their null results all mean one of these
     * cases.
     */
    internal suspend fun runCommand(bytes: ByteArray, uuid: UUID): Byte? {
        // Refusing to run when not idle keeps two commands from sharing the one control point and
        // the one notify listener.
        if (this.state != DeviceState.IDLE) {
            return null
        }

        val gatt = this.bleService?.gatt ?: return null

        val controlPointUUID = UUID.fromString(GattAttributes.SPECTRO_COMMAND_CHARACTERISTIC)
        val controlPoint =
            this.bleService?.getCharacteristic(controlPointUUID) ?: return null
        this.bleService?.serviceMap?.containsKey(uuid) ?: return null

        // The payload is stored on the characteristic before the write, because
        // writeCharacteristic sends the characteristic's current value.
        controlPoint.value = bytes

        // From here until the updateState below, other IDLE-checking methods return early.
        this.updateState(DeviceState.BUSY_RUNNING_COMMAND, DeviceStatus.SUCCESS)
        val result: Byte? = withTimeoutOrNull(QUERY_TIMEOUT_MS) {
            return@withTimeoutOrNull suspendCancellableCoroutine { continuation ->
                // Completes the command once the response characteristic is notified
                this@BluetoothDeviceTypeB.setNotifyListener(object : BluetoothLeService.OnCharacteristicNotifyListener {
                    override fun onCharacteristicNotify(
                        sender: BluetoothLeService,
                        characteristic: BluetoothGattCharacteristic
                    ) {
                        // The isActive check stops a second notification, or one arriving after
                        // the timeout cancelled the wait, from resuming the continuation twice.
                        if (characteristic.uuid == uuid && continuation.isActive) {
                            continuation.resume(DataUtils.bytesToByte(characteristic.value))
                        }
                    }
                })

                val result: Boolean = try {
                    gatt.writeCharacteristic(controlPoint)
                } catch (_: SecurityException) {
                    // Class: BluetoothGatt
                    // Method: writeCharacteristic
                    // Runtime Exception:
                    // - SecurityException: if missing BLUETOOTH_CONNECT permissions
                    Log.e(
                        "BluetoothDeviceTypeB",
                        "Missing Bluetooth permissions when calling runCommand()"
                    )
                    false
                }

                // A failed write resumes with null at once, so the caller does not wait the full 5
                // seconds. A successful write leaves the continuation to the notify listener or
                // the timeout.
                if (!result && continuation.isActive) {
                    continuation.resume(null)
                }
            }
        }

        // Both a write failure and a real timeout leave result as null, so both are reported as
        // ERROR_TIMEOUT. A reply of 0 is still non-null and counts as SUCCESS here; callers decide
        // what the byte means.
        this.updateState(
            DeviceState.IDLE,
            if (result == null) DeviceStatus.ERROR_TIMEOUT else DeviceStatus.SUCCESS
        )
        return result
    }

    /**
     * Reads the standard device information characteristics, battery level and external power
     * state one at a time, and stores each value on the device. The order of the list decides the
     * order of reads. A missing service or characteristic, or a failed read, makes it return
     * false.
     */
    internal suspend fun readDeviceInfo(): Boolean {
        val uuids: List<UUID> = listOf(
            UUID.fromString(GattAttributes.DEVICE_INFO_SERIAL_CHARACTERISTIC), // Serial Number
            UUID.fromString(GattAttributes.DEVICE_INFO_FIRMWARE_CHARACTERISTIC), // Firmware Revision
            UUID.fromString(GattAttributes.DEVICE_INFO_HARDWARE_CHARACTERISTIC), // Hardware Revision
            UUID.fromString(GattAttributes.DEVICE_INFO_SOFTWARE_CHARACTERISTIC), // Software Revision
            UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC), // Battery Level
            UUID.fromString(GattAttributes.SPECTRO_POWER_STATE_CHARACTERISTIC)  // External power state
        )

        this.updateState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)
        // Each read is awaited before the next starts, so only one GATT read is outstanding at a
        // time.
        for (uuid in uuids) {
            val service = this.bleService ?: return false
            val characteristic = this.bleService?.getCharacteristic(uuid) ?: return false
            val readResult = service.readCharacteristic(characteristic) ?: return false
            val data: ByteArray? = readResult.value
            val address: UUID = readResult.uuid

            // The branch is chosen by the UUID of the characteristic that was returned, not by the
            // loop variable.
            if (address == UUID.fromString(GattAttributes.DEVICE_INFO_SERIAL_CHARACTERISTIC)) {
                this.setSerialNumber(DataUtils.bytesToString(data))
            }
            else if (address == UUID.fromString(GattAttributes.DEVICE_INFO_FIRMWARE_CHARACTERISTIC)) {
                this.setFirmwareVersion(DataUtils.bytesToString(data))
            }
            else if (address == UUID.fromString(GattAttributes.DEVICE_INFO_HARDWARE_CHARACTERISTIC)) {
                this.setHardwareVersion(DataUtils.bytesToString(data))
            }
            else if (address == UUID.fromString(GattAttributes.DEVICE_INFO_SOFTWARE_CHARACTERISTIC)) {
                this.setSoftwareVersion(DataUtils.bytesToString(data))
            }
            else if (address == UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC)) {
                // Battery level is appended to batteryQueue rather than stored in a field, so each
                // call adds one entry.
                this.batteryQueue.add(DataUtils.bytesToByte(data).toInt())
            }
            else if (address == UUID.fromString(GattAttributes.SPECTRO_POWER_STATE_CHARACTERISTIC)) {
                this.extPowerState = DataUtils.bytesToBool(data)
            }
        }
        this.updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
        return true
    }

    /**
     * Reads back the key, index and value that the device exposes after a GET_PARAMETER command.
     * It is only meaningful right after getParameter has run that command, and it needs the state
     * to be IDLE again, which runCommand restores before returning.
     */
    internal suspend fun readDeviceParameter(): IDeviceTypeB.DeviceParameter? {
        if (this.state != DeviceState.IDLE) {
            return null
        }

        val service = this.bleService ?: return null
        val uuids: List<UUID> = listOf(
            UUID.fromString(GattAttributes.SPECTRO_SETTING_KEY_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_INDEX_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_VALUE_CHARACTERISTIC)
        )

        // key stays 0 and index and rawValue stay null when their characteristic's UUID matches no
        // branch.
        var key: Short = 0
        var index: Short? = null
        var rawValue: ByteArray? = null

        // A missing characteristic or a failed read returns null, with the state back at IDLE
        // unless the device has closed meanwhile.
        fun failed(): IDeviceTypeB.DeviceParameter? {
            if (this.state == DeviceState.BUSY_DATA_TRANSFER) this.updateState(DeviceState.IDLE, DeviceStatus.ERROR_INTERNAL)
            return null
        }

        this.updateState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)
        // The reads run in list order: key, then index, then raw value.
        for (uuid in uuids) {
            val characteristic = this.bleService?.getCharacteristic(uuid) ?: return failed()
            val readResult = service.readCharacteristic(characteristic) ?: return failed()
            val data: ByteArray? = readResult.value
            val address: UUID = readResult.uuid

            if (address == UUID.fromString(GattAttributes.SPECTRO_SETTING_KEY_CHARACTERISTIC)) {
                key = DataUtils.bytesToShort(data)
            }
            else if (address == UUID.fromString(GattAttributes.SPECTRO_SETTING_INDEX_CHARACTERISTIC)) {
                index = DataUtils.bytesToShort(data)
            }
            else if (address == UUID.fromString(GattAttributes.SPECTRO_SETTING_VALUE_CHARACTERISTIC)) {
                rawValue = data
            }
        }
        this.updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)

        return IDeviceTypeB.DeviceParameter(key, index, rawValue)
    }

    /**
     * Adds device-specific setup on top of the base connection. Each failure calls closeConnection
     * with a status that tells the caller which step failed. It returns true only when every step
     * succeeds.
     */
    override suspend fun connect(listener: OnInternalStateChangeListener?): Boolean {
        if (!super.connect(listener)) {
            return false
        }

        // The device type must be accepted by IDeviceTypeB.isCompatible, and the discovered map
        // must contain this service UUID among its values.
        if (!(IDeviceTypeB.isCompatible(type)
                    && bleService?.serviceMap?.containsValue(UUID.fromString(GattAttributes.SPECTRO_SERVICE)) == true)) {
            this.closeConnection(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
            return false
        }

        // Subscribing to these characteristics lets battery and external power changes reach
        // onCharacteristicNotify, and lets command replies on the scan status and setting status
        // characteristics reach runCommand's listener.
        val uuids: List<UUID> = listOf(
            UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC), // Battery
            UUID.fromString(GattAttributes.SPECTRO_POWER_STATE_CHARACTERISTIC), // External power state
            UUID.fromString(GattAttributes.SPECTRO_SCAN_STATUS_CHARACTERISTIC), // Scan status
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC)  // Setting status
        )

        for (uuid in uuids) {
            val characteristic = bleService?.getCharacteristic(uuid)
            if (characteristic == null) {
                this.closeConnection(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
                return false
            }

            val success = bleService?.setCharacteristicNotification(characteristic, true) ?: false
            if (!success) {
                this.closeConnection(DeviceStatus.ERROR_INTERNAL)
                return false
            }
        }

        // The listener is set only after every subscription has succeeded.
        this.bleService?.setOnCharacteristicNotifyListener(this)

        // readDeviceInfo runs here with the state still IDLE, which is why it does not check the
        // state itself.
        if (readDeviceInfo() != true) {
            this.closeConnection(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
            return false
        }

        // A reply of null (no reply or timeout) or 0 is treated as a failed unlock. Any other
        // byte, including negative ones, lets setup continue.
        val unlocked = unlock()
        if ((unlocked) == null || unlocked == 0.toByte()) {
            this.closeConnection(DeviceStatus.ERROR_INTERNAL)
            return false
        }

        // Parameter 0x2103 is read as a string and stored with setNote. A null result is passed to
        // setNote as null and does not fail the connection.
        val param = getParameter(IDeviceTypeB.DeviceParameter(IDeviceTypeB.DeviceParameter.CONFIG_NOTE_KEY))
        this.setNote(param?.stringValue)

        // canUseDeviceCheck runs on the IO dispatcher. A false result closes the connection as
        // ERROR_UNAUTHORIZED even though everything before it succeeded.
        if (!withContext(Dispatchers.IO) { this@BluetoothDeviceTypeB.canUseDeviceCheck() }) {
            this.closeConnection(DeviceStatus.ERROR_UNAUTHORIZED)
            return false
        }

        return true
    }

    /**
     * Writes a two-byte payload, FEEDBACK_TEST followed by the event id, directly to the control
     * point. It does not use runCommand, so it does not wait for a reply notification.
     */
    override suspend fun feedbackTest(id: IDeviceTypeB.DeviceTypeBFeedbackEvent): Boolean {
        if (this.state != DeviceState.IDLE) {
            return false
        }

        val service = bleService ?: return false
        val uuid = UUID.fromString(GattAttributes.SPECTRO_COMMAND_CHARACTERISTIC)
        val characteristic = service.getCharacteristic(uuid) ?: return false
        characteristic.value = byteArrayOf(IDeviceTypeB.CommandTypeB.FEEDBACK_TEST.value, id.value)

        this.updateState(DeviceState.BUSY_RUNNING_COMMAND, DeviceStatus.SUCCESS)
        val result = service.writeCharacteristic(characteristic)
        this.updateState(
            DeviceState.IDLE,
            if (result == null) DeviceStatus.ERROR_TIMEOUT else DeviceStatus.SUCCESS
        )

        return result != null
    }

    /**
     * Builds the command as GET_PARAMETER, then the 2-byte key, then a 2-byte index only when one
     * is given, which makes 3 or 5 bytes in total. A non-zero reply means the device has the value
     * ready, and it is then read back through readDeviceParameter. A null or 0 reply gives null.
     */
    override suspend fun getParameter(param: IDeviceTypeB.DeviceParameter): IDeviceTypeB.DeviceParameter? {
        val commandBytes = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(byteArrayOf(IDeviceTypeB.CommandTypeB.GET_PARAMETER.value), commandBytes)
        DataUtils.writeBytesToStream(DataUtils.shortToBytes(param.key), commandBytes)
        param.index?.let {
            DataUtils.writeBytesToStream(DataUtils.shortToBytes(it), commandBytes)
        }

        val commandByteArray: ByteArray = commandBytes.toByteArray()
        val uuid = UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC)

        val result = runCommand(commandByteArray, uuid)

        // runCommand has already set the state back to IDLE at this point, so readDeviceParameter
        // passes its idle check.
        return if ((result != null) && (result != 0.toByte()))
            readDeviceParameter()
        else
            null
    }

    /**
     * Returns three bytes. Byte 0 holds parameter 0x2201 for one device type and 0 for the others.
     * Bytes 1 and 2 come from two scan-setting characteristics.
     */
    override suspend fun getScanSettings(): ByteArray? {
        if (this.usesLegacyMode) {
            return null
        }
        if (state != DeviceState.IDLE) {
            return null
        }

        val service = bleService ?: return null
        val result = ByteArray(3)
        // getParameter runs before the state is set to BUSY, because runCommand and
        // readDeviceParameter both need IDLE.
        result[0] = when (this@BluetoothDeviceTypeB.type) {
            DeviceType.SPECTRO2 -> getParameter(IDeviceTypeB.DeviceParameter(IDeviceTypeB.DeviceParameter.SCAN_OPTION_AVERAGING_KEY))?.byteValue ?: 0
            else -> 0
        }

        val uuids: List<UUID> = listOf(
            UUID.fromString(GattAttributes.SPECTRO_SCAN_RSNC_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_SCAN_TC_CHARACTERISTIC)
        )

        this.updateState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)
        for (uuid in uuids) {
            val characteristic = this.bleService?.getCharacteristic(uuid)
            // A missing characteristic or a failed read returns the array filled so far, with
            // later bytes left at 0, and sets the state back to IDLE first.
            if (characteristic == null) {
                this.updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
                return result
            }
            val readResult = service.readCharacteristic(characteristic)
            if (readResult == null) {
                this.updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
                return result
            }
            val resultBytes = readResult.value
            when (readResult.uuid) {
                UUID.fromString(GattAttributes.SPECTRO_SCAN_RSNC_CHARACTERISTIC) -> {
                    result[1] = DataUtils.bytesToByte(resultBytes)
                }
                UUID.fromString(GattAttributes.SPECTRO_SCAN_TC_CHARACTERISTIC) -> {
                    result[2] = DataUtils.bytesToByte(resultBytes)
                }
            }
        }
        this.updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)

        return result
    }

    /**
     * Works like getScanSettings but returns four bytes: byte 0 holds the same parameter, and
     * bytes 1 to 3 come from three characteristics read in list order. Unlike getScanSettings, it
     * does not check usesLegacyMode.
     */
    override suspend fun getScanSettingsLegacy(): ByteArray? {
        if (state != DeviceState.IDLE) {
            return null
        }

        val service = bleService ?: return null
        val result = ByteArray(4)
        result[0] = when (type) {
            DeviceType.SPECTRO2 -> getParameter(IDeviceTypeB.DeviceParameter(IDeviceTypeB.DeviceParameter.SCAN_OPTION_AVERAGING_KEY))?.byteValue ?: 0
            else -> 0
        }

        val uuids: List<UUID> = listOf(
            UUID.fromString(GattAttributes.SPECTRO_SCAN_MODE_VAR_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_SCAN_RSNC_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_SCAN_TC_CHARACTERISTIC)
        )

        this.updateState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)
        for (uuid in uuids) {
            val characteristic = this.bleService?.getCharacteristic(uuid)
            if (characteristic == null) {
                this.updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
                return result
            }
            val readResult = service.readCharacteristic(characteristic)
            if (readResult == null) {
                this.updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
                return result
            }
            val resultBytes = readResult.value
            when (readResult.uuid) {
                UUID.fromString(GattAttributes.SPECTRO_SCAN_MODE_VAR_CHARACTERISTIC) -> {
                    result[1] = DataUtils.bytesToByte(resultBytes)
                }
                UUID.fromString(GattAttributes.SPECTRO_SCAN_RSNC_CHARACTERISTIC) -> {
                    result[2] = DataUtils.bytesToByte(resultBytes)
                }
                UUID.fromString(GattAttributes.SPECTRO_SCAN_TC_CHARACTERISTIC) -> {
                    result[3] = DataUtils.bytesToByte(resultBytes)
                }
            }
        }
        this.updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)

        return result
    }

    /**
     * Each scan mode maps to its own characteristic. ScanMode.NA, or a characteristic that was not
     * found, returns null before the state changes.
     */
    override suspend fun getSpectralData(mode: ScanMode): ByteArray? {
        if (this.usesLegacyMode) {
            return null
        }
        if (state != DeviceState.IDLE) {
            return null
        }

        val service = bleService ?: return null
        val characteristic = when (mode) {
            ScanMode.M0 -> bleService?.getCharacteristic(UUID.fromString(GattAttributes.SPECTRO_SCAN_SPEC_M0_CHARACTERISTIC))
            ScanMode.M1 -> bleService?.getCharacteristic(UUID.fromString(GattAttributes.SPECTRO_SCAN_SPEC_M1_CHARACTERISTIC))
            ScanMode.M2 -> bleService?.getCharacteristic(UUID.fromString(GattAttributes.SPECTRO_SCAN_SPEC_M2_CHARACTERISTIC))
            ScanMode.NA -> null
        } ?: return null

        this.updateState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)
        // A null read result sets the status to ERROR_TIMEOUT and makes the method return null.
        val result = service.readCharacteristic(characteristic)
        this.updateState(
            DeviceState.IDLE,
            if (result == null) DeviceStatus.ERROR_TIMEOUT else DeviceStatus.SUCCESS
        )

        return result?.value
    }

    /**
     * Reads the single spectral characteristic that is used when the device runs in legacy mode.
     */
    override suspend fun getSpectralDataLegacy(): ByteArray? {
        if (state != DeviceState.IDLE) {
            return null
        }
        val service = bleService ?: return null
        val characteristic =
            bleService?.getCharacteristic(UUID.fromString(GattAttributes.SPECTRO_SCAN_SPEC_VAR_CHARACTERISTIC))
                ?: return null

        this.updateState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)
        val result = service.readCharacteristic(characteristic)
        this.updateState(
            DeviceState.IDLE,
            if (result == null) DeviceStatus.ERROR_TIMEOUT else DeviceStatus.SUCCESS
        )

        return result?.value
    }

    /**
     * Returns null when usesLegacyMode is true, and otherwise uses the same read as
     * getTemperatureDataLegacy.
     */
    override suspend fun getTemperatureData(): FloatArray? {
        if (this.usesLegacyMode) {
            return null
        }

        return this.getTemperatureDataLegacy()
    }

    override suspend fun getTemperatureDataLegacy(): FloatArray? {
        if (this.state != DeviceState.IDLE) {
            return null
        }
        val service = this.bleService ?: return null
        val characteristic =
            bleService?.getCharacteristic(UUID.fromString(GattAttributes.SPECTRO_SCAN_TEMP_CHARACTERISTIC))
                ?: return null

        this.updateState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)
        val result = service.readCharacteristic(characteristic)
        this.updateState(
            DeviceState.IDLE,
            if (result == null) DeviceStatus.ERROR_TIMEOUT else DeviceStatus.SUCCESS
        )

        // The raw value is split into shorts through DataUtils.bytesToShortArray, and each short
        // is then scaled.
        val resultArray = DataUtils.bytesToShortArray(result?.value)
        val temperatureArray = FloatArray(resultArray.size)
        for (i in resultArray.indices) {
            // The first value is scaled by 0.25 and every later one by 0.0625. For example, raw
            // values 100 and 400 both become 25.0.
            temperatureArray[i] = resultArray[i] * if (i == 0) IDeviceTypeB.TEMPERATURE_SCALE_SOC else IDeviceTypeB.TEMPERATURE_SCALE_EXT
        }

        return temperatureArray
    }

    /**
     * Computed on every access from the current service map. It is true when the map has no key
     * for the M2 spectral characteristic, or when there is no service or map at all.
     */
    override val usesLegacyMode: Boolean
        get() {
            return !(bleService?.serviceMap?.containsKey(UUID.fromString(GattAttributes.SPECTRO_SCAN_SPEC_M2_CHARACTERISTIC)) ?: false)
        }

    /**
     * Uses the default check from IDeviceTypeB, which spectroFieldCalibrationLegacy relies on to
     * reject a key before anything is sent.
     */
    override fun isTileKeyValid(tileKey: String): Boolean {
        return super<IDeviceTypeB>.isTileKeyValid(tileKey)
    }

    override fun onBatteryStateChanged(sender: Any, newState: Int) {
        super.onBatteryStateChanged(sender, newState)
    }

    /**
     * Notifications from any service other than the current bleService are ignored. Battery and
     * external power updates go to the base class handlers. Every other UUID is forwarded to
     * notifyListener, which is how runCommand receives its reply.
     */
    override fun onCharacteristicNotify(sender: BluetoothLeService, characteristic: BluetoothGattCharacteristic) {
        if (sender != bleService) {
            return
        }

        val uuid: UUID = characteristic.uuid
        if (uuid == UUID.fromString(GattAttributes.SPECTRO_POWER_STATE_CHARACTERISTIC)) {
            super.onExtPowerStateChanged(this, DataUtils.bytesToBool(characteristic.value))
        }
        else if (uuid == UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC)) {
            // The battery notification is read as one byte and widened to Int. A raw byte above
            // 127 becomes a negative Int, because Kotlin's Byte is signed.
            super.onBatteryStateChanged(this, DataUtils.bytesToByte(characteristic.value).toInt())
        }
        else {
            this.notifyListener?.onCharacteristicNotify(sender, characteristic)
        }
    }

    override fun onConnectionStateChanged(sender: Any, newState: DeviceState, status: DeviceStatus) {
        super.onConnectionStateChanged(sender, newState, status)
    }

    override fun onExtPowerStateChanged(sender: Any, newState: Boolean) {
        super.onExtPowerStateChanged(sender, newState)
    }

    /**
     * Only the two device types listed below support this command; others get null without sending
     * anything. The command is MINI_SAVE_FIELD_CAL followed by the time from
     * DataUtils.longToBytes.
     */
    override suspend fun saveFieldCalibration(time: Long): Boolean? {
        val commandBytes = ByteArrayOutputStream()
        when(this.type) {
            DeviceType.MINI3,
            DeviceType.SPECTROL -> {
                DataUtils.writeBytesToStream(
                    byteArrayOf(IDeviceTypeB.CommandTypeB.MINI_SAVE_FIELD_CAL.value),
                    commandBytes
                )
            }
            else -> {
                return null
            }
        }
        DataUtils.writeBytesToStream(DataUtils.longToBytes(time), commandBytes)

        val result = runCommand(
            commandBytes.toByteArray(),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC)
        )

        // Byte is signed, so a reply of 0x01 gives true, while 0x00 and any byte of 0x80 or above
        // (negative) give false. Null means no reply was received.
        return if (result == null) null else result > 0
    }

    /**
     * Builds SET_PARAMETER, the 2-byte key, a 2-byte index (0 when absent) and the raw value. A
     * null rawValue returns null before any command is sent.
     */
    override suspend fun setParameter(param: IDeviceTypeB.DeviceParameter): Boolean? {
        val commandBytes = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(byteArrayOf(IDeviceTypeB.CommandTypeB.SET_PARAMETER.value), commandBytes)
        DataUtils.writeBytesToStream(DataUtils.shortToBytes(param.key), commandBytes)
        DataUtils.writeBytesToStream(DataUtils.shortToBytes(param.index ?: 0), commandBytes)
        DataUtils.writeBytesToStream(param.rawValue ?: return null, commandBytes)

        val result = runCommand(
            commandBytes.toByteArray(),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC)
        )

        return if (result == null) null else result > 0
    }

    /**
     * Only the two listed device types are supported, and rawValue must be exactly 16 bytes. The
     * command is 1 command byte, 2 key bytes, 1 offset byte and 16 value bytes, 20 bytes in total.
     */
    override suspend fun setParameterBatch(
        param: IDeviceTypeB.DeviceParameter,
        offset: Byte
    ): Boolean? {
        val commandBytes = ByteArrayOutputStream()
        when(this.type) {
            DeviceType.MINI3,
            DeviceType.SPECTROL -> {
                if (param.rawValue?.size != 16) {
                    return null
                }
                DataUtils.writeBytesToStream(byteArrayOf(IDeviceTypeB.CommandTypeB.SET_PARAMETER_BATCH.value), commandBytes)
                DataUtils.writeBytesToStream(DataUtils.shortToBytes(param.key), commandBytes)
                DataUtils.writeBytesToStream(byteArrayOf(offset), commandBytes)
                DataUtils.writeBytesToStream(param.rawValue, commandBytes)
            }
            else -> {
                return null
            }
        }

        val result = runCommand(
            commandBytes.toByteArray(),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC)
        )

        return if (result == null) null else result > 0
    }

    /**
     * Returns null in legacy mode, and otherwise sends the same command as
     * spectroFieldCalibrationLegacy.
     */
    override suspend fun spectroFieldCalibration(tileKey: String): Byte? {
        return if (this.usesLegacyMode) {
            null
        }
        else {
            this.spectroFieldCalibrationLegacy(tileKey)
        }
    }

    /**
     * The tile key is checked first; an invalid key returns null without contacting the device.
     * The key is then sent as US-ASCII bytes after the command byte. The raw reply byte is
     * returned unchanged for the caller to interpret.
     */
    override suspend fun spectroFieldCalibrationLegacy(tileKey: String): Byte? {
        if (!this.isTileKeyValid(tileKey)) {
            return null
        }

        val commandBytes = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(byteArrayOf(IDeviceTypeB.CommandTypeB.SPECTRO_FIELD_CAL_LEGACY.value), commandBytes)
        DataUtils.writeBytesToStream(DataUtils.stringToBytes(tileKey, Charsets.US_ASCII), commandBytes)

        return this.runCommand(
            commandBytes.toByteArray(),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC)
        )
    }

    /**
     * Returns null in legacy mode, and otherwise calls startScanLegacy with its default mode.
     */
    override suspend fun startScan(): Byte? {
        return if (this.usesLegacyMode) {
            null
        }
        else {
            this.startScanLegacy()
        }
    }

    /**
     * The reply is awaited on the scan status characteristic, not the setting status one that the
     * other commands use; connect subscribed to both.
     */
    override suspend fun startScanLegacy(mode: ScanModeLegacy): Byte? {
        val commandBytes = byteArrayOf(IDeviceTypeB.CommandTypeB.START_SCAN_LEGACY.value, mode.byteValue)

        return this.runCommand(
            commandBytes,
            UUID.fromString(GattAttributes.SPECTRO_SCAN_STATUS_CHARACTERISTIC)
        )
    }

    /**
     * Sends SYNC_FLASH alone when key is null, or followed by the 2-byte key otherwise, so the
     * command is 1 or 3 bytes.
     */
    override suspend fun syncFlash(key: Short?): Boolean? {
        val commandBytes = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(byteArrayOf(IDeviceTypeB.CommandTypeB.SYNC_FLASH.value), commandBytes)
        if (key != null) {
            DataUtils.writeBytesToStream(DataUtils.shortToBytes(key), commandBytes)
        }

        val result = runCommand(
            commandBytes.toByteArray(),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC)
        )

        return if (result == null) null else result > 0
    }

    /**
     * Sends the fixed IDeviceTypeB.UNLOCK_APPLICATION bytes and returns the raw reply. connect
     * treats null or 0 as a failed unlock.
     */
    override suspend fun unlock(): Byte? {
        val commandBytes = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(IDeviceTypeB.UNLOCK_APPLICATION, commandBytes)

        val result = runCommand(
            commandBytes.toByteArray(),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC)
        )

        return result
    }

    companion object
}
