/*
 * Stand-in for the colour sensors (devices these machines lack): what a sensor of either family
 * measures, shared by BleSensor and UsbSensor.
 */
package standin.sensor

import com.dalsatra.universalsdk.DeviceType
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object SensorModel {
    /** Raw counts of a perfect white; the calibration a type A sensor reports maps them back to XYZ 1. */
    const val COUNTS_PER_UNIT = 50000.0
    /** XYZ of the LED's whites: 0xFF is D50/2, 0xFE D65/10. */
    private val WHITE_5000K = doubleArrayOf(0.96422, 1.0, 0.82521)
    private val WHITE_6500K = doubleArrayOf(0.94811, 1.0, 1.07304)

    fun isTypeA(type: DeviceType) = type in listOf(DeviceType.MINI, DeviceType.MINI2, DeviceType.PRO, DeviceType.PRO2, DeviceType.QC)

    fun le(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * A type A scan: four u16 counts, of which the host uses [1] as X, [3] as Y and [2] as Z. The
     * sample's mean reflectance over 600-700, 500-590 and 400-490 nm lit by the LED's white
     * (0xFF 5000 K, 0xFE 6500 K, anything else off), plus the light leaking in.
     */
    fun scanA(sample: FloatArray, led: Byte, ambientCounts: Int): ByteArray {
        val white = when (led) {
            0xFF.toByte() -> WHITE_5000K
            0xFE.toByte() -> WHITE_6500K
            else -> doubleArrayOf(0.0, 0.0, 0.0)
        }
        fun counts(k: Int, band: IntRange) =
            (sample.slice(band).average() * white[k] * COUNTS_PER_UNIT + ambientCounts).toInt().coerceIn(0, 65535)
        val (x, y, z) = Triple(counts(0, 20..30), counts(1, 10..19), counts(2, 0..9))
        return le(8).putShort(((x + y + z) / 3).toShort()).putShort(x.toShort()).putShort(z.toShort()).putShort(y.toShort()).array()
    }

    /**
     * Type A calibration of one channel in one slot: ten doubles turning its count into X, Y or Z
     * (channel 0, 1, 2). PRO2 and QC scan a second time with the 0xFE LED for slot 1; the others
     * scan once with 0xFF, so their slot 1 turns those counts into D65/10 XYZ.
     */
    fun coefficients(type: DeviceType, slot: Int, channel: Int): ByteArray = le(80).apply {
        val d65 = if (slot == 1 && type != DeviceType.PRO2 && type != DeviceType.QC) WHITE_6500K[channel] / WHITE_5000K[channel] else 1.0
        for (i in 0 until 10) putDouble(if (i == intArrayOf(3, 6, 8)[channel]) d65 * 100.0 / COUNTS_PER_UNIT else 0.0)
    }.array()

    /** A type A serial number as the sensor stores it: the bytes of its hex digits. */
    fun serialBytes(serial: String) = serial.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** A type B scan's temperatures: the present one in ¼ °C, then in 1/16 °C. */
    fun scanTemperatures(presentRaw: Short): ByteArray = le(4).putShort((presentRaw / 4).toShort()).putShort(presentRaw).array()

    /** A type B spectrum: 31 little-endian floats. */
    fun spectrum(sample: FloatArray): ByteArray = le(124).apply { sample.forEach { putFloat(it) } }.array()

    /**
     * A type B sensor's parameters as it leaves the factory: field calibration, temperature
     * compensation, haptic and RGB feedback off, averaging 1, no scans, no calibration date, and
     * its reference temperature (raw, 1/16 °C), under 0x1102 also in ¼ °C for MINI3.
     */
    fun parameters(type: DeviceType, temperatureRaw: Short) = HashMap<Short, ByteArray>().apply {
        listOf<Short>(0x2204, 0x2208, 0x210D, 0x210E).forEach { this[it] = byteArrayOf(0) }
        this[0x2201] = byteArrayOf(1)
        this[0x2003] = ByteArray(4)
        this[0x2002] = ByteArray(8)
        this[0x0207] = le(2).putShort(temperatureRaw).array()
        this[0x1102] = le(2).putShort(if (type == DeviceType.MINI3) (temperatureRaw / 4).toShort() else temperatureRaw).array()
    }

    /** A6 key(2) offset(1) value(16): writes 16 bytes into a parameter at offset × 16; SPECTRO2 has no batch writes. */
    fun setBatch(type: DeviceType, parameters: HashMap<Short, ByteArray>, frame: ByteArray): Boolean {
        if (type == DeviceType.SPECTRO2) return false
        val key = ByteBuffer.wrap(frame, 1, 2).order(ByteOrder.LITTLE_ENDIAN).short
        val offset = frame[3] * 16
        val stored = parameters[key] ?: ByteArray(0)
        parameters[key] = stored.copyOf(maxOf(stored.size, offset + 16)).also { frame.copyInto(it, offset, 4, 20) }
        return true
    }
}
