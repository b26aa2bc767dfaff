/*
 * Defines the common contract for one device measurement. Concrete readings supply the raw fields,
 * the spectral data and the per-reference-white color lookup, and the default methods derive
 * everything else from those. Every illuminant-and-observer overload turns its pair into a
 * ReferenceWhite through ReferenceWhite.select and delegates, so the reference-white versions are
 * the single path to color data. RGB values and Android color ints are built on CIEXYZ color data,
 * and density is built on the spectral data, so each comes back null when its source is missing.
 * The companion restores a measurement from its Base64 raw string by reading the device type from
 * the first decoded byte.
 */
package com.dalsatra.universalsdk

import android.graphics.Color
import android.util.Base64

interface IMeasurementData {

    /**
     * A type of device which created the object
     */
    val deviceType: DeviceType?

    /**
     * Encoded version of data, ready for storing or transfering.
     */
    val raw: String?

    /**
     * Scan mode which was active during the measurement
     */
    val mode: ScanMode?

    /**
     * This device reports true scan time?
     */
    val tReal: Boolean?

    /**
     * What was actual scan (integration) time of the measurement
     */
    val tScan: Float?

    /**
     * Is tile meaurement adjustment enabled
     */
    val tileEnabled: Boolean?

    /**
     * Is temp compensation
     */
    val tCompEnabled: Boolean?

    /**
     * Temperature of reference measurement (calibration) at the time of scan
     */
    val tRef: Float?

    /**
     * Device status at the time of measurement.
     */
    val status: Byte

    /**
     * Does this measurement provide spectral data, or only color data?
     */
    val providesSpectral: Boolean

    /**
     * Does this measurement provide density data?
     */
    val providesDensity: Boolean
        get() {
            // Density is computed from spectral reflectance, so by default it is available exactly
            // when spectral data is; an implementation may override this getter.
            return this.providesSpectral
        }

    /**
     * Does this measurement provide information about specific reference white used for calculations?
     *
     * @param reference Target ReferenceWhite enum value
     * @return is supported
     */
    fun providesColor(reference: ReferenceWhite): Boolean

    /**
     * Does this measurement provide information about specific reference white used for calculations?
     *
     * @param illuminant Target Illuminant enum value
     * @param observer   Target Observer enum value
     * @return is supported
     */
    fun providesColor(illuminant: Illuminant, observer: Observer): Boolean {
        // ReferenceWhite.select combines the pair into one reference white, so support is decided
        // solely by the single-argument overload.
        val referenceWhite = ReferenceWhite.select(illuminant, observer)
        return providesColor(referenceWhite)
    }

    /**
     * All supported reference whites
     * @return supported whites
     */
    val supportedReferences: Array<ReferenceWhite>
        get() {
            val supported = ArrayList<ReferenceWhite>()
            // Probes every ReferenceWhite in declaration order through providesColor; the returned
            // array keeps that order and is empty when no reference is supported.
            for (ref in ReferenceWhite.values()) {
                if (providesColor(ref)) {
                    supported.add(ref)
                }
            }
            return supported.toTypedArray()
        }

    /**
     * A reference to SpectralData object, or null if no spectral data is available in this measurement.
     */
    val spectralData: ISpectralData?

    /**
     * Get color data in specific standard reference white, or null if unavailable.
     *
     * @param reference Source ReferenceWhite enum value
     * @param type      Desired mathematical color space type
     * @return color data
     */
    fun toColorData(
        reference: ReferenceWhite = ReferenceWhite.D50_2,
        type: IColorData.ColorType = IColorData.ColorType.CIEXYZ
    ): IColorData?

    /**
     * Get color data in specific standard reference white, or null if unavailable.
     *
     * @param illuminant Target Illuminant enum value
     * @param observer   Target Observer enum value
     * @param type       Desired mathematical color space type
     * @return color data
     */
    fun toColorData(
        illuminant: Illuminant = Illuminant.D50,
        observer: Observer = Observer.CIE1931,
        type: IColorData.ColorType = IColorData.ColorType.CIEXYZ
    ): IColorData? {
        return toColorData(ReferenceWhite.select(illuminant, observer), type)
    }

    /**
     * Get sRGB value, in specific reference white type.
     * @param reference Target ReferenceWhite enum value
     * @return RGB components, or null if unavailable
     */
    fun toRgbValue(reference: ReferenceWhite = ReferenceWhite.D50_2): IntArray? {
        // CIEXYZ is always requested whatever type callers normally use, because the sRGB
        // conversion takes XYZ values plus the reference white's own XYZ white point; when no
        // color data exists for this reference the whole result is null.
        val colorData = toColorData(reference, IColorData.ColorType.CIEXYZ)
        return colorData?.let {
            ColorUtils.xyzToSrgb(it.value, reference.xyz)
        }
    }

    /**
     * Get sRGB value, in specific reference white type.
     * @param illuminant Target Illuminant enum value
     * @param observer   Target Observer enum value
     * @return RGB components, or null if unavailable
     */
    fun toRgbValue(
        illuminant: Illuminant = Illuminant.D50,
        observer: Observer = Observer.CIE1931
    ): IntArray? {
        return toRgbValue(ReferenceWhite.select(illuminant, observer))
    }

    /**
     * Get Android color int value, in specific reference white type.
     * @param reference Target ReferenceWhite enum value
     * @return color int, or null if unavailable
     */
    fun toColorInt(reference: ReferenceWhite = ReferenceWhite.D50_2): Int? {
        // Relies on toRgbValue returning at least three components; Color.rgb packs them as an
        // opaque ARGB int without clamping, so each component is expected to lie in 0..255.
        val _rgb = toRgbValue(reference)
        val rgb = _rgb ?: return null

        return Color.rgb(rgb[0], rgb[1], rgb[2])
    }

    /**
     * Get Android color int value, in specific reference white type.
     * @param illuminant Target Illuminant enum value
     * @param observer   Target Observer enum value
     * @return color int, or null if unavailable
     */
    fun toColorInt(
        illuminant: Illuminant = Illuminant.D50,
        observer: Observer = Observer.CIE1931
    ): Int? {
        return toColorInt(ReferenceWhite.select(illuminant, observer))
    }

    /**
     * Get density data from the spectral data, or null if no spectral data is available.
     *
     * @param status Target DensityStatus
     * @return density data
     */
    fun toDensityData(status: DensityStatus = DensityStatus.T): IDensityData? {
        // Null when the measurement carries no spectral data; otherwise the spectral object
        // computes density for the requested status, which defaults to T.
        return spectralData?.toDensityData(status)
    }

    companion object {
        /**
         * Create Measurement Data from raw string
         *
         * @param raw Encoded measurement
         * @return A reference to [IMeasurementData] object, if successful, else null
         */
        fun fromRaw(raw: String): IMeasurementData? {
            // The raw string must be Base64 without line wraps; Android's Base64.decode throws
            // IllegalArgumentException for malformed input, which gives null here.
            val decoded = try { Base64.decode(raw, Base64.NO_WRAP) } catch (e: IllegalArgumentException) { null } ?: return null
            var measurement: IMeasurementData? = null
            // Only the first decoded byte identifies the device type, so empty data gives null;
            // the original string, not the decoded bytes, is passed on to the matching subtype
            // parser.
            when (DeviceType.findByByte(decoded.firstOrNull() ?: return null)) {
                DeviceType.MINI -> measurement = MeasurementData.Mini.fromRaw(raw)

                DeviceType.MINI2 -> measurement = MeasurementData.Mini2.fromRaw(raw)

                DeviceType.MINI3 -> measurement = MeasurementData.Mini3.fromRaw(raw)

                DeviceType.PRO -> measurement = MeasurementData.Pro.fromRaw(raw)

                DeviceType.PRO2 -> measurement = MeasurementData.Pro2.fromRaw(raw)

                DeviceType.QC -> measurement = MeasurementData.QC.fromRaw(raw)

                DeviceType.SPECTRO2 -> measurement = MeasurementData.Spectro2.fromRaw(raw)

                DeviceType.SPECTROL -> measurement = MeasurementData.SpectroL.fromRaw(raw)

                else -> {}
            }

            // Null when the device type byte matches none of the listed types, or when the chosen
            // subtype parser itself returns null.
            return measurement
        }
    }
}
