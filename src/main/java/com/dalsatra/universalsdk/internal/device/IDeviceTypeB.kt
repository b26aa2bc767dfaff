/*
 * Defines the contract for one family of devices. It holds an opcode table, a keyed parameter
 * record with typed views over raw bytes, feedback event codes, and status-bit helpers, plus
 * suspend methods for parameter access, field calibration, scanning and data readout. A
 * DeviceParameter is assembled with its Builder, which encodes one typed value into rawValue
 * through DataUtils, and the decoded views read that same rawValue back each time they are
 * accessed. Status bytes are interpreted by the companion's extension functions, and commandStatus
 * turns one into a CommandStatus. Besides the companion, the only implemented behaviour is
 * isTileKeyValid, which reads serialNumber inherited from IDeviceCommon.
 */
package com.dalsatra.universalsdk.internal.device

import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.ScanModeLegacy
import java.util.Date

internal interface IDeviceTypeB : IDeviceCommon {
    /**
     * Each entry carries its opcode byte in value. toByte() is needed because literals such as
     * 0xA0 are Int values above Byte.MAX_VALUE; they wrap to negative bytes, so 0xA0 (160) becomes
     * -96. The current scan opcodes match the legacy ones with 0xC in place of 0xB in the high
     * nibble, and MINI_SAVE_FIELD_CAL has no legacy counterpart.
     */
    enum class CommandTypeB(val value: Byte) {
        // Config parameter
        GET_PARAMETER(0xA0.toByte()),
        SET_PARAMETER(0xA1.toByte()),
        SYNC_FLASH(0xA2.toByte()),
        SET_PARAMETER_BATCH(0xA6.toByte()),

        // Legacy spectral scan
        START_SCAN_LEGACY(0xB0.toByte()),
        GET_SPECTRAL_DATA_LEGACY(0xB1.toByte()),
        GET_TEMPERATURE_DATA_LEGACY(0xB4.toByte()),
        GET_SCAN_SETTINGS_LEGACY(0xB5.toByte()),
        SPECTRO_FIELD_CAL_LEGACY(0xB7.toByte()),

        // Spectral scan
        START_SCAN(0xC0.toByte()),
        GET_SPECTRAL_DATA(0xC1.toByte()),
        GET_TEMPERATURE_DATA(0xC4.toByte()),
        GET_SCAN_SETTINGS(0xC5.toByte()),
        SPECTRO_FIELD_CAL(0xC7.toByte()),
        MINI_SAVE_FIELD_CAL(0xC8.toByte()),

        // Feedback and lock/unlock
        DEVICE_UNLOCK(0xF0.toByte()),
        FEEDBACK_TEST(0xF1.toByte()),

        // Placeholder
        NONE(0x00)
    }

    /**
     * A keyed parameter record: key selects the setting, index is an optional sub-position, and
     * rawValue holds the encoded bytes. Every typed view decodes rawValue again on each access,
     * and nothing records which type was used to encode it, so the caller must pick the view that
     * matches the encoding.
     */
    class DeviceParameter {
        companion object {
            /**
             * Keys are grouped by purpose, but the grouping does not follow numeric order:
             * FACTORY_TEMPERATURE_MINI_KEY is 0x1101 yet sits among the 0x01xx pixel keys.
             * Matching is by exact value only.
             */
            const val FACTORY_TICKS_KEY = 0x2001.toShort()
            const val FIELD_TICKS_KEY = 0x2002.toShort()
            const val SCAN_COUNT_LIFETIME_KEY = 0x2003.toShort()
            const val FACTORY_CAL_SCAN_INDEX_KEY = 0x2004.toShort()
            const val FIELD_CAL_SCAN_INDEX_KEY = 0x2005.toShort()

            const val FACTORY_PIXEL_UV_MODE1_KEY = 0x0101.toShort()
            const val FACTORY_PIXEL_VIS_MODE1_KEY = 0x0102.toShort()
            const val FACTORY_PIXEL_UV_MODE2_KEY = 0x0103.toShort()
            const val FACTORY_PIXEL_VIS_MODE2_KEY = 0x0104.toShort()
            const val FACTORY_LED_MODE1_KEY = 0x0105.toShort()
            const val FACTORY_LED_MODE2_KEY = 0x0106.toShort()
            const val FACTORY_TEMPERATURE_MINI_KEY = 0x1101.toShort()
            const val FACTORY_TEMPERATURE_SPECTRO_KEY = 0x0107.toShort()
            const val FIELD_PIXEL_UV_MODE1_KEY = 0x0201.toShort()
            const val FIELD_PIXEL_VIS_MODE1_KEY = 0x0202.toShort()
            const val FIELD_PIXEL_UV_MODE2_KEY = 0x0203.toShort()
            const val FIELD_PIXEL_VIS_MODE2_KEY = 0x0204.toShort()
            const val FIELD_LED_MODE1_KEY = 0x0205.toShort()
            const val FIELD_LED_MODE2_KEY = 0x0206.toShort()
            const val FIELD_TEMPERATURE_MINI_KEY = 0x1102.toShort()
            const val FIELD_TEMPERATURE_SPECTRO_KEY = 0x0207.toShort()

            const val FIELD_TILE_REFERENCE_ID_MINI_KEY = 0x1105.toShort()
            const val FIELD_TILE_REFERENCE_M2_KEY = 0x1104.toShort()
            const val FIELD_TILE_REFERENCE_M1_KEY = 0x1108.toShort()
            const val FIELD_TILE_REFERENCE_M0_KEY = 0x1107.toShort()

            const val CONFIG_VERSION_KEY = 0x2101.toShort()
            const val CONFIG_NOTE_KEY = 0x2103.toShort()
            const val CALIBRATION_SERIAL_KEY = 0x2102.toShort()
            const val PIXEL_SERIAL_KEY = 0x2104.toShort()
            const val AMBIENT_THRESHOLD_SHORT_KEY = 0x2109.toShort()
            const val AMBIENT_THRESHOLD_LONG_KEY = 0x210A.toShort()

            const val SCAN_OPTION_AVERAGING_KEY = 0x2201.toShort()
            const val SCAN_OPTION_MODE_KEY = 0x2202.toShort()
            const val SCAN_OPTION_WHITE_TILE_KEY = 0x2204.toShort()
            const val SCAN_OPTION_REF_ILLUM_KEY = 0x2205.toShort()
            const val SCAN_OPTION_REF_OBSER_KEY = 0x2206.toShort()
            const val SCAN_OPTION_AMBIENT_KEY = 0x2203.toShort()
            const val SCAN_OPTION_LED_MODE_KEY = 0x2207.toShort()
            const val SCAN_OPTION_TEMP_COMP_MODE_KEY = 0x2208.toShort()
            const val SCAN_OPTION_LED_MEASURE_MODE_KEY = 0x2209.toShort()

            const val HAPTIC_ENABLED_KEY = 0x210D.toShort()
            /**
             * These three values exceed Short.MAX_VALUE, so toShort wraps them to negatives; for
             * example 0xC004 (49156) becomes -16380. A key taken from device bytes matches only
             * after the same 16-bit conversion.
             */
            const val SOFTWARE_VERSION_KEY = 0xC004.toShort()
            const val HARDWARE_VERSION_KEY = 0xC002.toShort()
            const val FIRMWARE_VERSION_KEY = 0xC003.toShort()
            const val RGB_ENABLED_KEY = 0x210E.toShort()
        }

        val key: Short
        val index: Short?
        val rawValue: ByteArray?

        val byteValue: Byte get() = DataUtils.bytesToByte(rawValue)
        val shortValue: Short get() = DataUtils.bytesToShort(rawValue)
        val intValue: Int get() = DataUtils.bytesToInt(rawValue)
        val longValue: Long get() = DataUtils.bytesToLong(rawValue)
        val floatValue: Float get() = DataUtils.bytesToFloat(rawValue)
        val stringValue: String? get() = DataUtils.bytesToString(rawValue)
        val booleanValue: Boolean get() = DataUtils.bytesToBool(rawValue)
        /**
         * java.util.Date(long) treats longValue as milliseconds since the Unix epoch, so the
         * stored bytes must hold a millisecond count for this view to be meaningful.
         */
        val dateValue: Date get() = Date(longValue)
        val hexStringValue: String? get() = DataUtils.bytesToHexString(rawValue)

        /**
         * index and rawValue default to null, so a record built directly may carry neither an
         * index nor a payload.
         */
        constructor(key: Short, index: Short? = null, rawValue: ByteArray? = null) {
            this.key = key
            this.index = index
            this.rawValue = rawValue
        }

        /**
         * Unlike the constructor, the Builder starts with key 0 and index 0, so build() always
         * yields a non-null index. Each value setter overwrites rawValue, so only the last one
         * called takes effect. If no value setter is called, rawValue stays null.
         */
        class Builder {
            private var key: Short = 0
            private var index: Short = 0
            private var rawValue: ByteArray? = null

            fun setKey(key: Short): Builder {
                this.key = key
                return this
            }

            fun setIndex(index: Short): Builder {
                this.index = index
                return this
            }

            fun setByteValue(value: Byte): Builder {
                rawValue = byteArrayOf(value)
                return this
            }

            fun setShortValue(value: Short): Builder {
                rawValue = DataUtils.shortToBytes(value)
                return this
            }

            fun setIntValue(value: Int): Builder {
                rawValue = DataUtils.intToBytes(value)
                return this
            }

            fun setLongValue(value: Long): Builder {
                rawValue = DataUtils.longToBytes(value)
                return this
            }

            fun setFloatValue(value: Float): Builder {
                rawValue = DataUtils.floatToBytes(value)
                return this
            }

            fun setDoubleValue(value: Double): Builder {
                rawValue = DataUtils.doubleToBytes(value)
                return this
            }

            fun setStringValue(string: String): Builder {
                rawValue = DataUtils.stringToBytes(string)
                return this
            }

            fun setBoolValue(value: Boolean): Builder {
                rawValue = DataUtils.booleanToBytes(value)
                return this
            }

            fun setFloatArrayValue(floats: FloatArray): Builder {
                rawValue = DataUtils.floatArrayToBytes(floats)
                return this
            }

            fun setDoubleArrayValue(doubles: DoubleArray): Builder {
                rawValue = DataUtils.doubleArrayToBytes(doubles)
                return this
            }

            fun build(): DeviceParameter {
                return DeviceParameter(key = key, index = index, rawValue = rawValue)
            }
        }
    }

    /**
     * These are the event codes accepted by feedbackTest. FEEDBACK_TEST_MODE uses 0xFF, which as a
     * Byte is -1; every other code fits a byte without wrapping.
     */
    enum class DeviceTypeBFeedbackEvent(val value: Byte) {
        FEEDBACK_CHARGING_STARTED(0x00),
        FEEDBACK_CHARGING_STOPPED(0x01),
        FEEDBACK_CDC_CONNECTED(0x02),
        FEEDBACK_CDC_DISCONNECTED(0x03),
        FEEDBACK_BLE_CONNECTED(0x04),
        FEEDBACK_BLE_DISCONNECTED(0x05),
        FEEDBACK_SCAN_STARTED(0x06),
        FEEDBACK_SCAN_SUCCESS(0x07),
        FEEDBACK_SCAN_ERROR(0x08),
        FEEDBACK_CHARGING_ERROR(0x09),
        FEEDBACK_CHARGING_WARNING(0x0A),
        FEEDBACK_TEST_MODE(0xFF.toByte()),
    }

    companion object {
        // Device unlock keys (20 bytes each)
        val UNLOCK_APPLICATION = ByteArray(20)

        val UNLOCK_DEBUG = ByteArray(20)

        /**
         * Each status constant is a single-bit mask, so one status byte can report several
         * conditions at once. For example, 0x11 has both STATUS_SCAN_COMPLETED and
         * STATUS_AMBIENT_LIGHT_DETECTED set.
         */
        const val STATUS_SCAN_COMPLETED = 0b00000001
        const val STATUS_LED_ANALOG_SAT = 0b00000010
        const val STATUS_LED_DIGITAL_SAT = 0b00000100
        const val STATUS_PIXEL_SAT = 0b00001000
        const val STATUS_AMBIENT_LIGHT_DETECTED = 0b00010000
        const val STATUS_LOW_POWER = 0b00100000

        const val TEMPERATURE_SCALE_SOC = 0.25f
        const val TEMPERATURE_SCALE_EXT = 0.0625f

        /**
         * Only MINI3, SPECTRO2 and SPECTROL are accepted; every other DeviceType falls through to
         * false.
         */
        fun isCompatible(type: DeviceType): Boolean {
            return when (type) {
                DeviceType.MINI3 -> true
                DeviceType.SPECTRO2 -> true
                DeviceType.SPECTROL -> true
                else -> false
            }
        }

        /**
         * A null status is read as 0, so this and the other nullable bit tests return false
         * instead of throwing. toInt sign-extends negative bytes, but every mask tested here lies
         * in the low bits, so the result is unaffected.
         */
        fun isScanCompleted(status: Byte?): Boolean {
            return ((status?.toInt() ?: 0) and STATUS_SCAN_COMPLETED) != 0
        }

        fun Byte?.isLedMeasurementSaturatedAnalog(): Boolean {
            return ((this?.toInt() ?: 0) and STATUS_LED_ANALOG_SAT) != 0
        }

        fun Byte?.isLedMeasurementSaturatedDigital(): Boolean {
            return ((this?.toInt() ?: 0) and STATUS_LED_DIGITAL_SAT) != 0
        }

        fun Byte?.isPixelMeasurementSaturated(): Boolean {
            return ((this?.toInt() ?: 0) and STATUS_PIXEL_SAT) != 0
        }

        fun Byte?.isAmbientLightDetected(): Boolean {
            return ((this?.toInt() ?: 0) and STATUS_AMBIENT_LIGHT_DETECTED) != 0
        }

        /**
         * Unlike its neighbours, this takes a non-null receiver. commandStatus reaches it only
         * after its own null check has smart-cast the value to Byte. toUInt also sign-extends, but
         * bit 5 keeps its value.
         */
        fun Byte.isPowerStateLow(): Boolean {
            return (toUInt() and STATUS_LOW_POWER.toUInt()) != 0u
        }

        /**
         * The order of checks decides the result. Null maps to ERROR_TIMEOUT, and exactly 1 (only
         * the completion bit set) is SUCCESS. After that, low power takes precedence over ambient
         * light. For example, 0x31 gives ERROR_LOW_POWER, 0x11 gives ERROR_AMBIENT_LIGHT, and
         * 0x09, which has the completion bit plus pixel saturation, gives ERROR_INTERNAL.
         */
        fun commandStatus(status: Byte?): CommandStatus {
            if (status === null) {
                return CommandStatus.ERROR_TIMEOUT
            } else if (status == 1.toByte()) {
                return CommandStatus.SUCCESS
            } else if (status.isPowerStateLow()) {
                return CommandStatus.ERROR_LOW_POWER
            } else if (status.isAmbientLightDetected()) {
                return CommandStatus.ERROR_AMBIENT_LIGHT
            } else {
                return CommandStatus.ERROR_INTERNAL
            }
        }
    }

    val usesLegacyMode: Boolean

    // Config parameter

    suspend fun getParameter(param: DeviceParameter): DeviceParameter?

    suspend fun setParameter(param: DeviceParameter): Boolean?

    suspend fun syncFlash(key: Short? = null): Boolean?

    suspend fun setParameterBatch(param: DeviceParameter, offset: Byte): Boolean?

    // Spectral scans

    suspend fun spectroFieldCalibrationLegacy(tileKey: String): Byte?

    suspend fun spectroFieldCalibration(tileKey: String): Byte?

    suspend fun saveFieldCalibration(time: Long): Boolean?

    /**
     * Only the legacy start takes a mode, defaulting to ScanModeLegacy.DEVICE_DEFAULT. On the
     * current path, a ScanMode is passed later when reading through getSpectralData.
     */
    suspend fun startScanLegacy(mode: ScanModeLegacy = ScanModeLegacy.DEVICE_DEFAULT): Byte?

    suspend fun startScan(): Byte?

    suspend fun getTemperatureDataLegacy(): FloatArray?

    suspend fun getTemperatureData(): FloatArray?

    suspend fun getSpectralDataLegacy(): ByteArray?

    suspend fun getSpectralData(mode: ScanMode): ByteArray?

    suspend fun getScanSettingsLegacy(): ByteArray?

    suspend fun getScanSettings(): ByteArray?

    // Device state

    suspend fun feedbackTest(id: DeviceTypeBFeedbackEvent = DeviceTypeBFeedbackEvent.FEEDBACK_TEST_MODE): Boolean

    // The tile key is the last five characters of the serial number
    fun isTileKeyValid(tileKey: String): Boolean {
        // orEmpty maps a null serialNumber to "", which then fails the length check, so a device
        // with no serial accepts no tile key.
        var passcodeToCheck = serialNumber.orEmpty()

        val length = passcodeToCheck.length
        if (length < 5) {
            return false
        }
        // Example: the serial "AB12345" has length 7, so substring(2) keeps "12345". contentEquals
        // then requires an exact, case-sensitive match, so "2345" or "012345" are rejected.
        passcodeToCheck = passcodeToCheck.substring(length - 5)

        return tileKey.contentEquals(passcodeToCheck)
    }
}
