/*
 * Computes density readings once, at construction, from wavelength and reflectance arrays under a
 * chosen density status, and exposes them through value. getAutoIndex picks which channel to
 * report: index 3 for near-grey samples, otherwise the strongest channel.
 */
package com.dalsatra.universalsdk

/**
 * Holds density data calculated from spectral data
 */
class DensityData(lambda: IntArray, reflectance: FloatArray, override val mode: ScanMode = ScanMode.M2, override val status: DensityStatus = DensityStatus.T) : IDensityData {

    /**
     * Calculates the density of the reflectance and wavelength values
     */
    private val density: DoubleArray = ColorUtils.spectral10ToDensity(lambda, reflectance, status)

    override val value: DoubleArray
        get() = density

    override val statusLabel: String
        get() = status.fullName

    override val autoIndex: Int get() {
        //If the first three values are similar, use index 3
        val rgb = value.slice(0..2)
        val min = rgb.minOrNull() ?: Double.NaN
        val max = rgb.maxOrNull() ?: Double.NaN
        // For example, first values 0.9, 1.0 and 0.95 give 0.9 ≥ 0.82, so 3; values 0.5, 1.2 and
        // 0.8 give about 0.42, so the first index holding the overall maximum (here 1) is
        // returned, or -1 if none matches.
        return if ((min / max) >= GREY_THRESHOLD) {
            3
        } else {
            //Otherwise use the index of the highest value
            value.indices.firstOrNull { value[it] == (value.maxOrNull() ?: Double.NaN) } ?: -1
        }
    }

    companion object {
        const val GREY_THRESHOLD = 0.82
    }
}
