/*
 * Wraps one XYZ measurement with its reference white and scan mode, and serves it as XYZ, Lab, Luv
 * or LCh. convertTo always recomputes from the untouched xyz array and overwrites the
 * currentValue/colorType pair that value and type read, so value reflects the last conversion.
 * compareTo converts both operands to CIELAB before calling a ColorUtils difference formula.
 */
package com.dalsatra.universalsdk

import com.dalsatra.universalsdk.IColorData.ColorDifferenceType
import com.dalsatra.universalsdk.IColorData.ColorType

/**
 * Holds color data and converts it between color spaces
 */
class ColorData(private val xyz: DoubleArray, override val reference: ReferenceWhite, override val mode: ScanMode = ScanMode.M2) : IColorData {
    /**
     * Starts as the same array as xyz, so before any conversion value reports XYZ and type reports
     * CIEXYZ.
     */
    private var currentValue: DoubleArray = xyz
    private var colorType: ColorType = ColorType.CIEXYZ

    override val type: ColorType
        get() = colorType

    override val value: DoubleArray
        get() = currentValue

    /**
     * Converts this instance to a different color space
     */
    override fun convertTo(type: ColorType): IColorData {
        // Every target is derived from xyz, never from currentValue, so repeated conversions do
        // not compound; LCh goes through Lab first.
        val result = when (type) {
            ColorType.CIEXYZ -> xyz
            ColorType.CIELAB -> ColorUtils.xyzToLab(xyz, reference.xyz)
            ColorType.CIELUV -> ColorUtils.xyzToLuv(xyz, reference.xyz)
            ColorType.CIELCH -> ColorUtils.labToLch(ColorUtils.xyzToLab(xyz, reference.xyz))
        }
        currentValue = result
        colorType = type
        return this
    }

    /**
     * Calculates the difference between two color values
     */
    override fun compareTo(other: IColorData, type: ColorDifferenceType): Double {
        // References are compared by identity, so two distinct reference objects give NaN instead
        // of a distance.
        if (this.reference !== other.reference) {
            return Double.NaN
        }
        return when (type) {
            // Each branch leaves both this and other switched to CIELAB after the comparison.
            ColorDifferenceType.CIE76 -> ColorUtils.deltaE76(this.convertTo(ColorType.CIELAB).value, other.convertTo(ColorType.CIELAB).value)
            ColorDifferenceType.CIE94G -> ColorUtils.deltaE94G(this.convertTo(ColorType.CIELAB).value, other.convertTo(ColorType.CIELAB).value)
            ColorDifferenceType.CIE94T -> ColorUtils.deltaE94T(this.convertTo(ColorType.CIELAB).value, other.convertTo(ColorType.CIELAB).value)
            ColorDifferenceType.CIE2000 -> ColorUtils.deltaE00(this.convertTo(ColorType.CIELAB).value, other.convertTo(ColorType.CIELAB).value)
            ColorDifferenceType.CMC1_1 -> ColorUtils.deltaECmc(this.convertTo(ColorType.CIELAB).value, other.convertTo(ColorType.CIELAB).value, 1.0, 1.0)
            ColorDifferenceType.CMC2_1 -> ColorUtils.deltaECmc(this.convertTo(ColorType.CIELAB).value, other.convertTo(ColorType.CIELAB).value, 2.0, 1.0)
        }
    }

    /**
     * Always computed from the original xyz, whatever type is current.
     */
    override val rgbValue: IntArray
        get() = ColorUtils.xyzToSrgb(xyz, reference.xyz)
}
