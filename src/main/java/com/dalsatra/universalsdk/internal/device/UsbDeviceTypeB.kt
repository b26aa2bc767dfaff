/*
 * Drives one family of USB serial devices by turning each request into a short command frame,
 * sending it through the shared serialWriteWithResponse exchange and decoding the reply. connect
 * must succeed first: it runs the base connection, rejects incompatible types, unlocks the device,
 * reads identification and device parameters, and checks access, in that order. Most commands come
 * in a normal and a legacy form; usesLegacyMode, derived from type and firmware major version,
 * makes the normal forms return null, so callers must pick the legacy variant. Replies are mapped
 * the same way throughout: no reply or an empty reply becomes null, otherwise the first byte
 * carries the result.
 */
package com.dalsatra.universalsdk.internal.device

import android.content.Context
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.AccessUtils
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.ScanModeLegacy
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each frame starts with one command byte from IDeviceTypeB.CommandTypeB, and multi-byte fields
 * are appended with DataUtils helpers, so their byte order is whatever those helpers produce.
 */
internal class UsbDeviceTypeB(
    context: Context,
    serialDriver: UsbSerialDriver,
    type: DeviceType,
) : UsbDeviceCommon(context, serialDriver, type),
    IDeviceTypeB {

    /**
     * Returns false at the first failing step, recording an error status for every step except the
     * base connect; each step waits for a device reply, so this suspends for several round trips.
     */
    override suspend fun connect(listener: OnInternalStateChangeListener?): Boolean {
        if (!super.connect(listener)) {
            return false
        }

        if (!IDeviceTypeB.isCompatible(type)) {
            close(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
            return false
        }

        // Unlock
        val unlockResponse = unlock()
        // A missing reply and a zero first byte both count as a failed unlock; any other byte
        // value, including a negative one, lets the connection continue.
        if (unlockResponse == null || unlockResponse.toInt() == 0) {
            close(DeviceStatus.ERROR_INTERNAL)
            return false
        }

        // Identification parameters depend on the device type
        val eepromParams = if (type == DeviceType.SPECTRO2) {
            // SPECTRO2 reads its hardware id from key 8452 as a string, while other types read it
            // from key 8450 as a hex string; both read the serial number from key 8451.
            listOf(
                IDeviceTypeB.DeviceParameter(IDeviceTypeB.DeviceParameter.CONFIG_NOTE_KEY),
                IDeviceTypeB.DeviceParameter(IDeviceTypeB.DeviceParameter.PIXEL_SERIAL_KEY)
            )
        } else {
            listOf(
                IDeviceTypeB.DeviceParameter(IDeviceTypeB.DeviceParameter.CONFIG_NOTE_KEY),
                IDeviceTypeB.DeviceParameter(IDeviceTypeB.DeviceParameter.CALIBRATION_SERIAL_KEY)
            )
        }

        // Read identification parameters
        for (param in eepromParams) {
            // A parameter with no reply is skipped silently, so that field stays unset and the
            // connection does not fail.
            getParameter(param)?.let { response ->
                when (response.key) {
                    IDeviceTypeB.DeviceParameter.CONFIG_NOTE_KEY -> serialNumberText = response.stringValue
                    IDeviceTypeB.DeviceParameter.CALIBRATION_SERIAL_KEY -> hardwareIdText = response.hexStringValue
                    IDeviceTypeB.DeviceParameter.PIXEL_SERIAL_KEY -> hardwareIdText = response.stringValue
                }
            }
        }

        // Check that this device may be used
        if (!withContext(Dispatchers.IO) { AccessUtils.canUseDevice(context, this@UsbDeviceTypeB) }) {
            // Reached when canUseDevice returns false. The check runs on Dispatchers.IO and only
            // after the identification reads, so the serial number and hardware id set above are
            // already on this object when it is passed in.
            close(DeviceStatus.ERROR_UNAUTHORIZED)
            return false
        }

        // These keys are read only after access is granted; each reply is routed back by its key,
        // and a missing reply is skipped as above.
        val deviceParams = listOf(
            IDeviceTypeB.DeviceParameter((-16382).toShort()),
            IDeviceTypeB.DeviceParameter((-16381).toShort()),
            IDeviceTypeB.DeviceParameter((-16380).toShort())
        )

        // Read device parameters
        for (param in deviceParams) {
            getParameter(param)?.let { response ->
                when (response.key.toInt()) {
                    -16382 -> hardwareText = response.stringValue
                    -16381 -> firmwareText = response.stringValue
                    -16380 -> softwareText = response.stringValue
                }
            }
        }

        // True means only that the required steps passed; the hardware, firmware or software
        // version may still be unset.
        return true
    }

    /**
     * Returns false without sending anything unless the state is IDLE, then writes the two-byte
     * frame of command and event id, which marks the device busy while it runs; true means some
     * reply arrived, and its content is not examined.
     */
    override suspend fun feedbackTest(id: IDeviceTypeB.DeviceTypeBFeedbackEvent): Boolean {
        // Feedback test is only allowed in IDLE state
        if (state != DeviceState.IDLE) {
            return false
        }

        @Suppress("UnnecessaryVariable")
        val msg = byteArrayOf(
            IDeviceTypeB.CommandTypeB.FEEDBACK_TEST.value,
            id.value
        )

        val response: ByteArray? = serialWriteWithResponse(msg)

        return (response != null)
    }

    override suspend fun getParameter(
        param: IDeviceTypeB.DeviceParameter
    ): IDeviceTypeB.DeviceParameter? {
        // The frame is the command byte, then the key, then the index only when one is given; a
        // null index is left out, not sent as zero as setParameter does.
        val msg = ByteArrayOutputStream()

        DataUtils.writeBytesToStream(
            byteArrayOf(IDeviceTypeB.CommandTypeB.GET_PARAMETER.value),
            msg
        )
        DataUtils.writeBytesToStream(
            DataUtils.shortToBytes(param.key),
            msg
        )

        param.index?.let { paramIndex ->
            DataUtils.writeBytesToStream(
                DataUtils.shortToBytes(paramIndex),
                msg
            )
        }

        val response: ByteArray? = serialWriteWithResponse(msg.toByteArray())

        return if (response != null) {
            // The whole reply becomes rawValue of a new parameter that keeps the requested key and
            // index, and the connect loops rely on that key to choose stringValue or
            // hexStringValue.
            IDeviceTypeB.DeviceParameter(
                key = param.key,
                index = param.index,
                rawValue = response
            )
        } else {
            null
        }
    }

    /**
     * Sends the single command byte and returns the reply unparsed, or null in legacy mode or when
     * no reply came.
     */
    override suspend fun getScanSettings(): ByteArray? {
        // Not supported in legacy mode
        if (usesLegacyMode) {
            return null
        }

        @Suppress("UnnecessaryVariable")
        val msg = byteArrayOf(
            IDeviceTypeB.CommandTypeB.GET_SCAN_SETTINGS.value
        )

        return serialWriteWithResponse(msg)
    }

    /**
     * Has no legacy-mode guard, so it is sent whatever the firmware version.
     */
    override suspend fun getScanSettingsLegacy(): ByteArray? {
        @Suppress("UnnecessaryVariable")
        val msg = byteArrayOf(
            IDeviceTypeB.CommandTypeB.GET_SCAN_SETTINGS_LEGACY.value
        )

        return serialWriteWithResponse(msg)
    }

    override suspend fun getSpectralData(mode: ScanMode): ByteArray? {
        // Not supported in legacy mode
        if (usesLegacyMode) {
            return null
        }

        // The frame is the command byte followed by the ScanMode byteValue; the raw reply goes
        // back to the caller undecoded.
        @Suppress("UnnecessaryVariable")
        val msg = byteArrayOf(
            IDeviceTypeB.CommandTypeB.GET_SPECTRAL_DATA.value,
            mode.byteValue
        )

        return serialWriteWithResponse(msg)
    }

    override suspend fun getSpectralDataLegacy(): ByteArray? {
        @Suppress("UnnecessaryVariable")
        val msg = byteArrayOf(
            IDeviceTypeB.CommandTypeB.GET_SPECTRAL_DATA_LEGACY.value
        )

        return serialWriteWithResponse(msg)
    }

    override suspend fun getTemperatureData(): FloatArray? {
        // Not supported in legacy mode
        if (usesLegacyMode) {
            return null
        }

        // The trailing zero byte is part of the request frame, sent in both the normal and the
        // legacy form.
        @Suppress("UnnecessaryVariable")
        val msg = byteArrayOf(
            IDeviceTypeB.CommandTypeB.GET_TEMPERATURE_DATA.value,
            0x00.toByte()
        )

        val response: ByteArray? = serialWriteWithResponse(msg)

        return if (response != null) {
            // Index 0 of the shorts is scaled by 0.25 and every later one by 0.0625, so a first
            // short of 100 gives 25.0 and a later short of 400 also gives 25.0.

            // Convert bytes to short values
            val tempShortValues = DataUtils.bytesToShortArray(response)

            FloatArray(tempShortValues.size) { i: Int ->
                if (i == 0) { // First index is initial temp
                    tempShortValues[i].toFloat() * IDeviceTypeB.TEMPERATURE_SCALE_SOC
                } else {
                    tempShortValues[i].toFloat() * IDeviceTypeB.TEMPERATURE_SCALE_EXT
                }
            }
        } else {
            null
        }
    }

    override suspend fun getTemperatureDataLegacy(): FloatArray? {
        val msg = byteArrayOf(
            IDeviceTypeB.CommandTypeB.GET_TEMPERATURE_DATA_LEGACY.value,
            0x00.toByte()
        )

        val response: ByteArray? = serialWriteWithResponse(msg)

        // Decodes exactly like getTemperatureData; only the command byte differs, and no legacy
        // guard applies.
        return if (response != null) {
            // Convert bytes to short values
            val tempShortValues = DataUtils.bytesToShortArray(response)

            FloatArray(tempShortValues.size) { i: Int ->
                if (i == 0) { // First index is initial temp
                    tempShortValues[i].toFloat() * IDeviceTypeB.TEMPERATURE_SCALE_SOC
                } else {
                    tempShortValues[i].toFloat() * IDeviceTypeB.TEMPERATURE_SCALE_EXT
                }
            }
        } else {
            null
        }
    }

    // SPECTRO2 devices with firmware major version below 2 use the legacy commands
    override val usesLegacyMode: Boolean
        get() = (type == DeviceType.SPECTRO2) && firmwareVersion.major < 2


    /**
     * Mini devices only: ask the Mini device to save the current calibration to flash.
     *
     * @param time Calibration date
     *
     * @return True on success
     */
    override suspend fun saveFieldCalibration(time: Long): Boolean? {
        // Only MINI3 and SPECTROL build a frame; any other type returns null before anything is
        // written. The frame is the command byte followed by the longToBytes form of time.
        val msg: ByteArrayOutputStream

        // Should only be used by mini devices
        if (!(type === DeviceType.MINI3 ||
                    type === DeviceType.SPECTROL)) {
            return null
        } else {
            msg = ByteArrayOutputStream()
            DataUtils.writeBytesToStream(
                byteArrayOf(IDeviceTypeB.CommandTypeB.MINI_SAVE_FIELD_CAL.value),
                msg
            )
        }

        DataUtils.writeBytesToStream(
            DataUtils.longToBytes(time),
            msg
        )

        val response: ByteArray? = serialWriteWithResponse(msg.toByteArray())

        return if (response != null && response.isNotEmpty()) {
            // The first byte is compared as a signed Byte, so only values 1 through 127 give true;
            // zero, or 0x80 and above, give false, and an empty reply gives null.
            response[0] > 0x00.toByte()
        } else {
            null
        }
    }

    override suspend fun setParameter(param: IDeviceTypeB.DeviceParameter): Boolean? {
        val msg = ByteArrayOutputStream()

        DataUtils.writeBytesToStream(
            byteArrayOf(IDeviceTypeB.CommandTypeB.SET_PARAMETER.value),
            msg
        )
        DataUtils.writeBytesToStream(
            DataUtils.shortToBytes(param.key),
            msg
        )

        // Unlike getParameter, an index is always sent, defaulting to zero, so the layout is
        // fixed: command, key, index, value.
        val index = param.index ?: 0x00.toShort()
        DataUtils.writeBytesToStream(
            DataUtils.shortToBytes(index),
            msg
        )

        // A parameter without rawValue returns null before anything is sent, and the bytes already
        // built are dropped.
        if (param.rawValue == null) {
            return null
        }

        DataUtils.writeBytesToStream(param.rawValue, msg)

        val response: ByteArray? = serialWriteWithResponse(msg.toByteArray())

        return if (response != null && response.isNotEmpty()) {
            response[0] > 0x00.toByte()
        } else {
            null
        }
    }

    // Only relevant for Mini devices
    override suspend fun setParameterBatch(param: IDeviceTypeB.DeviceParameter, offset: Byte): Boolean? {
        // Should only be used by mini devices
        if (!(type === DeviceType.MINI3 || type === DeviceType.SPECTROL)) {
            return null
        }

        // Sanity check: Cal vector must be 128 bits
        val byteLen = 128 / 8
        // 128 / 8 gives 16, so rawValue must be exactly 16 bytes; a shorter, longer or missing
        // value returns null without a write.
        if (param.rawValue == null || param.rawValue.size != byteLen) {
            return null
        }

        val msg = ByteArrayOutputStream()

        // Command, parameter key, offset byte, then the value
        DataUtils.writeBytesToStream(
            byteArrayOf(IDeviceTypeB.CommandTypeB.SET_PARAMETER_BATCH.value),
            msg
        )
        DataUtils.writeBytesToStream(
            DataUtils.shortToBytes(param.key),
            msg
        )
        // The offset is one raw byte between key and value, with no index field, unlike
        // setParameter.
        DataUtils.writeBytesToStream(byteArrayOf(offset), msg)
        DataUtils.writeBytesToStream(param.rawValue, msg)

        val response: ByteArray? = serialWriteWithResponse(msg.toByteArray())

        return if (response != null && response.isNotEmpty()) {
            response[0] > 0x00.toByte()
        } else {
            null
        }
    }

    override suspend fun spectroFieldCalibration(tileKey: String): Byte? {
        // Not supported in legacy mode
        if (usesLegacyMode) {
            return null
        }

        // The tile key is checked before any frame is built, so an invalid key never reaches the
        // device; it is then sent as US-ASCII bytes with no length prefix added here.
        if (!isTileKeyValid(tileKey)) {
            return null
        }

        val msg = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(
            byteArrayOf(IDeviceTypeB.CommandTypeB.SPECTRO_FIELD_CAL.value),
            msg
        )
        DataUtils.writeBytesToStream(DataUtils.stringToBytes(tileKey, Charsets.US_ASCII), msg)

        val response: ByteArray? = serialWriteWithResponse(msg.toByteArray())
        return if (response != null && response.isNotEmpty()) {
            // The first reply byte is returned as it is, not reduced to a Boolean, so the caller
            // interprets its value.
            response[0]
        } else {
            null
        }
    }

    override suspend fun spectroFieldCalibrationLegacy(tileKey: String): Byte? {
        // Same validation, frame layout and reply handling as spectroFieldCalibration under the
        // legacy command byte, but without the legacy-mode guard.
        if (!isTileKeyValid(tileKey)) {
            return null
        }

        val msg = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(
            byteArrayOf(IDeviceTypeB.CommandTypeB.SPECTRO_FIELD_CAL_LEGACY.value),
            msg
        )
        DataUtils.writeBytesToStream(DataUtils.stringToBytes(tileKey, Charsets.US_ASCII), msg)

        val response: ByteArray? = serialWriteWithResponse(msg.toByteArray())

        return if (response != null && response.isNotEmpty()) {
            response[0]
        } else {
            null
        }
    }

    /**
     * No scan mode is sent here; in the normal command set getSpectralData carries the ScanMode
     * instead.
     */
    override suspend fun startScan(): Byte? {
        // Not supported in legacy mode
        if (usesLegacyMode) {
            return null
        }

        @Suppress("UnnecessaryVariable")
        val msg = byteArrayOf(IDeviceTypeB.CommandTypeB.START_SCAN.value)

        val response: ByteArray? = serialWriteWithResponse(msg)

        return if (response != null && response.isNotEmpty()) {
            response[0]
        } else {
            null
        }
    }

    override suspend fun startScanLegacy(mode: ScanModeLegacy): Byte? {
        // The legacy form carries the ScanModeLegacy byte inside the start frame itself.
        val msg = byteArrayOf(
            IDeviceTypeB.CommandTypeB.START_SCAN_LEGACY.value,
            mode.byteValue
        )

        val response: ByteArray? = serialWriteWithResponse(msg)

        return if (response != null && response.isNotEmpty()) {
            response[0]
        } else {
            null
        }
    }

    override suspend fun syncFlash(key: Short?): Boolean? {
        val msg = ByteArrayOutputStream()

        DataUtils.writeBytesToStream(
            byteArrayOf(IDeviceTypeB.CommandTypeB.SYNC_FLASH.value),
            msg
        )
        // With a null key the frame is the command byte alone; otherwise the key follows it. The
        // reply uses the same signed first-byte test as setParameter.
        key?.let { keyVal ->
            DataUtils.writeBytesToStream(
                DataUtils.shortToBytes(keyVal),
                msg
            )
        }

        val response: ByteArray? = serialWriteWithResponse(msg.toByteArray())

        return if (response != null && response.isNotEmpty()) {
            response[0] > 0x00.toByte()
        } else {
            null
        }
    }

    override suspend fun unlock(): Byte? {
        val msg = ByteArrayOutputStream()

        DataUtils.writeBytesToStream(
            byteArrayOf(IDeviceTypeB.CommandTypeB.DEVICE_UNLOCK.value),
            msg
        )
        // UNLOCK_DEBUG is appended unchanged after the command byte; connect treats a zero or
        // missing first reply byte as failure.
        DataUtils.writeBytesToStream(
            IDeviceTypeB.UNLOCK_DEBUG,
            msg
        )

        val response: ByteArray? = serialWriteWithResponse(msg.toByteArray())

        return if (response != null && response.isNotEmpty()) {
            response[0]
        } else {
            null
        }
    }

    companion object
}
