/*
 * Packs each sensor family's scan result into a fixed-size byte payload whose first two bytes are
 * the device type and status, and exposes that payload as a Base64 string through raw. Each
 * family's companion fromRaw reverses this, checking only the decoded length (26, 60 or 137 bytes)
 * before slicing the same offsets back into constructor arguments. Color requests go through
 * providesColor and toColorData, which either rebuild ColorData from a slice of the payload or,
 * for the spectral families, delegate to a SpectralData built from the scan bytes. Subclasses
 * reuse a parent's layout and fromRaw, changing only the device type and which optional fields
 * they report.
 */
package com.dalsatra.universalsdk

import android.util.Base64
import com.dalsatra.universalsdk.internal.DataUtils

/**
 * Container for data from different device types.
 */
class MeasurementData {

    /**
     * Holds the shared encoder used by every nested class to build raw; as a companion of the
     * enclosing class, its extension is in scope inside all the nested classes without
     * qualification.
     */
    companion object Util {

        /**
         * NO_WRAP keeps the result on one line with no newline characters, matching the NO_WRAP
         * flag every fromRaw passes to decode, so raw strings round-trip.
         */
        fun ByteArray.toBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

    }

    /**
     * Data from the Pro sensor. It contains only color information.
     */
    open class Pro(

        /**
         * Data status information from the sensor
         */
        final override val status: Byte,

        /**
         * Measured data which is converted into [ColorData].
         */
        scanData: DoubleArray,

        /**
         * Concrete type of the device this data originates from
         */
        final override val deviceType: DeviceType = DeviceType.PRO

    ) : IMeasurementData {

        /**
         * Layout is byte 0 device type, byte 1 status, bytes 2 to 25 the encoded scan data;
         * fromRaw and toColorData slice the same offsets, so all three must change together.
         * copyInto throws IndexOutOfBoundsException if the encoded scan data is longer than 24
         * bytes, and a shorter encoding leaves the trailing bytes zero.
         */
        private val payload = ByteArray(26) { 0 }.apply {
            // The mask keeps only the low eight bits of the device type value, so for example a
            // value of 0x1A3 is stored as 0xA3, and only that byte is handed to findByByte when
            // the payload is read back.
            this[0] = (deviceType.value and 0xff).toByte()
            this[1] = status
            DataUtils.doubleArrayToBytes(scanData).copyInto(this, 2)
        }

        /**
         * Computed once at construction; it must stay declared after payload because Kotlin runs
         * property initializers in declaration order, and reading payload before its initializer
         * ran would find it null.
         */
        override val raw: String = payload.toBase64()

        /**
         * Pro-family data is always reported as M2, and the mode is not stored in the payload, so
         * fromRaw has nothing to recover for it.
         */
        override val mode: ScanMode = ScanMode.M2

        override val providesSpectral: Boolean
            get() = false

        override val spectralData: ISpectralData?
            get() = null

        /**
         * The temperature and tile fields are null rather than false because this payload carries
         * no bytes for them.
         */
        override val tCompEnabled: Boolean?
            get() = null

        override val tReal: Boolean?
            get() = null

        override val tRef: Float?
            get() = null

        override val tScan: Float?
            get() = null

        override val tileEnabled: Boolean?
            get() = null

        /**
         * Only CIE D50/2 is available; every other reference white makes toColorData return null.
         */
        override fun providesColor(reference: ReferenceWhite) = when (reference) {
            ReferenceWhite.D50_2 -> true
            else -> false
        }

        /**
         * Rebuilds ColorData from a fresh copy of the scan bytes on every call, so callers never
         * hold a reference into payload, then converts it to the requested color type.
         */
        override fun toColorData(reference: ReferenceWhite, type: IColorData.ColorType): IColorData? = when {
            !providesColor(reference) -> null
            else -> {
                val colorData = payload.copyOfRange(2, 26)
                ColorData(DataUtils.bytesToDoubleArray(colorData), reference, mode).convertTo(type)
            }
        }

        /**
         * Shared by Mini, whose fromRaw delegates here because both use the same 26-byte layout.
         */
        companion object {

            /**
             * Recreates [IMeasurementData] from a Base64 string. Only checks for proper data length
             * and doesn't care about the data's contents or type. So be careful. If you were to
             * call [Pro.fromRaw] with data not originating from a Pro sensor this may be
             * interpreted as a valid [IMeasurementData] object.
             *
             * @param raw A string carrying data byte data encoded in Base64
             */
            fun fromRaw(raw: String): IMeasurementData? {
                try {
                    // android.util.Base64.decode throws IllegalArgumentException on malformed
                    // input such as bad padding, which the catch below turns into null; the elvis
                    // branch only guards a null result.
                    val payload = Base64.decode(raw, Base64.NO_WRAP) ?: return null
                    when {
                        // The only validation: any 26-byte payload is accepted whatever its type
                        // byte says, and every other length gives null.
                        payload.size != 26 -> return null
                        else -> {
                            val status = payload[1]
                            val type = payload[0]
                            val data = payload.copyOfRange(2, 26)
                            // Always returns a Pro instance; the device type comes from byte 0, so
                            // a Mini payload yields a Pro object whose deviceType is whatever
                            // findByByte returns for that byte.
                            return Pro(status, DataUtils.bytesToDoubleArray(data), DeviceType.findByByte(type))
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    // The failure is printed and otherwise reported to the caller only as a null
                    // result.
                    e.printStackTrace()
                    return null
                }
            }

        }

    }

    /**
     * Data from the Mini sensor. It contains only color information.
     */
    class Mini(

        /**
         * Data status information from the sensor
         */
        status: Byte,

        /**
         * Measured data which is converted into [ColorData].
         */
        scanData: DoubleArray

    ) : Pro(status, scanData, deviceType = DeviceType.MINI) {

        /**
         * Mini shares Pro's 26-byte layout, so its companion reuses Pro.fromRaw and returns a Pro
         * instance.
         */
        companion object {

            /**
             * Recreates [IMeasurementData] from a Base64 string. Only checks for proper data length
             * and doesn't care about the data's contents or type. So be careful. If you were to
             * call [Mini.fromRaw] with data not originating from a Mini sensor this may be
             * interpreted as a valid [IMeasurementData] object.
             *
             * @param raw A string carrying data byte data encoded in Base64
             */
            @Suppress("UNUSED")
            fun fromRaw(raw: String): IMeasurementData? = Pro.fromRaw(raw)

        }

    }

    /**
     * Data from a sensor in QC mode. Supports CIE D50/2 and CIE D65/10 color with no
     * spectrum.
     */
    open class QC(

        /**
         * Data status information from the sensor.
         */
        final override val status: Byte,

        /**
         * Measured data used to build the CIE D50/2 color.
         */
        scanDataA: DoubleArray,

        /**
         * Measured data used to build the CIE D65/10 color.
         */
        scanDataB: DoubleArray,

        /** Internal Temperature of the sensor for reference measurements */
        tRefInteger: Int,

        /** Internal Temperature of the sensor for scan measurements */
        tScanInteger: Int,

        /** Is temperature compensation enabled? */
        tCompEnabled: Boolean,

        /** Is tile measurement mode enabled? */
        tileEnabled: Boolean,

        /**
         * Concrete type of the device this data originates from
         */
        final override val deviceType: DeviceType = DeviceType.QC

    ) : IMeasurementData {

        /**
         * Layout is byte 0 device type, 1 status, 2 to 5 tRefInteger, 6 to 9 tScanInteger, 10
         * tCompEnabled, 11 tileEnabled, 12 to 35 scanDataA and 36 to 59 scanDataB. fromRaw and
         * toColorData use the same offsets, so a change must be made in all three places.
         */
        private val payload = ByteArray(60) { 0 }.apply {
            this[0] = (deviceType.value and 0xff).toByte()
            this[1] = status
            // Each integer temperature takes four bytes, at offsets 2 and 6, matching the slices 2
            // to 5 and 6 to 9 that fromRaw reads back.
            DataUtils.intToBytes(tRefInteger).copyInto(this, 2)
            DataUtils.intToBytes(tScanInteger).copyInto(this, 6)
            // Each flag occupies one slot; fromRaw treats a byte greater than zero as true, and
            // since Kotlin's Byte is signed, a stored 1 reads back true while 0 or a byte such as
            // 0xFF (-1) reads back false.
            DataUtils.booleanToBytes(tCompEnabled).copyInto(this, 10)
            DataUtils.booleanToBytes(tileEnabled).copyInto(this, 11)
            // copyInto only throws when an array runs past byte 59, so an encoding of scanDataA
            // longer than 24 bytes spills into the scanDataB block, which the next line then
            // overwrites because it runs second.
            DataUtils.doubleArrayToBytes(scanDataA).copyInto(this, 12)
            DataUtils.doubleArrayToBytes(scanDataB).copyInto(this, 36)
        }

        /**
         * Declared after payload for the same initialization-order reason as in Pro.
         */
        override val raw: String = payload.toBase64()

        override val mode: ScanMode = ScanMode.M2

        /**
         * Stored as whole numbers in the payload, so these floats never carry a fractional part;
         * for example a tRefInteger of 31 reports 31.0.
         */
        override val tRef: Float? = tRefInteger.toFloat()

        override val tScan: Float? = tScanInteger.toFloat()

        /**
         * False here, true in Spectro2 and null in Pro; it is fixed by the class and not stored in
         * the payload.
         */
        override val tReal: Boolean? = false

        /**
         * Inside a property initializer the name resolves to the constructor parameter, not this
         * property, so the non-null Boolean is simply widened to Boolean?.
         */
        override val tCompEnabled: Boolean? = tCompEnabled

        override val tileEnabled: Boolean? = tileEnabled

        override val providesSpectral: Boolean
            get() = false

        override val spectralData: ISpectralData?
            get() = null

        /**
         * Matches exactly the two cases toColorData can serve from the payload.
         */
        override fun providesColor(reference: ReferenceWhite) = when (reference) {
            ReferenceWhite.D50_2, ReferenceWhite.D65_10 -> true
            else -> false
        }

        /**
         * Picks the 24-byte block for the reference white: D50_2 reads bytes 12 to 35 (scanDataA)
         * and D65_10 reads bytes 36 to 59 (scanDataB); any other reference yields null before
         * conversion.
         */
        override fun toColorData(reference: ReferenceWhite, type: IColorData.ColorType): IColorData? {
            val data: ByteArray? = when (reference) {
                ReferenceWhite.D50_2 -> payload.copyOfRange(12, 36)
                ReferenceWhite.D65_10 -> payload.copyOfRange(36, 60)
                else -> null
            }
            return when (data) {
                null -> null
                else -> ColorData(DataUtils.bytesToDoubleArray(data), reference, mode).convertTo(type)
            }
        }

        /**
         * Also serves Pro2 and Mini2, which delegate here because they share the 60-byte layout.
         */
        companion object {

            /**
             * Recreates [IMeasurementData] from a Base64 string. Only checks for proper data length
             * and doesn't care about the data's contents or type. So be careful. If you were to
             * call [QC.fromRaw] with data not originating from a QC sensor this may be
             * interpreted as a valid [IMeasurementData] object.
             *
             * @param raw A string carrying data byte data encoded in Base64
             */
            fun fromRaw(raw: String): IMeasurementData? {
                try {
                    val payload = Base64.decode(raw, Base64.NO_WRAP) ?: return null
                    when {
                        // Any 60-byte payload passes whatever its type byte; every other length
                        // gives null.
                        payload.size != 60 -> return null
                        else -> {
                            val type = payload[0]
                            val status = payload[1]
                            val tRefBytes = payload.copyOfRange(2, 6)
                            val tScanBytes = payload.copyOfRange(6, 10)
                            // The flags are kept as raw bytes here and compared with zero in the
                            // constructor call below.
                            val tCompEnabled = payload[10]
                            val tileEnabled = payload[11]
                            val dataA = payload.copyOfRange(12, 36)
                            val dataB = payload.copyOfRange(36, 60)
                            // Always builds a QC instance, so data from Pro2 or Mini2 comes back
                            // as QC with that family's device type from byte 0 and tileEnabled
                            // read from byte 11, which their constructors write as false.
                            return QC(
                                status,
                                DataUtils.bytesToDoubleArray(dataA),
                                DataUtils.bytesToDoubleArray(dataB),
                                DataUtils.bytesToInt(tRefBytes),
                                DataUtils.bytesToInt(tScanBytes),
                                tCompEnabled > 0,
                                tileEnabled > 0,
                                DeviceType.findByByte(type)
                            )
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                    return null
                }
            }

        }

    }

    /**
     * Data from the Pro 2 sensor. Same as [QC] but with a different device type attribute and
     * without tile mode information.
     */
    class Pro2(

        /**
         * Data status information from the sensor.
         */
        status: Byte,

        /**
         * Measured data used to build the CIE D50/2 color.
         */
        scanDataA: DoubleArray,

        /**
         * Measured data used to build the CIE D65/10 color.
         */
        scanDataB: DoubleArray,

        /** Internal Temperature of the sensor for reference measurements */
        tRefInteger: Int,

        /** Internal Temperature of the sensor for scan measurements */
        tScanInteger: Int,

        /** Is temperature compensation enabled? */
        tCompEnabled: Boolean

    ) : QC(status, scanDataA, scanDataB, tRefInteger, tScanInteger, tCompEnabled, false, DeviceType.PRO2) {

        /**
         * The parent stores false in byte 11 through the constructor call above, but this family
         * reports the field as null.
         */
        override val tileEnabled: Boolean?
            get() = null

        /**
         * Returns a QC instance rather than a Pro2; the device type is carried only by byte 0.
         */
        companion object {

            /**
             * Recreates [IMeasurementData] from a Base64 string. Only checks for proper data length
             * and doesn't care about the data's contents or type. So be careful. If you were to
             * call [Pro2.fromRaw] with data not originating from a Pro2 sensor this may be
             * interpreted as a valid [IMeasurementData] object.
             *
             * @param raw A string carrying data byte data encoded in Base64
             */
            @Suppress("UNUSED")
            fun fromRaw(raw: String): IMeasurementData? = QC.fromRaw(raw)

        }

    }

    /**
     * Data from the Mini 2 sensor. Same as [QC] but with a different device type attribute and
     * without tile mode information.
     */
    class Mini2(

        /**
         * Data status information from the sensor.
         */
        status: Byte,

        /**
         * Measured data used to build the CIE D50/2 color.
         */
        scanDataA: DoubleArray,

        /**
         * Measured data used to build the CIE D65/10 color.
         */
        scanDataB: DoubleArray,

        /** Internal Temperature of the sensor for reference measurements */
        tRefInteger: Int,

        /** Internal Temperature of the sensor for scan measurements */
        tScanInteger: Int,

        /** Is temperature compensation enabled? */
        tCompEnabled: Boolean

    ) : QC(status, scanDataA, scanDataB, tRefInteger, tScanInteger, tCompEnabled, false, DeviceType.MINI2) {

        /**
         * As in Pro2, payload byte 11 holds false from the constructor call above while this
         * property reports null.
         */
        override val tileEnabled: Boolean?
            get() = null

        /**
         * Returns a QC instance rather than a Mini2; the device type is carried only by byte 0.
         */
        companion object {

            /**
             * Recreates [IMeasurementData] from a Base64 string. Only checks for proper data length
             * and doesn't care about the data's contents or type. So be careful. If you were to
             * call [Mini2.fromRaw] with data not originating from a Mini 2 sensor this may be
             * interpreted as a valid [IMeasurementData] object.
             *
             * @param raw A string carrying data byte data encoded in Base64
             */
            @Suppress("UNUSED")
            fun fromRaw(raw: String): IMeasurementData? = QC.fromRaw(raw)

        }

    }

    /**
     * Data from the Spectro 2 sensor. It contains spectral data. Colors are calculated based on
     * that spectral data. Supports multiple color representations.
     */
    open class Spectro2(

        /**
         * Data status information from the sensor.
         */
        final override val status: Byte,

        /**
         * Full spectral information which also allows to calculate all supported colors.
         */
        scanBytes: ByteArray,

        /**
         * Scan mode used for the measurement.
         */
        final override val mode: ScanMode,

        /** Internal Temperature of the sensor for reference measurements */
        final override val tRef: Float,

        /** Internal Temperature of the sensor for scan measurements */
        final override val tScan: Float,

        /** Is temperature compensation enabled? */
        final override val tCompEnabled: Boolean,

        /** Is tile measurement mode enabled? */
        final override val tileEnabled: Boolean,

        /** Concrete type of the device this data originates from */
        final override val deviceType: DeviceType = DeviceType.SPECTRO2

    ) : IMeasurementData {

        /**
         * Layout is byte 0 device type, 1 status, 2 to 5 tRef, 6 to 9 tScan, 10 and 11 the two
         * flags, 12 the scan mode byte, 13 to 136 the 124 scan bytes. Unlike Pro and QC, scanBytes
         * is copied verbatim, so it must not exceed 124 bytes or copyInto throws.
         */
        private val payload = ByteArray(137) { 0 }.apply {
            this[0] = (deviceType.value and 0xff).toByte()
            this[1] = status
            // Temperatures take four-byte float slots here, whereas QC stores integers in the same
            // offsets.
            DataUtils.floatToBytes(tRef).copyInto(this, 2)
            DataUtils.floatToBytes(tScan).copyInto(this, 6)
            DataUtils.booleanToBytes(tCompEnabled).copyInto(this, 10)
            DataUtils.booleanToBytes(tileEnabled).copyInto(this, 11)
            // fromRaw maps this byte back through ScanMode.fromByte, so byteValue and fromByte
            // must stay inverse for the mode to round-trip.
            this[12] = mode.byteValue
            scanBytes.copyInto(this, 13)
        }

        // 31 bands from 400nm to 700nm in 10nm steps
        private val spectrum = SpectralData(
            IntArray(31) { it * 10 + 400 },
            DataUtils.bytesToFloatArray(scanBytes),
            mode
        )

        /**
         * Declared after payload so the Base64 is taken from the filled array; spectrum, above, is
         * built from scanBytes directly rather than from the payload.
         */
        override val raw: String = payload.toBase64()

        /**
         * True for this family and its subclasses, in contrast to false for QC and null for Pro.
         */
        override val tReal: Boolean? = true

        override val providesSpectral: Boolean = true

        override val spectralData: ISpectralData?
            get() = spectrum

        /**
         * Every reference white except NONE is accepted because colors are computed from the
         * spectrum rather than stored per reference.
         */
        override fun providesColor(reference: ReferenceWhite) = reference != ReferenceWhite.NONE

        /**
         * Delegates conversion entirely to SpectralData.toColorData; the guard makes NONE return
         * null without reaching it.
         */
        override fun toColorData(reference: ReferenceWhite, type: IColorData.ColorType): IColorData? = when {
            !providesColor(reference) -> null
            else -> spectrum.toColorData(reference, type)
        }

        companion object {

            /**
             * Recreates [IMeasurementData] from a Base64 string. Only checks for proper data length
             * and doesn't care about the data's contents or type. So be careful. If you were to
             * call [Spectro2.fromRaw] with data not originating from a Spectro2 sensor this may be
             * interpreted as a valid [IMeasurementData] object.
             *
             * @param raw A string carrying data byte data encoded in Base64
             */
            fun fromRaw(raw: String): IMeasurementData? {
                try {
                    val payload = Base64.decode(raw, Base64.NO_WRAP) ?: return null
                    when {
                        // Only the 137-byte length is checked; the mode byte is passed on to
                        // ScanMode.fromByte without a check here.
                        payload.size != 137 -> return null
                        else -> {
                            val type = payload[0]
                            val status = payload[1]
                            val scanMode = payload[12]
                            val tRefBytes = payload.copyOfRange(2, 6)
                            val tScanBytes = payload.copyOfRange(6, 10)
                            val tCompEnabled = payload[10]
                            val tileEnabled = payload[11]
                            // The 124 scan bytes back the 31 bands at four bytes each, matching
                            // the wavelengths built from index times 10 plus 400, so index 0 is
                            // 400 and index 30 is 700.
                            val scanData = payload.copyOfRange(13, 137)
                            // Always builds a Spectro2 instance, so Mini3 and SpectroL payloads
                            // come back as Spectro2 with their device type from byte 0 and the
                            // stored mode byte.
                            return Spectro2(
                                status, scanData,
                                ScanMode.fromByte(scanMode),
                                DataUtils.bytesToFloat(tRefBytes), DataUtils.bytesToFloat(tScanBytes),
                                tCompEnabled > 0, tileEnabled > 0, DeviceType.findByByte(type)
                            )
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                    return null
                }
            }

        }

    }

    /**
     * Data from the Mini 3 sensor. Colors are calculated based on the measured data. Supports
     * multiple color representations. Same as [Spectro2] but always uses [ScanMode.M2] and does
     * not provide spectral data.
     */
    class Mini3(

        /**
         * Data status information from the sensor.
         */
        status: Byte,

        /**
         * Full spectral information which also allows to calculate all supported colors.
         */
        scanBytes: ByteArray,

        /** Internal Temperature of the sensor for reference measurements */
        tRef: Float,

        /** Internal Temperature of the sensor for scan measurements */
        tScan: Float,

        /** Is temperature compensation enabled? */
        tCompEnabled: Boolean,

        /** Is tile measurement mode enabled? */
        tileEnabled: Boolean

    ) : Spectro2(
        status, scanBytes, ScanMode.M2,
        tRef, tScan, tCompEnabled,
        tileEnabled, DeviceType.MINI3
    ) {

        /**
         * Hides the spectrum from callers, but toColorData is inherited unchanged, so colors are
         * still computed from the private spectrum built in Spectro2.
         */
        override val providesSpectral: Boolean
            get() = false

        override val spectralData: ISpectralData?
            get() = null

        /**
         * Mini3 shares the 137-byte layout and so reuses Spectro2.fromRaw; its mode byte holds M2
         * because the constructor call above always passes it.
         */
        companion object {

            /**
             * Recreates [IMeasurementData] from a Base64 string. Only checks for proper data length
             * and doesn't care about the data's contents or type. So be careful. If you were to
             * call [Mini3.fromRaw] with data not originating from a Mini 3 sensor this may be
             * interpreted as a valid [IMeasurementData] object.
             *
             * @param raw A string carrying data byte data encoded in Base64
             */
            @Suppress("UNUSED")
            fun fromRaw(raw: String): IMeasurementData? = Spectro2.fromRaw(raw)

        }

    }

    /**
     * Data from the Spectro L sensor. It contains spectral and color information. Colors are
     * calculated based on that spectral data. Supports multiple color representations.
     */
    class SpectroL(

        /**
         * Data status information from the sensor.
         */
        status: Byte,

        /**
         * Full spectral information which also allows to calculate all supported colors.
         */
        scanBytes: ByteArray,

        /**
         * Scan mode used for the measurement.
         */
        mode: ScanMode,

        /** Internal Temperature of the sensor for reference measurements */
        tRef: Float,

        /** Internal Temperature of the sensor for scan measurements */
        tScan: Float,

        /** Is temperature compensation enabled? */
        tCompEnabled: Boolean,

        /** Is tile measurement mode enabled? */
        tileEnabled: Boolean

    ) : Spectro2(
        status, scanBytes, mode,
        tRef, tScan, tCompEnabled,
        tileEnabled, DeviceType.SPECTROL
    ) {

        /**
         * SpectroL differs from Spectro2 only in device type and accepts any scan mode, so it
         * reuses Spectro2.fromRaw unchanged.
         */
        companion object {

            /**
             * Recreates [IMeasurementData] from a Base64 string. Only checks for proper data length
             * and doesn't care about the data's contents or type. So be careful. If you were to
             * call [SpectroL.fromRaw] with data not originating from a Spectro L sensor this may be
             * interpreted as a valid [IMeasurementData] object.
             *
             * @param raw A string carrying data byte data encoded in Base64
             */
            @Suppress("UNUSED")
            fun fromRaw(raw: String): IMeasurementData? = Spectro2.fromRaw(raw)

        }

    }

}
