/*
 * Defines a read-only density result: a scan mode, a status standard with its label, an auto
 * index, and a value array of channel densities.
 */
package com.dalsatra.universalsdk

/**
 * Interface of the basic density data model.
 *
 */
interface IDensityData {

    /**
     * These constants are positions in value, ordered C, M, Y, K. For example,
     * value[DENSITY_CHANNEL_K] reads index 3.
     */
    companion object {
        /**
         * Cyan color density channel index.
         */
        const val DENSITY_CHANNEL_C = 0

        /**
         * Magenta color density channel index.
         */
        const val DENSITY_CHANNEL_M = 1

        /**
         * Yellow color density channel index.
         */
        const val DENSITY_CHANNEL_Y = 2

        /**
         * Key (black) color density channel index.
         */
        const val DENSITY_CHANNEL_K = 3
    }

    /**
     * Scan mode/data type for this density data.
     *
     * @see ScanMode
     */
    val mode: ScanMode

    /**
     * Gets CMYK results for target.
     * Indexes corresponding to defined [DENSITY_CHANNEL_C], etc. constants.
     */
    val value: DoubleArray

    /**
     * Status reference standard.
     */
    val status: DensityStatus

    /**
     * Status label reference string.
     */
    val statusLabel: String

    /**
     * AutoDensity index.
     */
    val autoIndex: Int

}
