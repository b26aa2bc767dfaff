/*
 * Describes a spectral reflectance curve sampled at a set of wavelengths, together with the scan
 * mode it was taken in. Implementations provide the samples, interpolation and the reference-white
 * conversions to RGB and color data. The default methods add illuminant-and-observer overloads
 * that resolve a ReferenceWhite and delegate. They also add an Android color int built from the
 * RGB result, and density data built directly from the samples.
 */
package com.dalsatra.universalsdk

import android.graphics.Color

/**
 * lambda and value are parallel arrays: value[i] is the reflectance at wavelength lambda[i], so
 * both must have the same length for interpolation and density to line up.
 */
interface ISpectralData {

    /**
     *
     * Lambda points.
     * Lambda values can be mapped to relevant value() entries.
     * @return An integer array containing lambda values..
     */
    val lambda: IntArray

    /**
     * Value of Spectral reflectivity
     *
     *
     * Positions reference lambda().
     * @return A float array containing spectral reflectivity values
     */
    val value: FloatArray

    /**
     * The raw data interval
     *
     * @return interval value
     */
    val interval: Int

    /**
     *
     * Color Measurement Mode
     *
     * @return mode
     */
    val mode: ScanMode

    /**
     * Interpolate the spectral data at a target lambda.
     *
     * @param lT Target lambda
     * @return interpolated value at the target
     */
    fun interpolate(lT: Float): Float

    /**
     * Get sRGB value, in specific reference white type.
     *
     * @param reference Target ReferenceWhite enum value
     * @return RGB components, or null if unavailable
     */
    fun toRgbValue(reference: ReferenceWhite = ReferenceWhite.D50_2): IntArray?

    /**
     * Get sRGB value, in specific reference white type.
     *
     * @param illuminant Target Illuminant enum value
     * @param observer   Target Observer enum value
     * @return RGB components, or null if unavailable
     */
    fun toRgbValue(
        illuminant: Illuminant = Illuminant.D50,
        observer: Observer = Observer.CIE1931
    ): IntArray? {
        // Resolves the pair to one ReferenceWhite, so implementations need only provide the
        // reference-white version.
        return toRgbValue(ReferenceWhite.select(illuminant, observer))
    }

    /**
     * Get Android color int value, in specific reference white type.
     *
     * @param reference Target ReferenceWhite enum value
     * @return color int, or null if unavailable
     */
    fun toColorInt(reference: ReferenceWhite = ReferenceWhite.D50_2): Int? {
        // Same packing as the measurement-level version: a null RGB result passes through as null,
        // otherwise the first three components become an opaque ARGB int without clamping.
        val _rgb = toRgbValue(reference)
        val rgb = _rgb ?: return null

        return Color.rgb(rgb[0], rgb[1], rgb[2])
    }

    /**
     * Get Android color int value, in specific reference white type.
     *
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
     * Get color data in specific standard reference white, or null if unavailable.
     *
     * @param reference Target ReferenceWhite enum value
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
        // Keeps the requested color type and only replaces the illuminant and observer with their
        // combined reference white.
        return toColorData(ReferenceWhite.select(illuminant, observer), type)
    }

    /**
     * Get density data object.
     *
     * @param status Target DensityStatus
     * @return density data
     */
    fun toDensityData(status: DensityStatus = DensityStatus.T): IDensityData {
        // Unlike the measurement-level version this never returns null; a new DensityData is built
        // on every call from the current wavelengths, reflectances and mode plus the requested
        // status.
        return DensityData(lambda, value, mode, status)
    }
}
