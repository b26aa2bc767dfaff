/*
 * Handles the device family whose scan yields three raw integer channels, and turns those channels
 * into corrected color values. TemperatureCoefficients corrects the raw channels for the gap
 * between scan temperature and reference temperature. CalibrationCoefficients then maps three
 * channels through a second-order polynomial for each output channel. The temperature step takes
 * and returns IntArray, so its output can feed the calibration step directly.
 * TemperatureCoefficients.forDevice picks a slope set from the device type, the hardware minor
 * version and the reference white, and coefficientMap gives the calibration for each reference
 * white. Util holds the command and LED constants, and the companion object re-exports them.
 */
package com.dalsatra.universalsdk.internal.device

import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ReferenceWhite
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal interface IDeviceTypeA : IDeviceCommon
{
    // Each entry carries its one-byte command code in value. The codes are not contiguous, so send
    // value and never the ordinal.
    enum class CommandTypeA(val value: Byte)
    {
        SET_LED(0x01),
        REQUEST_SCAN(0x02),
        IDENTIFY_DEVICE(0x03),
        READ_SLOT_1(0x05),
        READ_SERIAL(0x13),
        READ_VERSION(0x19),
        READ_AMBIENT_TEMPERATURE(0x20),
        READ_SAVED_TEMPERATURE(0x22),
        DEVICE_UNLOCK(0x23),
        READ_NOTES(0x25),
        READ_SLOT_2(0x30)
    }

    // Holds ten coefficients for each output channel. The arrays are stored as given and not
    // copied, so later changes made by the caller show through here.
    class CalibrationCoefficients(xc: DoubleArray, yc: DoubleArray, zc: DoubleArray)
    {
        private val xCoefficients: DoubleArray
        private val yCoefficients: DoubleArray
        private val zCoefficients: DoubleArray

        init
        {
            this.xCoefficients = xc
            this.yCoefficients = yc
            this.zCoefficients = zc
        }

        fun applyToRaw(raw: IntArray): DoubleArray?
        {
            // Returns null instead of throwing when raw or any coefficient array has the wrong
            // length, because the polynomial below indexes raw 0..2 and coefficients 0..9.
            if (raw.size != 3 || xCoefficients.size != COEFFICIENT_COUNT || yCoefficients.size != COEFFICIENT_COUNT || zCoefficients.size != COEFFICIENT_COUNT)
                return null

            val compensated = DoubleArray(3)
            for (i in 0..2)
            {
                // Output channel i uses coefficient array i: 0 selects x, 1 selects y and 2
                // selects z.
                val coefficients: DoubleArray?
                coefficients = when (i)
                {
                    0 ->
                    {
                        xCoefficients
                    }

                    1 ->
                    {
                        yCoefficients
                    }

                    2 ->
                    {
                        zCoefficients
                    }

                    else ->
                    {
                        return null
                    }
                }

                // Second-order polynomial in the three raw channels
                compensated[i] = coefficients.get(0) * raw[0] * raw[0] +
                        coefficients.get(1) * raw[0] * raw[1] +
                        coefficients.get(2) * raw[0] * raw[2] +
                        coefficients.get(3) * raw[0] +
                        coefficients.get(4) * raw[1] * raw[1] +
                        coefficients.get(5) * raw[1] * raw[2] +
                        coefficients.get(6) * raw[1] +
                        coefficients.get(7) * raw[2] * raw[2] +
                        coefficients.get(8) * raw[2] +
                        coefficients.get(9)

                // The polynomial sum is scaled down by 100, so a sum of 4250 becomes 42.5.
                compensated[i] = compensated[i] / 100.00
            }

            return compensated
        }

        companion object
        {
            const val COEFFICIENT_COUNT = 10;

            // Returns the same shared array of three NaN values on every call, not a fresh copy.
            fun getERROR_ARRAY(): DoubleArray
            {
                return ERROR_ARRAY;
            }

            @JvmField val ERROR_ARRAY = DoubleArray(3) { Double.NaN }
        }
    }

    // Each variant holds one slope per channel, in R, G, B order. NONE holds zeros, and applyToRaw
    // short-circuits on it.
    enum class TemperatureCoefficients(val slope: DoubleArray)
    {
        PRO2_YUJI_5000_G01(
            doubleArrayOf(
                -0.00037103290732372,  // R
                -0.000383928068674555,  // G
                -0.000704195837372986 // B
            )
        ),
        PRO2_YUJI_6500_G01(
            doubleArrayOf(
                -0.000393515772020019,  // R
                -0.000401168915218116,  // G
                -0.000688815273750229 // B
            )
        ),
        MINI_YUJI_6500_G01(
            doubleArrayOf(
                -0.000381158134572364,  // R
                -0.000386500835259737,  // G
                -0.000653231265527265 // B
            )
        ),
        PRO2_CREE_5000_J95(
            doubleArrayOf(
                -0.000280673752015275,  // R
                -0.000330639707546565,  // G
                -0.000194735155316865 // B
            )
        ),
        PRO2_CREE_6500_J95(
            doubleArrayOf(
                -0.000291297870817578,  // R
                -0.000373466926187596,  // G
                -0.000208370376130058 // B
            )
        ),
        MINI_CREE_6500_J95(
            doubleArrayOf(
                -0.000290534182078590,  // R
                -0.000348271947416198,  // G
                -0.000176149169084110 // B
            )
        ),
        NONE(
            doubleArrayOf( // Default - no temp offset correction
                0.0,  // No R slope correction applied
                0.0,  // No G slope correction applied
                0.0 // No B slope correction applied
            )
        );

        /**
         * Divides each raw channel by 1 + slope × ΔT, where ΔT is scan temperature minus reference
         * temperature, clamped to ±TEMPERATURE_MAXIMUM_DELTA_T. Returns null unless exactly three
         * channels are given.
         */
        fun applyToRaw(raw: IntArray, tScan: Int, tReference: Int): IntArray?
        {
            if (raw.size != 3)
                return null
            if (this == NONE)
                // Returns the caller's own array rather than a copy, so changing the result also
                // changes raw.
                return raw

            // Clamping limits the correction. For example, tScan 150 and tReference 20 give 130,
            // which is clamped to 100.
            val deltaT = min(max(tScan - tReference, -TEMPERATURE_MAXIMUM_DELTA_T), TEMPERATURE_MAXIMUM_DELTA_T)
            val compensated = IntArray(3)
            for (i in raw.indices)
                // Example with slope -0.0004 and ΔT 10: the divisor is 0.996, so raw 1000 becomes
                // 1004.016, which rounds to 1004.
                compensated[i] = (raw[i] / (1 * slope[i] * deltaT + 1.0)).roundToInt()
            return compensated
        }

        companion object
        {
            const val TEMPERATURE_MAXIMUM_DELTA_T: Int = 100

            // Chooses by device type, then hardware minor version, then reference white. For
            // example, PRO2 with minor version 2 and D65_10 gives PRO2_CREE_6500_J95. Any
            // combination not matched here falls back to NONE, including every MINI and PRO
            // device.
            fun forDevice(device: IDeviceTypeA, reference: ReferenceWhite): TemperatureCoefficients
            {
                return when (device.type)
                {
                    DeviceType.MINI ->
                    {
                        NONE
                    }

                    DeviceType.MINI2 ->
                    {
                        // MINI2 chooses by hardware version only, so every reference white gets
                        // the same 6500 slope set.
                        when (device.hardwareVersion.minor)
                        {
                            0, 1 ->
                            {
                                MINI_YUJI_6500_G01
                            }

                            2 ->
                            {
                                MINI_CREE_6500_J95
                            }

                            else ->
                            {
                                NONE
                            }
                        }
                    }

                    // QC uses the same slope sets as PRO2.
                    DeviceType.PRO2, DeviceType.QC ->
                    {
                        when (device.hardwareVersion.minor)
                        {
                            0, 1 ->
                            {
                                when (reference)
                                {
                                    ReferenceWhite.D50_2 ->
                                    {
                                        PRO2_YUJI_5000_G01
                                    }

                                    ReferenceWhite.D65_10 ->
                                    {
                                        PRO2_YUJI_6500_G01
                                    }

                                    else ->
                                    {
                                        NONE
                                    }
                                }
                            }

                            2 ->
                            {
                                when (reference)
                                {
                                    ReferenceWhite.D50_2 ->
                                    {
                                        PRO2_CREE_5000_J95
                                    }

                                    ReferenceWhite.D65_10 ->
                                    {
                                        PRO2_CREE_6500_J95
                                    }

                                    else ->
                                    {
                                        NONE
                                    }
                                }
                            }

                            else ->
                            {
                                NONE
                            }
                        }
                    }

                    else ->
                    {
                        NONE
                    }
                }
            }

            // Uses the same limit as the clamp in applyToRaw, so a difference of exactly 100 still
            // counts as in range. Beyond that limit, applyToRaw would quietly use 100.
            fun isTemperatureOutOfRange(tScan: Int, tReference: Int): Boolean
            {
                return abs(tScan - tReference) > TEMPERATURE_MAXIMUM_DELTA_T
            }
        }
    }

    // Both keys and values are nullable, so a null lookup can mean either that the key is absent
    // or that null is stored for it.
    val coefficientMap: HashMap<ReferenceWhite, CalibrationCoefficients>
    val factoryTemperature: Int
    val fieldTemperature: Int

    suspend fun setLed(command: Byte): Boolean

    suspend fun requestScan(): IntArray?

    object Util
    {
        // Returns true only for the five listed device types; every other type returns false.
        fun isCompatible(type: DeviceType): Boolean
        {
            return when (type)
            {
                DeviceType.MINI, DeviceType.MINI2, DeviceType.PRO, DeviceType.PRO2, DeviceType.QC -> true
                else -> false
            }
        }

        fun isAmbientLightDetected(raw: IntArray): Boolean
        {
            // Returns true when any channel exceeds 50. An empty array returns false.
            return raw.any { x -> x > 50 }
        }

        const val COMMAND_HIGH: Byte = 255.toByte()
        const val COMMAND_LOW: Byte = 0
        const val LED_TEST_MS: Long = 500
        const val LED_WARMUP_MS: Long = 10
        const val LED_VALUE_OFF: Byte = 0x00
        const val LED_VALUE_ON_5000K: Byte = 0xFF.toByte()
        const val LED_VALUE_ON_6500K: Byte = 0xFE.toByte()
        const val COEFF_SLOT_D65_10: Int = 1
        const val COEFF_SLOT_D50_2: Int = 0
    }

    companion object
    {
        // Mirrors each Util constant so callers can reach it through IDeviceTypeA directly, for
        // example IDeviceTypeA.LED_TEST_MS.
        const val LED_TEST_MS: Long = Util.LED_TEST_MS
        const val LED_WARMUP_MS: Long = Util.LED_WARMUP_MS
        const val LED_VALUE_OFF = Util.LED_VALUE_OFF
        const val LED_VALUE_ON_5000K = Util.LED_VALUE_ON_5000K
        const val LED_VALUE_ON_6500K = Util.LED_VALUE_ON_6500K
        const val COMMAND_LOW = Util.COMMAND_LOW
        const val COMMAND_HIGH = Util.COMMAND_HIGH
        const val COEFF_SLOT_D65_10 = Util.COEFF_SLOT_D65_10
        const val COEFF_SLOT_D50_2 = Util.COEFF_SLOT_D50_2
    }
}
