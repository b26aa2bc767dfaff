package com.dalsatra.universalsdk

import android.graphics.Color

/**
 * Interface of the basic color data model.
 *
 */
interface IColorData {

    /**
     * Enum describing which kind of calculation should be applied to a color difference.
     */
    enum class ColorDifferenceType {
        /**
         * CIE76 delta E formula.
         */
        CIE76,

        /**
         * CIE94 delta E formula for graphic arts.
         */
        CIE94G,

        /**
         * CIE94 delta E formula for textiles.
         */
        CIE94T,

        /**
         * CIEDE2000 delta E formula.
         */
        CIE2000,

        /**
         * CMC l:c delta E formula with 1:1 weighting.
         */
        CMC1_1,

        /**
         * CMC l:c delta E formula with 2:1 weighting.
         */
        CMC2_1
    }

    /**
     * Enum describing color types that allow forced recalculation of the original values.
     */
    enum class ColorType {
        /**
         * CIEXYZ color values.
         */
        CIEXYZ,

        /**
         * LAB* color values based on the CIEXYZ color space.
         */
        CIELAB,

        /**
         * LChab* referential polar values based on the LAB* color space.
         */
        CIELCH,

        /**
         * CIELUV color values.
         */
        CIELUV
    }

    /**
     * Scan mode/data type for this color data.
     *
     * @see ScanMode
     */
    val mode: ScanMode

    /**
     * Original reference illuminant/observer.
     *
     * @see ReferenceWhite
     */
    val reference: ReferenceWhite

    /**
     * Original reference color type.
     *
     * @see ColorType
     */
    val type: ColorType

    /**
     * RGB color value.
     */
    val rgbValue: IntArray

    /**
     * Packs the RGB value into an Android color int.
     *
     * @return Color int
     */
    val colorInt: Int
        get() = Color.rgb(rgbValue[0], rgbValue[1], rgbValue[2])

    /**
     * Original color value depending on the color type.
     */
    val value: DoubleArray

    /**
     * Method used for comparing two sets of color datas.
     *
     * Calculates the Delta E between this and other color data for the specified type.
     * These values can be compared only for color data within the same reference type!
     *
     * @param other Other color data to compare to
     * @param type Color difference formula
     */
    fun compareTo(
        other: IColorData,
        type: ColorDifferenceType = ColorDifferenceType.CIE2000
    ): Double

    /**
     * Converts color data to a different color type.
     */
    fun convertTo(type: ColorType): IColorData
}
