/*
 * Drives a USB serial colour sensor through a fixed command protocol: most requests are a 21-byte
 * frame whose first byte is the command code, sent with requestBytes, serialWriteWithResponse or
 * sendCommand from the base class. connect runs the setup sequence (unlock, serial and notes,
 * access check, version parsing, calibration slots, saved temperature) and fills the private
 * fields that the temperature properties and getCoefficientMap later read. requestScan converts
 * the raw scan reply into three channel values and refreshes the field temperature as a side
 * effect. Every device call returns null or false unless the state is IDLE, and only the
 * non-legacy path reads the second calibration slot and the temperatures.
 */
package com.dalsatra.universalsdk.internal.device

import android.content.Context
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.internal.AccessUtils
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import java.io.ByteArrayOutputStream
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UsbDeviceTypeA(context: Context, serialDriver: UsbSerialDriver, type: DeviceType) :
    UsbDeviceCommon(context, serialDriver, type), IDeviceTypeA {

    companion object
    /**
     * Saved temperature read once during connect; stays null in legacy mode or when the read
     * fails.
     */
    private var factoryTemp: Int? = null

    /**
     * Ambient temperature refreshed after each scan; null when the read fails or in legacy mode.
     */
    private var fieldTemp: Int? = null

    /**
     * Coefficient arrays filled by storeCalibrationSlot; slot 0 is read in every mode, slot 1 only
     * outside legacy mode. A slot is usable only when all three of its arrays are set.
     */
    private var slot0X: DoubleArray? = null
    private var slot0Y: DoubleArray? = null
    private var slot0Z: DoubleArray? = null
    private var slot1X: DoubleArray? = null
    private var slot1Y: DoubleArray? = null
    private var slot1Z: DoubleArray? = null

    /**
     * Falls back to -32768, the smallest Short value, when no saved temperature was read.
     */
    override val factoryTemperature: Int
        get() = factoryTemp ?: -32768

    /**
     * Falls back to the factory temperature, so with neither value read this is also -32768.
     */
    override val fieldTemperature: Int
        get() = fieldTemp ?: factoryTemperature

    val usesLegacyMode: Boolean
        get() = when {
            // For these three types legacy mode holds when the major version is below 4 or the
            // minor is at most 1; e.g. 4.1 is legacy and 4.2 is not, while 5.0 is legacy because
            // its minor is 0. All other types are always legacy.
            type == DeviceType.MINI2 || type == DeviceType.PRO2 || type == DeviceType.QC ->
                firmwareVersion.major < 4 || firmwareVersion.minor <= 1
            else -> true
        }

    private suspend fun readAmbientTemperature(): Int? {
        if (state != DeviceState.IDLE) return null
        if (usesLegacyMode) return null
        val command = ByteArray(21)
        command[0] = IDeviceTypeA.CommandTypeA.READ_AMBIENT_TEMPERATURE.value
        // The two reply bytes become a signed 16-bit value via bytesToShort, then are widened to
        // Int.
        return requestBytes(command, 2)?.let {
            DataUtils.bytesToShort(it).toInt()
        }
    }

    private suspend fun readVersion(): String? {
        if (state != DeviceState.IDLE) return null
        return when (type) {
            DeviceType.MINI, DeviceType.MINI2, DeviceType.PRO2, DeviceType.QC -> {
                val command = ByteArray(21)
                command[0] = IDeviceTypeA.CommandTypeA.READ_VERSION.value
                // The reply length is left to serialWriteWithResponse rather than fixed, and the
                // bytes are turned into a string.
                serialWriteWithResponse(command)?.let { DataUtils.bytesToString(it) }
            }
            else -> null
        }
    }

    override suspend fun connect(listener: OnInternalStateChangeListener?): Boolean {
        // Stops at the first failing step; each failure after the base connect closes the link
        // with a specific status before returning false.
        if (!super.connect(listener)) {
            return false
        }
        if (!IDeviceTypeA.Util.isCompatible(type)) {
            close(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
            return false
        }
        // unlock yields null when sending fails and 0x01 otherwise, so the zero check rejects only
        // an explicit zero byte.
        val unlocked = unlock()
        if (unlocked == null || unlocked.compareTo(0) == 0) {
            close(DeviceStatus.ERROR_INTERNAL)
            return false
        }
        serialNumberText = readSerial()
        noteText = readNotes()
        // Serial number and notes are stored before this access check, which runs on the IO
        // dispatcher.
        val canUse = withContext(Dispatchers.IO) {
            AccessUtils.canUseDevice(context, this@UsbDeviceTypeA)
        }
        if (!canUse) {
            close(DeviceStatus.ERROR_UNAUTHORIZED)
            return false
        }
        // The version string must match the whole pattern; e.g. "H12S34F56" gives part code H12,
        // serial suffix S34 and firmware code F56. A non-matching string clears all three, while a
        // null reply leaves them unchanged.
        readVersion()?.let {
            val pattern =
                Pattern.compile("H(\\p{ASCII}+)S(\\p{ASCII}+)F(\\p{ASCII}+)")
            val matcher = pattern.matcher(it)
            if (matcher.matches()) {
                hardwareText = "H${matcher.group(1)?.trim() ?: ""}"
                softwareText = "S${matcher.group(2)?.trim() ?: ""}"
                firmwareText = "F${matcher.group(3)?.trim() ?: ""}"
            } else {
                hardwareText = null
                softwareText = null
                firmwareText = null
            }
        }
        // Slot 0 is read before the legacy check; legacy devices return here without the saved
        // temperature or slot 1.
        readCalibrationSlot(0)?.let { storeCalibrationSlot(0, it) }
        if (usesLegacyMode) return true
        factoryTemp = readSavedTemperature()
        readCalibrationSlot(1)?.let { storeCalibrationSlot(1, it) }
        return true
    }

    private suspend fun readNotes(): String? {
        if (state != DeviceState.IDLE) return null
        return when (type) {
            DeviceType.MINI, DeviceType.MINI2, DeviceType.PRO2, DeviceType.QC -> {
                val command = ByteArray(21)
                command[0] = IDeviceTypeA.CommandTypeA.READ_NOTES.value
                serialWriteWithResponse(command)?.let { DataUtils.bytesToString(it) }
            }
            else -> null
        }
    }

    private suspend fun readSavedTemperature(): Int? {
        if (state != DeviceState.IDLE) return null
        if (usesLegacyMode) return null
        val command = ByteArray(21)
        command[0] = IDeviceTypeA.CommandTypeA.READ_SAVED_TEMPERATURE.value
        return requestBytes(command, 2)?.let {
            DataUtils.bytesToShort(it).toInt()
        }
    }

    private suspend fun readSerial(): String? {
        if (state != DeviceState.IDLE) return null
        val command = ByteArray(21)
        command[0] = IDeviceTypeA.CommandTypeA.READ_SERIAL.value
        // Twenty reply bytes become the serial number as a hex string.
        return requestBytes(command, 20)?.let { DataUtils.bytesToHexString(it) }
    }

    /**
     * Slot 0 maps to D50_2 and slot 1 to D65_10; a slot missing any of its arrays is left out, so
     * the map can be empty.
     */
    override val coefficientMap: HashMap<ReferenceWhite, IDeviceTypeA.CalibrationCoefficients> get() {
        val refs = HashMap<ReferenceWhite, IDeviceTypeA.CalibrationCoefficients>()
        getCalibrationCoefficients(0)?.let {
            refs[ReferenceWhite.D50_2] = it
        }
        getCalibrationCoefficients(1)?.let {
            refs[ReferenceWhite.D65_10] = it
        }
        return refs
    }

    override suspend fun requestScan(): IntArray? {
        if (state != DeviceState.IDLE) return null
        val command = ByteArray(21)
        command[0] = IDeviceTypeA.CommandTypeA.REQUEST_SCAN.value
        var result: IntArray? = null
        // Eight bytes are read as four 16-bit values; masking with 0xFFFF treats them as unsigned,
        // so a raw -1 becomes 65535. The result takes elements 1, 3 and 2 in that order and drops
        // element 0. Any other element count leaves the result null.
        requestBytes(command, 8)?.let {
            val rgba = DataUtils.bytesToShortArray(it)
            if (rgba.size == 4) {
                result = IntArray(3)
                result?.let { r ->
                    r[0] = (rgba[1].toInt() and 0xFFFF)
                    r[1] = (rgba[3].toInt() and 0xFFFF)
                    r[2] = (rgba[2].toInt() and 0xFFFF)
                }
            }
        }
        // Runs even when the scan reply failed, so fieldTemp can change while the method returns
        // null.
        fieldTemp = readAmbientTemperature()
        return result
    }

    override suspend fun setLed(command: Byte): Boolean {
        if (state != DeviceState.IDLE) return false
        val bytes = ByteArray(21)
        bytes[0] = IDeviceTypeA.CommandTypeA.SET_LED.value
        // The caller's byte goes in the second position of the frame; the remaining bytes stay
        // zero.
        bytes[1] = command
        return sendCommand(bytes)
    }

    override suspend fun unlock(): Byte? {
        if (state != DeviceState.IDLE) return null
        return when (type) {
            DeviceType.MINI, DeviceType.MINI2, DeviceType.PRO2, DeviceType.QC -> {
                // For these types the unlock frame is the command byte followed by the
                // UNLOCK_APPLICATION bytes from IDeviceTypeB, without padding to 21 bytes. Other
                // types send nothing and report success at once.
                val stream = ByteArrayOutputStream()
                DataUtils.writeBytesToStream(
                    byteArrayOf(IDeviceTypeA.CommandTypeA.DEVICE_UNLOCK.value),
                    stream
                )
                DataUtils.writeBytesToStream(IDeviceTypeB.UNLOCK_APPLICATION, stream)
                if (sendCommand(stream.toByteArray())) 0x01.toByte() else null
            }
            else -> 0x01.toByte()
        }
    }

    private fun getCalibrationCoefficients(slot: Int): IDeviceTypeA.CalibrationCoefficients? {
        return when (slot) {
            // Each elvis return leaves the whole method with null when any array of the slot is
            // missing.
            0 -> IDeviceTypeA.CalibrationCoefficients(
                slot0X ?: return null,
                slot0Y ?: return null,
                slot0Z ?: return null
            )
            1 -> IDeviceTypeA.CalibrationCoefficients(
                slot1X ?: return null,
                slot1Y ?: return null,
                slot1Z ?: return null
            )
            else -> null
        }
    }

    private suspend fun readCalibrationSlot(slot: Int): ByteArray? {
        if (state != DeviceState.IDLE) return null
        // Slot index 0 maps to READ_SLOT_1 and 1 to READ_SLOT_2; any other index returns null.
        val command = when (slot) {
            0 -> IDeviceTypeA.CommandTypeA.READ_SLOT_1
            1 -> IDeviceTypeA.CommandTypeA.READ_SLOT_2
            else -> null
        } ?: return null
        // Legacy devices never read the second slot, even when this is called directly.
        if (command == IDeviceTypeA.CommandTypeA.READ_SLOT_2 && usesLegacyMode) return null
        val request = ByteArray(21)
        request[0] = command.value
        // A full slot reply is 240 bytes, the only size storeCalibrationSlot accepts.
        return requestBytes(request, 240)
    }

    // A slot holds three consecutive 80-byte blocks of coefficients (X, Y, Z).
    private fun storeCalibrationSlot(slot: Int, bytes: ByteArray) {
        // Any other length is ignored, leaving the previous arrays in place.
        if (bytes.size != 240) return
        for (i in 0..2) {
            val part = ByteArray(80)
            // Block i covers bytes i*80 up to i*80+80, so the Y block is bytes 80 to 159.
            bytes.copyInto(part, 0, i * 80, i * 80 + 80)
            val list = DataUtils.bytesToDoubleArray(part)
            // A slot index other than 0 or 1 leaves every field unchanged.
            when (i) {
                0 -> when (slot) {
                    0 -> slot0X = list
                    1 -> slot1X = list
                }
                1 -> when (slot) {
                    0 -> slot0Y = list
                    1 -> slot1Y = list
                }
                2 -> when (slot) {
                    0 -> slot0Z = list
                    1 -> slot1Z = list
                }
            }
        }
    }
}
