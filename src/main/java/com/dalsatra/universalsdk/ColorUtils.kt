/*
 * Provides stateless color-science helpers: color differences between Lab triples, conversions
 * among Lab, LCh, Luv, XYZ, linear RGB and 8-bit sRGB, Bradford white-point adaptation,
 * table-driven CMYK conversion, and reduction of 10 nm reflectance spectra to densities or XYZ.
 * The RGB conversions build a primaries matrix, apply it or its inverse, and wrap it with adaptXyz
 * between the RGB white and the caller's white; sRGB adds its transfer curve on top. The CMYK
 * methods that take a Context parse space-separated tables from raw resources on every call, then
 * hand them to overloads that interpolate through encoded Lab and XYZ relative to D50. Most public
 * methods answer a wrongly sized array with an empty or zero-filled array rather than throwing.
 */
package com.dalsatra.universalsdk

import android.content.Context
import com.dalsatra.universalsdk.internal.SpectralWeightsDensity10
import com.dalsatra.universalsdk.internal.SpectralWeightsXyz10
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A utility class
 *
 */
class ColorUtils {
    /**
     * All members sit in the companion object, so callers use ColorUtils.method(...) and no
     * instance state exists between calls.
     */
    companion object {
        /**
         * Calculates Delta E 76 between two CIE Lab colors
         *
         * @param lab1 First CIE Lab color
         * @param lab2 Second CIE Lab color
         * @return Delta E between the two Lab colors
         */
        fun deltaE76(lab1: DoubleArray, lab2: DoubleArray): Double {
            // Any array other than length 3 yields NaN, so a caller can detect bad input without
            // catching an exception.
            if (lab1.size != 3 || lab2.size != 3)
                return Double.NaN

            var de = 0.0

            // Euclidean distance over L*, a*, b*. For (50, 0, 0) and (53, 4, 0) the squares 9 + 16
            // + 0 sum to 25 and the result is 5; argument order does not matter.
            for (i in lab1.indices)
                de += (lab2[i] - lab1[i]).pow(2)

            return sqrt(de)
        }

        /**
         * Calculates Delta E 94 between two L\*a\*b\* colors
         *
         * @param lab1        First L\*a\*b\* color
         * @param lab2        Second L\*a\*b\* color
         * @param kL          Parameter adjusting importance of luminance/lightness
         * @param k1          Parameter adjusting importance of saturation/chroma
         * @param k2          Parameter adjusting importance of hue
         * @return difference between colors (dE)
         */
        fun deltaE94(lab1: DoubleArray, lab2: DoubleArray, kL: Double, k1: Double, k2: Double): Double {
            if (lab1.size != 3 || lab2.size != 3)
                return Double.NaN

            // Differences are lab1 minus lab2; their signs do not matter because every term is
            // squared below.
            val dL = lab1[0] - lab2[0]
            val da = lab1[1] - lab2[1]
            val db = lab1[2] - lab2[2]

            // Chroma of each color is the length of its (a*, b*) vector.
            val c1 = sqrt(lab1[1].pow(2) + lab1[2].pow(2))
            val c2 = sqrt(lab2[1].pow(2) + lab2[2].pow(2))
            val dC = c1 - c2

            // squared hue difference
            val dH = da.pow(2) + db.pow(2) - dC.pow(2)
            // dH above already holds the squared hue difference, so the return adds dH / sH²
            // without squaring it again. sL is fixed at 1, so only kL divides the lightness term.
            val sL = 1.0
            // Both weights use only c1, the chroma of lab1, so lab1 acts as the reference and
            // swapping the arguments can change the result. With deltaE94G and lab1 = (50, 30,
            // 40): c1 = 50, sC = 1 + 0.045·50 = 3.25, sH = 1 + 0.015·50 = 1.75.
            val sC = 1.0 + k1 * c1
            val sH = 1.0 + k2 * c1

            // The chroma and hue terms divide by a fixed 1.0, so kL is the only parametric
            // divisor; k1 and k2 act solely through sC and sH.
            return sqrt((dL / (sL * kL)).pow(2) +
                    (dC / (sC * 1.0)).pow(2) + dH / (sH * 1.0).pow(2))
        }

        /**
         * Delta E 94 (graphic arts)
         * Default parameters for graphic arts applications kL = 1, k1 = 0.045 , k2 = 0.015<br></br>
         */
        fun deltaE94G(lab1: DoubleArray, lab2: DoubleArray): Double {
            // Passes kL = 1, k1 = 0.045 and k2 = 0.015 straight to deltaE94.
            return deltaE94(lab1, lab2, 1.0, 0.045, 0.015)
        }

        /**
         * Delta E 94 (textiles)
         * Default parameters for textiles applications kL = 2, k1 = 0.048 , k2 = 0.014<br></br>
         */
        fun deltaE94T(lab1: DoubleArray, lab2: DoubleArray): Double {
            // kL = 2 halves the contribution of a lightness difference compared with deltaE94G.
            return deltaE94(lab1, lab2, 2.0, 0.048, 0.014)
        }


        /**
         * Calculate difference between two L\*a\*b\* colors using Delta E 2000
         *
         * @param lab1 First L\*a\*b\* color
         * @param lab2 Second L\*a\*b\* color
         * @param kL   Parameter adjusting importance of luminance/lightness
         * @param kC   Parameter adjusting importance of saturation/chroma
         * @param kH   Parameter adjusting importance of hue
         * @return difference between colors (dE)
         */
        fun deltaE00(lab1: DoubleArray, lab2: DoubleArray, kL: Double = 1.0, kC: Double = 1.0, kH: Double = 1.0): Double {

            // calculate C*1, C*2, C*bar
            val c1 = sqrt(lab1[1].pow(2) + lab1[2].pow(2))
            // Indices 0 to 2 of both arrays are read directly, so callers must pass at least three
            // elements. Swapping the arguments flips the signs of dL, dC and dH together, which
            // leaves every squared term and the rt product unchanged.
            val c2 = sqrt(lab2[1].pow(2) + lab2[2].pow(2))
            // cBar is the mean of the original chromas and drives the a* rescaling below.
            val cBar = (c1 + c2) / 2.0

            // calculate a'1, a'2
            val ap1 = lab1[1] * (1 + 1 / 2.0 * (1 - sqrt(cBar.pow(7) /
                    (cBar.pow(7) + 25.0.pow(7)))))
            // Both a* values get the same factor 1 + (1 − sqrt(cBar⁷ / (cBar⁷ + 25⁷))) / 2, which
            // is 1.5 when cBar is 0 and approaches 1 as cBar grows; b* is never rescaled.
            val ap2 = lab2[1] * (1 + 1 / 2.0 * (1 - sqrt(cBar.pow(7) /
                    (cBar.pow(7) + 25.0.pow(7)))))

            // calculate C'1, C'2
            val cp1 = sqrt(ap1.pow(2) + lab1[2].pow(2))
            // Chroma is recomputed from the rescaled a' and the original b*.
            val cp2 = sqrt(ap2.pow(2) + lab2[2].pow(2))

            // calculate h'1, h'2
            var hp1 = atan2(lab1[2], ap1)
            // atan2 returns −π..π; negative hues are shifted into 0..2π.
            if (hp1 < 0)
                hp1 += 2 * Math.PI
            // When a' and b* are both zero the hue is forced to 0, because atan2 of signed zeros
            // can return π. Later steps rely on a zero-chroma color having hue 0.
            if (abs(ap1) + Math.abs(lab1[2]) == 0.0) hp1 = 0.0

            var hp2 = atan2(lab2[2], ap2)

            if (hp2 < 0)
                hp2 += 2 * Math.PI
            if (abs(ap2) + Math.abs(lab2[2]) == 0.0) hp2 = 0.0


            // calculate dL, dC, dH
            // dL = L*2 - L*1
            val dL = lab2[0] - lab1[0]
            // dC = C'2 - C'1
            val dC = cp2 - cp1
            // calculate dH
            // dhp = hp2 - hp1
            var dhp = hp2 - hp1
            // Wraps the hue difference into −π..π: h1 = 10°, h2 = 350° gives 340°, reduced to
            // −20°.
            if (dhp > Math.PI) {
                dhp -= 2 * Math.PI
            } else if (dhp < -Math.PI) {
                dhp += 2 * Math.PI
            }

            // A zero chroma on either side leaves hue undefined, so the hue difference is taken as
            // 0.
            if (cp1 * cp2 == 0.0) {
                dhp = 0.0
            }

            // dH = 2 sqrt(C'1 * C'2)sin(dh/2)
            val dH = 2 * sqrt(cp1 * cp2) * sin(dhp / 2.0)

            // calculate L'bar, C'bar, h'bar
            val lBar = (lab1[0] + lab2[0]) / 2.0
            // The means of lightness and of the rescaled chromas feed the SL, SC and SH weights
            // below.
            val cpBar = (cp1 + cp2) / 2.0

            var hpBar = (hp1 + hp2) / 2.0

            // Hues more than π apart would average to the wrong side of the circle; subtracting π,
            // then adding 2π if negative, gives the mean across the 0/2π seam. 10° and 350°
            // average to 180°, then become 0°.
            if (Math.abs(hp1 - hp2) > Math.PI) hpBar -= Math.PI

            if (hpBar < 0) {
                hpBar += 2 * Math.PI
            }

            // With a zero chroma the mean hue is the plain sum; one of the two hues was set to 0
            // earlier, so the sum equals the other color's hue.
            if (cp1 * cp2 == 0.0)
                hpBar = hp1 + hp2

            // calculate T
            val t = 1 - 0.17 * cos(hpBar - Math.PI / 6) +
                    0.24 * cos(2 * hpBar) + 0.32 * cos(3 * hpBar + Math.PI / 30) -
                    0.2 * cos(4 * hpBar - 63.0 / 180 * Math.PI)
            // calculate RC
            val rc = 2 * sqrt(cpBar.pow(7) / (cpBar.pow(7) + 25.0.pow(7)))

            // calculate SL, SC, SH, RT
            val sl = 1 + 0.015 * (lBar - 50.0).pow(2) / sqrt(20 + (lBar - 50.0).pow(2))

            // SL is 1 at lBar = 50 and grows with distance from 50; SC grows with mean chroma, and
            // SH also varies with hue through t.
            val sc = 1 + 0.045 * cpBar
            val sh = 1 + 0.015 * cpBar * t


            // The rotation angle peaks at π/6 when hpBar is 275° and falls off as a Gaussian with
            // width 25°; hpBar is converted to degrees only for this exponent.
            val dthetaRadians = Math.PI / 6 * exp(-1.0 * Math.pow((180 / Math.PI * hpBar - 275) / 25.0, 2.0))
            // θ lies in 0..π/6 and rc is non-negative, so rt is never positive; it matters only
            // near the 275° hue region where θ is large.
            val  rt = -sin(2 * dthetaRadians) * rc

            // Each difference is divided by its weight and parametric factor; the final term adds
            // the rotation product of the scaled chroma and hue differences.
            val de = sqrt((dL / (kL * sl)).pow(2) + (dC / (sc * kC)).pow(2) + (dH / (sh * kH)).pow(2) + rt * (dC / (sc * kC)) * (dH / (sh * kH)))

            return de
        }


        /** Calculate difference between two L\*a\*b\* colors using CMC colour difference
         *
         * @param lab1 First L\*a\*b\* color
         * @param lab2 Second L\*a\*b\* color
         * @param l    Parameter adjusting importance of luminance/lightness
         * @param c    Parameter adjusting importance of saturation/chroma
         * @return difference between colors (dE_cmc)
         */
        fun deltaECmc(lab1: DoubleArray, lab2: DoubleArray, l: Double, c: Double): Double {
            // Any array other than length 3 yields NaN, matching deltaE76 and deltaE94.
            if (lab1.size != 3 || lab2.size != 3)
                return Double.NaN

            // Differences are lab1 minus lab2; only their squares are used.
            val dL = lab1[0] - lab2[0]
            val da = lab1[1] - lab2[1]
            val db = lab1[2] - lab2[2]

            // As in deltaE94, dH below is the squared hue difference and all weights come from
            // lab1, so lab1 is the reference and the result is not symmetric.
            val c1 = sqrt(lab1[1].pow(2) + lab1[2].pow(2))
            val c2 = sqrt(lab2[1].pow(2) + lab2[2].pow(2))
            val dC = c1 - c2

            // squared hue difference
            val dH = da.pow(2) + db.pow(2) - dC.pow(2)

            // Hue of lab1 in radians, mapped into 0..2π before the band test.
            var h1 = atan2(lab1[2], lab1[1])

            h1 = if(h1 >= 0) {
                h1
            } else {
                h1 + 2 * Math.PI
            }

            // f = sqrt(C⁴ / (C⁴ + 1900)) blends t into sh: at c1 = 0, f is 0 and sh equals sc; for
            // large chroma f approaches 1 and sh approaches sc·t.
            val f = sqrt(c1.pow(4) / (c1.pow(4) + 1900))
            var t = 0.0

            // Hues from 164° to 345°, both bounds inclusive, use the 0.56 form; all other hues use
            // the 0.36 form.
            t = if (h1 >= Math.toRadians(164.0) && h1 <= Math.toRadians(345.0)) {
                0.56 + abs(0.2 * cos(h1 + Math.toRadians(168.0)))
            } else {
                0.36 + abs(0.4 * cos(h1 + Math.toRadians(35.0)))
            }

            // Below L* 16 a constant 0.511 replaces the rational formula. At L* = 50 the formula
            // gives 2.04875 / 1.8825 ≈ 1.088.
            val sl = if(lab1[0] < 16) {
                0.511
            } else {
                0.040975 * lab1[0] / (1 + 0.01765 * lab1[0])
            }

            val sc = 0.0638 * c1 / (1.0 + 0.0131 * c1) + 0.638
            val sh = sc * (f * t + 1.0 - f)

            // l and c divide only the lightness and chroma terms; the hue term has no parametric
            // factor.
            return sqrt((dL / (sl * l)).pow(2) + (dC / (sc * c)).pow(2) + dH / sh.pow(2))

        }



        /**
         * Converts CIE Lab to CIE LCh.
         *
         * @param labIn CIE Lab array, order L\*a\*b\* (size 3)
         * @return CIE LCh array in order L\*, C*~ab<sub>(n)</sub>, h<sub>ab</sub> (size 3, hue in degrees)
         */
        fun labToLch(labIn: DoubleArray): DoubleArray {
            // A wrongly sized input yields an empty array.
            if (labIn.size != 3) {
                return doubleArrayOf()
            }

            val l:Double = labIn[0]
            val c: Double = sqrt(labIn[1].pow(2) + labIn[2].pow(2))
            // Hue is computed in radians, shifted into [0, 2π), then converted to degrees. (50, 3,
            // −4) gives C = 5 and h ≈ −0.927 rad, shifted to 5.356 rad, about 306.87°.
            var h: Double = atan2(labIn[2], labIn[1])

            if (h < 0) {
                h += 2 * Math.PI
            } else if (h >= 2 * Math.PI) {
                h -= 2 * Math.PI
            }

            val result = doubleArrayOf(l,c,Math.toDegrees(h))

            return result
        }

        /**
         * Converts CIE L\*u\*v\* to CIE LCh.
         *
         * @param luvIn CIE L\*u\*v\* array in order L\*u\*v\* (size 3)
         * @return CIE LCh array in order L\*, C\*~uv<sub>(n)</sub>, h<sub>uv</sub> (size 3, hue in degrees)
         */
        fun luvToLch(luvIn: DoubleArray): DoubleArray {
            // u* and v* are handled exactly like a* and b*, so the same polar conversion applies
            // unchanged.
            return labToLch(luvIn)
        }

        /**
         * Converts CIE LCh to CIE Lab.
         *
         * @param lchIn CIE LCh array in order L\*, C\*~ab<sub>(n)</sub>, h<sub>ab</sub> (size 3, degrees for hue)
         * @return CIE Lab array, order L\*a\*b\* (size 3)
         */
        fun lchToLab(lchIn: DoubleArray): DoubleArray {
            // A wrongly sized input yields an empty array.
            if (lchIn.size != 3)
                return doubleArrayOf()

            // Hue is read in degrees; this inverts labToLch, so (50, 5, 306.87) returns about (50,
            // 3, −4).
            val a: Double = lchIn[1] * cos(Math.toRadians(lchIn[2]))
            val b: Double = lchIn[1] * sin(Math.toRadians(lchIn[2]))

            val result = doubleArrayOf(lchIn[0], a, b)

            return result
        }

        /**
         * Converts CIE LCh to CIE L\*u\*v\*. (Equivalent to [lchToLab])
         *
         * @param lchIn CIE LCh array in order L\*, C\*~uv<sub>(n)</sub>, h<sub>uv</sub> (size 3, degrees for hue)
         * @return CIE L\*u\*v\* array in order L\*u\*v\* (size 3)
         */
        fun lchToLuv(lchIn: DoubleArray): DoubleArray {
            // u* and v* are treated like a* and b*, so the Lab conversion is reused unchanged.
            return lchToLab(lchIn)
        }

        /**
         * Converts CIE Lab to CIE XYZ.
         *
         * @param lab CIE Lab color, order L\*a\*b\* (size 3)
         * @param xyzRef Reference white (size 3)
         * @return CIE XYZ array in order XYZ (size 3)
         */
        fun labToXyz(lab: DoubleArray, xyzRef: DoubleArray): DoubleArray {
            // A wrongly sized input or white yields an empty array.
            if (lab.size != 3 || xyzRef.size != 3) {
                return doubleArrayOf()
            }

            var fx: Double
            var fy: Double
            var fz: Double

            fy = (lab[0] + 16) / 116
            fx = fy + lab[1] / 500
            fz = fy - lab[2] / 200

            // 216/24389 is the CIE ε; below it the cube is replaced by the linear segment using κ
            // = 24389/27.
            val x: Double = if (fx.pow(3) > 216.0 / 24389.0) {
                fx.pow(3)
            } else {
                (116 * fx - 16) / (24389.0 / 27)
            }

            // Y tests L* > 8, which equals κ·ε, instead of testing the cube. L* = 5 gives y = 5 /
            // 903.3 ≈ 0.00554.
            val y: Double = if (lab[0] > 8) {
                fy.pow(3)
            } else {
                lab[0] / (24389.0 / 27)
            }

            val z: Double = if (fz.pow(3) > 216.0 / 24389.0) {
                fz.pow(3)
            } else {
                (116 * fz - 16) / (24389.0 / 27)
            }

            // The relative values are multiplied by the white, so the output scale follows xyzRef.
            // L* = 100 with a* = b* = 0 returns xyzRef itself.
            val result = doubleArrayOf(x * xyzRef[0], y * xyzRef[1], z * xyzRef[2])

            return result
        }

        /**
         * Converts CIE L\*u\*v\* to CIE XYZ.
         *
         * @param luvIn CIE L\*u\*v\* array in order L\*u\*v\* (size 3)
         * @param xyzRef Reference white (size 3)
         * @return CIE XYZ array in order XYZ (size 3)
         */
        fun luvToXyz(luvIn: DoubleArray, xyzRef: DoubleArray): DoubleArray {
            // No size check is made; luvIn and xyzRef are read at indices 0 to 2 directly. Y is
            // filled first because X and Z are derived from it.
            val result = doubleArrayOf(0.0, 0.0, 0.0)

            // u' and v' chromaticities of the reference white, used to undo the u*, v* offsets.
            val uRef = 4 * xyzRef[0] / (xyzRef[0] + 15 * xyzRef[1] + 3 * xyzRef[2])
            val vRef = 9 * xyzRef[1] / (xyzRef[0] + 15 * xyzRef[1] + 3 * xyzRef[2])

            // Y is relative to a white with Y = 1 and is not multiplied by xyzRef[1], so L* = 100
            // gives Y = 1 whatever the scale of xyzRef.
            if (luvIn[0] > 8) {
                result[1] = ((luvIn[0] + 16) / 116).pow(3)
            } else {
                result[1] = luvIn[0] / (24389.0 / 27)
            }

            // a, b and d are the coefficients of X = (d − b) / (a + 1/3) and Z = X·a + b, which
            // recover X and Z from Y and the u*, v* offsets.
            val a = (52 * luvIn[0] / (luvIn[1] + 13 * luvIn[0] * uRef) - 1) / 3
            val b = -5 * result[1]
            val d = (39 * luvIn[0] / (luvIn[2] + 13 * luvIn[0] * vRef) - 5) * result[1]

            result[0] = (d - b) / (a + 1.0 / 3.0)
            result[2] = result[0] * a + b

            return result
        }

        /**
         * Converts CIE XYZ to CIE Lab.
         *
         * @param xyz CIE XYZ array in order XYZ: (size 3)
         * @param xyzRef Reference white (size 3)
         * @return CIE L\*a\*b\* array in order L\*a\*b\* (size 3)
         */
        fun xyzToLab(xyz: DoubleArray, xyzRef: DoubleArray): DoubleArray{
            // A wrongly sized input or white yields an empty array.
            if (xyz.size != 3 || xyzRef.size != 3) {
                return doubleArrayOf()
            }

            val rfrac = DoubleArray(3)
            val lab = DoubleArray(3)
            val fxyz = DoubleArray(3)

            for (i in xyz.indices)	{
                // Each component is divided by the matching white component. xyz equal to xyzRef
                // gives ratios of 1, f = 1 and Lab (100, 0, 0).
                rfrac[i] = xyz[i] / xyzRef[i]
            }

            for (i in rfrac.indices) {
                // Ratios above ε use the cube root; the rest use the linear segment, which keeps
                // the curve continuous near black.
                if (rfrac[i] > 216.0 / 24389.0) {
                    fxyz[i] = rfrac[i].pow(1.0 / 3.0)
                } else {
                    fxyz[i] = (24389.0 / 27 * rfrac[i] + 16) / 116
                }
            }


            // L* depends only on the Y channel, a* on X against Y, and b* on Y against Z.
            lab[0] = 116 * fxyz[1] - 16
            lab[1] = 500 * (fxyz[0] - fxyz[1])
            lab[2] = 200 * (fxyz[1] - fxyz[2])

            return lab
        }

        /**
         * Converts CIE XYZ to CIE L\*u\*v\*.
         *
         * @param xyzIn CIE XYZ array in order XYZ: (size 3)
         * @param xyzRef Reference white (size 3)
         * @return CIE L\*u\*v\* array in order L\*u\*v\* (size 3)
         */
        fun xyzToLuv(xyzIn: DoubleArray, xyzRef: DoubleArray): DoubleArray {
            // No size check is made; indices 0 to 2 of both arrays are read directly.
            val result = DoubleArray(3)

            // u' and v' chromaticities of the sample, from the denominator X + 15Y + 3Z.
            val varU = 4.0 * xyzIn[0] / (xyzIn[0] + 15.0 * xyzIn[1] + 3.0 * xyzIn[2])
            val varV = 9.0 * xyzIn[1] / (xyzIn[0] + 15.0 * xyzIn[1] + 3.0 * xyzIn[2])

            val varuRef = 4.0 * xyzRef[0] / (xyzRef[0] + 15.0 * xyzRef[1] + 3.0 * xyzRef[2])
            val varvRef = 9.0 * xyzRef[1] / (xyzRef[0] + 15.0 * xyzRef[1] + 3.0 * xyzRef[2])

            // yr is Y relative to the white's Y; the branch at ε chooses between the cube-root
            // form and the linear κ·yr form.
            val yr = xyzIn[1] / xyzRef[1]

            if (yr > 216.0 / 24389.0) {
                result[0] = 116.0 * yr.pow(1.0 / 3.0) - 16.0
            } else {
                result[0] = 24389.0 / 27.0 * yr
            }


            // u* and v* are 13·L* times the sample's chromaticity offset from the white, so they
            // are 0 whenever the sample shares the white's chromaticity.
            result[1] = (13 * result[0] * (varU - varuRef))
            result[2] = (13 * result[0] * (varV - varvRef))

            return result
        }

        /**
         * Converts RGB to CIE XYZ.
         *
         * Output is adapted to the reference white [refOut].
         *
         * @param rgbIn RGB color (size 3, values on scale 0 to 1)
         * @param redChromaticity RGB red primary x and y coordinates (size 2)
         * @param greenChromaticity RGB green primary x and y coordinates (size 2)
         * @param blueChromaticity RGB blue primary x and y coordinates (size 2)
         * @param whiteChromaticity RGB reference white (size 2)
         * @param refOut Reference white (size 3)
         * @return CIE XYZ array in order XYZ (size 3)
         */
        fun rgbToXyz(
            rgbIn: DoubleArray,
            redChromaticity: DoubleArray,
            greenChromaticity: DoubleArray,
            blueChromaticity: DoubleArray,
            whiteChromaticity: DoubleArray,
            refOut: DoubleArray
        ): DoubleArray {
            // Bad sizes yield (0, 0, 0), not an empty array.
            if (rgbIn.size != 3 || refOut.size != 3 || redChromaticity.size != 2 || greenChromaticity.size != 2 || blueChromaticity.size != 2 || whiteChromaticity.size != 2) {
                return DoubleArray(3)
            }

            // Converts the RGB white's xy to XYZ with Y = 1, the scale rgbToXyzMatrix produces, so
            // RGB (1, 1, 1) maps to this vector before adaptation. D65 with x = 0.3127, y = 0.3290
            // gives about (0.9505, 1, 1.0891).
            val xyzWp = doubleArrayOf(whiteChromaticity[0] / whiteChromaticity[1], 1.0, (1 - whiteChromaticity[0] - whiteChromaticity[1]) / whiteChromaticity[1])

            // rgbIn is used as linear RGB, with no transfer curve applied here. It is mapped to
            // XYZ by the primaries matrix, then adapted from the RGB white to refOut. The output
            // scale follows refOut: a refOut with Y = 100 yields values on 0..100.
            val xyz = adaptXyz(
                multiplyMatrixVector(
                    rgbToXyzMatrix(
                        redChromaticity,
                        greenChromaticity,
                        blueChromaticity,
                        whiteChromaticity
                    ), rgbIn
                ), xyzWp, refOut
            )

            return xyz
        }

        /**
         * Converts sRGB to CIE XYZ.
         *
         * Output is adapted to the reference white [refOut].
         *
         * @param sRgb sRGB color (size 3, values on scale 0 to 255)
         * @param refOut Reference white (size 3)
         * @return CIE XYZ array in order XYZ (size 3)
         */
        fun sRgbToXyz(sRgb: IntArray, refOut: DoubleArray): DoubleArray {
            // A wrongly sized input or white yields an empty array.
            if (sRgb.size != 3 || refOut.size != 3) {
                return doubleArrayOf()
            }

            // The sRGB primaries as CIE xy.
            val red = doubleArrayOf(0.64, 0.33)
            val green = doubleArrayOf(0.30, 0.60)
            val blue = doubleArrayOf(0.15, 0.06)

            // The white's xy is taken from ReferenceWhite.D65_2 as X/(X+Y+Z) and Y/(X+Y+Z). If
            // that array is not size 3, wp stays empty and rgbToXyz's size check returns (0, 0,
            // 0).
            val whiteXyz: DoubleArray = ReferenceWhite.D65_2.xyz

            val wp = if (whiteXyz.size != 3) {
                doubleArrayOf()
            } else {
                doubleArrayOf(
                    whiteXyz[0] / (whiteXyz[0] + whiteXyz[1] + whiteXyz[2]),
                    whiteXyz[1] / (whiteXyz[0] + whiteXyz[1] + whiteXyz[2])
                )
            }

            val srgb = DoubleArray(3)
            for (i in 0..2) {
                // Each 0..255 channel is scaled to 0..1 and linearized by the sRGB curve. 255
                // gives 1.0; 128 gives 0.502, then about 0.216; 10 gives 0.0392, below 0.04045,
                // which divides to about 0.00304. Values outside 0..255 are not clamped.
                srgb[i] = sRgb[i] / 255.0
                if (srgb[i] > 0.04045) {
                    srgb[i] = ((srgb[i] + 0.055) / 1.055).pow(2.4)
                } else {
                    srgb[i] = srgb[i] / 12.92
                }
            }

            val result = rgbToXyz(srgb, red, green, blue, wp, refOut)

            return result
        }

        /**
         * Converts CIE XYZ to RGB.
         *
         * The input is adapted from [refIn] to the RGB reference white before conversion.
         *
         * @param xyzIn CIE XYZ color in order XYZ: (size 3)
         * @param refIn Reference white input color (size 3)
         * @param redChromaticity RGB red primary x and y coordinates (size 2)
         * @param greenChromaticity RGB green primary x and y coordinates (size 2)
         * @param blueChromaticity RGB blue primary x and y coordinates (size 2)
         * @param whiteChromaticity RGB reference white, x and y (size 2)
         * @return RGB color (size 3, values on scale 0 to 1)
         */
        fun xyzToRgb(
            xyzIn: DoubleArray,
            refIn: DoubleArray,
            redChromaticity: DoubleArray,
            greenChromaticity: DoubleArray,
            blueChromaticity: DoubleArray,
            whiteChromaticity: DoubleArray
        ): DoubleArray {
            // Bad sizes yield (0, 0, 0), not an empty array.
            if (xyzIn.size != 3 || refIn.size != 3 || redChromaticity.size != 2 || greenChromaticity.size != 2 || blueChromaticity.size != 2 || whiteChromaticity.size != 2) {
                return DoubleArray(3)
            }

            val xyzWp = doubleArrayOf(whiteChromaticity[0] / whiteChromaticity[1], 1.0, (1 - whiteChromaticity[0] - whiteChromaticity[1]) / whiteChromaticity[1])

            // xyzIn is first adapted from refIn to the RGB white at the Y = 1 scale, so a refIn
            // with Y = 100 brings inputs on 0..100 down to the 0..1 RGB range.
            val xyzA = adaptXyz(xyzIn, refIn, xyzWp)

            // Applies the inverse of the same primaries matrix rgbToXyz uses. The result is linear
            // RGB, unclamped, and can fall outside 0..1 for colors outside the gamut.
            return multiplyMatrixVector(
                invert3x3(
                    rgbToXyzMatrix(
                        redChromaticity,
                        greenChromaticity,
                        blueChromaticity,
                        whiteChromaticity
                    )
                ), xyzA
            )
        }

        /**
         * Converts CIE XYZ to sRGB.
         *
         * @param xyzIn CIE XYZ color in order XYZ: (size 3)
         * @param refIn Reference white input color (size 3)
         * @return sRGB color (size 3, values on scale 0 to 255)
         */
        fun xyzToSrgb(xyzIn: DoubleArray, refIn: DoubleArray): IntArray {
            // A wrongly sized input or white yields an empty IntArray.
            if (xyzIn.size != 3 || refIn.size != 3) {
                return intArrayOf()
            }

            val red = doubleArrayOf(0.64, 0.33)
            val green = doubleArrayOf(0.30, 0.60)
            val blue = doubleArrayOf(0.15, 0.06)

            // The D65 white chromaticity is derived exactly as in sRgbToXyz.
            val whiteXyz: DoubleArray = ReferenceWhite.D65_2.xyz

            val wp = if (whiteXyz.size != 3) {
                doubleArrayOf()
            } else {
                doubleArrayOf(
                    whiteXyz[0] / (whiteXyz[0] + whiteXyz[1] + whiteXyz[2]),
                    whiteXyz[1] / (whiteXyz[0] + whiteXyz[1] + whiteXyz[2])
                )
            }

            // If wp is empty, xyzToRgb returns zeros and the loop below produces (0, 0, 0).
            val srgb = xyzToRgb(xyzIn, refIn, red, green, blue, wp)

            val result = IntArray(3)

            for (i in 0..2) {
                // Forward sRGB transfer curve. Linear 1.0 gives 1.055 − 0.055 = 1.0; negative
                // linear values take the 12.92 branch and stay negative until the clamp.
                if (srgb[i] > 0.0031308) {
                    srgb[i] = 1.055 * srgb[i].pow(1.0 / 2.4) - 0.055
                } else {
                    srgb[i] = srgb[i] * 12.92
                }

                // After scaling, the value is clamped and rounded to the nearest integer: 127.6
                // gives 128, −3 gives 0, 260 gives 255, and NaN gives 0.
                val scaled = srgb[i] * 255.0

                // clamp to 0..255, NaN becomes 0
                result[i] = if (scaled < 0 || scaled.isNaN()) {
                    0
                } else if (scaled > 255.0) {
                    255
                } else {
                    scaled.roundToInt()
                }
            }

            return result
        }

        /**
         * Adapt chromatic the XYZ color from one reference white to another (Bradford transform)
         *
         * @param xyzIn XYZ color (size 3)
         * @param refIn Reference white input color (size 3)
         * @param refOut Reference white output color (size 3)
         * @return XYZ color with new chromatic adaption (size 3)
         */
        fun adaptXyz(xyzIn: DoubleArray, refIn: DoubleArray, refOut: DoubleArray): DoubleArray {
            // Bradford cone-response matrix; coneGains becomes the diagonal of per-channel gains.
            val m =
                arrayOf(doubleArrayOf(0.8951, 0.2664, -0.1614), doubleArrayOf(-0.7502, 1.7135, 0.0367), doubleArrayOf(0.0389, -0.0685, 1.0296))
            val coneGains = arrayOf(doubleArrayOf(0.0, 0.0, 0.0), doubleArrayOf(0.0, 0.0, 0.0), doubleArrayOf(0.0, 0.0, 0.0))
            val result: DoubleArray

            // Wrongly sized arrays yield an empty array, and rgbToXyz, xyzToRgb and the CMYK paths
            // pass that result on.
            if (xyzIn.size != 3 || refIn.size != 3 || refOut.size != 3) {
                return doubleArrayOf()
            }

            // Convert Source XYZ  in PLR domain
            val plrSource = multiplyMatrixVector(m, refIn)
            // Both whites are mapped into cone space. Identical whites give gains of 1, so the
            // color returns unchanged up to rounding.
            val plrTarget = multiplyMatrixVector(m, refOut)

            for (i in 0..2) {
                // Each gain is the target cone response over the source; a zero source response
                // makes that gain infinite or NaN.
                coneGains[i][i] = plrTarget[i] / plrSource[i]
            }
            // Applies M⁻¹·D·M to xyzIn. The order matters because the gains act in cone space, not
            // in XYZ. The output magnitude scales with refOut relative to refIn.
            result = multiplyMatrixVector(multiplyMatrices(multiplyMatrices(invert3x3(m), coneGains), m), xyzIn)

            return result
        }

        /**
         * Clips each XYZ component to the range 0 to the matching reference component.
         *
         * @param xyz XYZ color (size 3), clipped in place
         * @param xyzRef XYZ color for the max value definition (size 3)
         * @return Clipped XYZ color (size 3)
         */
        fun clipXyz(xyz: DoubleArray, xyzRef: DoubleArray): DoubleArray {
            // Mutates the caller's array in place and returns the same instance. Other sizes
            // return a new empty array and leave xyz untouched.
            if (xyz.size == 3 && xyzRef.size == 3) {
                for (i in xyz.indices) {
                    // Each channel clamps to 0..xyzRef[i] independently: (−0.1, 0.5, 1.2) against
                    // (0.95, 1, 1.09) becomes (0, 0.5, 1.09).
                    if (xyz[i] < 0) {
                        xyz[i] = 0.0
                    } else if (xyz[i] > xyzRef[i]) {
                        xyz[i] = xyzRef[i]
                    }
                }
                return xyz
            } else {
                return DoubleArray(0) // empty array
            }
        }


        /**
         * Inverts a 3x3 matrix.
         *
         * @param m 3x3 Matrix
         * @return inverse of [m]
         */
        private fun invert3x3(m: Array<DoubleArray>): Array<DoubleArray> {
            // Builds the adjugate: im[i][j] holds the signed cofactor of m[j][i], so the transpose
            // is built in.
            val im = Array(3) { DoubleArray(3) }
            im[0][0] = m[1][1] * m[2][2] - m[1][2] * m[2][1]
            im[1][0] = (m[1][0] * m[2][2] - m[1][2] * m[2][0]) * -1.0
            im[2][0] = m[1][0] * m[2][1] - m[1][1] * m[2][0]
            im[0][1] = (m[0][1] * m[2][2] - m[0][2] * m[2][1]) * -1.0
            im[1][1] = m[0][0] * m[2][2] - m[0][2] * m[2][0]
            im[2][1] = (m[0][0] * m[2][1] - m[0][1] * m[2][0]) * -1.0
            im[0][2] = m[0][1] * m[1][2] - m[0][2] * m[1][1]
            im[1][2] = (m[0][0] * m[1][2] - m[0][2] * m[1][0]) * -1.0
            im[2][2] = m[0][0] * m[1][1] - m[0][1] * m[1][0]
            // The determinant expands along m's first row, reusing the cofactors in im's first
            // column. A singular matrix gives det 0, and the division then produces infinite or
            // NaN entries instead of an exception.
            val det = m[0][0] * im[0][0] + m[0][1] * im[1][0] + m[0][2] * im[2][0]
            for (i in 0..2) {
                for (j in 0..2) {
                    im[i][j] = im[i][j] / det
                }
            }
            return im
        }

        /**
         * Multiplies a matrix with a vector.
         *
         * @param m 3x3 Matrix
         * @param v 3x1 Matrix
         * @return Multiplied vector
         */
        private fun multiplyMatrixVector(m: Array<DoubleArray>, v: DoubleArray): DoubleArray {
            // Only row 0's length is checked against v. The other rows are assumed to have v.size
            // entries, and m to have at least v.size rows.
            if (m[0].size != v.size) {
                throw IllegalArgumentException("v length must match number of columns in m!")
            }

            // result[i] is row i of m dotted with v; the output length equals v.size.
            val result = DoubleArray(v.size)

            for (i in v.indices) {
                result[i] = 0.0
                for (j in v.indices) {
                    result[i] += m[i][j] * v[j]
                }
            }

            return result
        }

        /**
         * Multiplies two 3x3 matrices.
         *
         * @param a 3x3 Matrix
         * @param b 3x3 Matrix
         * @return Multiplied matrix
         */
        private fun multiplyMatrices(a: Array<DoubleArray>, b: Array<DoubleArray>): Array<DoubleArray> {
            // Fixed 3x3 product with result[i][j] = Σ a[i][k]·b[k][j]. Matrix products do not
            // commute, so adaptXyz's call order must be kept.
            val result = Array(3) { DoubleArray(3) }

            for (i in 0..2) {
                for (j in 0..2) {
                    result[i][j] = 0.0
                    for (k in 0..2) {
                        result[i][j] += a[i][k] * b[k][j]
                    }
                }
            }

            return result
        }

        /**
         * Builds the RGB to XYZ matrix from the primaries and the white point.
         *
         * @param primR CIE xy of R primary
         * @param primG CIE xy of G primary
         * @param primB CIE xy of B primary
         * @param wp CIE xy of white
         * @return 3x3 Matrix, of form:<br>
         * Ra&nbsp;&nbsp;Ga&nbsp;&nbsp;Ba</br>
         * Rb&nbsp;&nbsp;Gb&nbsp;&nbsp;Bb</br>
         * Rc&nbsp;&nbsp;&nbsp;Gc&nbsp;&nbsp;Bc</br>
         */
        private fun rgbToXyzMatrix(
            primR: DoubleArray,
            primG: DoubleArray,
            primB: DoubleArray,
            wp: DoubleArray
        ): Array<DoubleArray> {
            val rgbMatrix = Array(3) { DoubleArray(3) }
            val primaries = Array(3) { DoubleArray(3) }

            val xyzWP = DoubleArray(3)

            // Column j holds primary j's XYZ scaled to Y = 1: (x/y, 1, (1 − x − y)/y). The sRGB
            // red (0.64, 0.33) gives about (1.939, 1, 0.091).
            primaries[0][0] = primR[0] / primR[1]
            primaries[1][0] = 1.0
            primaries[2][0] = (1.0 - primR[0] - primR[1]) / primR[1]
            primaries[0][1] = primG[0] / primG[1]
            primaries[1][1] = 1.0
            primaries[2][1] = (1.0 - primG[0] - primG[1]) / primG[1]
            primaries[0][2] = primB[0] / primB[1]
            primaries[1][2] = 1.0
            primaries[2][2] = (1.0 - primB[0] - primB[1]) / primB[1]

            // The white in XYZ, also scaled to Y = 1.
            xyzWP[0] = wp[0] / wp[1]
            xyzWP[1] = 1.0
            xyzWP[2] = (1.0 - wp[0] - wp[1]) / wp[1]

            // Solving primaries · S = white gives each primary's scale S[j], so equal RGB values
            // of 1 add up to the white.
            val sMatrix = multiplyMatrixVector(invert3x3(primaries), xyzWP)

            // Scaling column j by S[j] produces the final matrix. Its middle row holds the
            // luminance share of each primary, and the three shares sum to 1.
            for (i in 0..2) {
                for (j in 0..2) {
                    rgbMatrix[i][j] = primaries[i][j] * sMatrix[j]
                }
            }

            return rgbMatrix
        }

        /**
         * Converts CMYK to CIE XYZ using the A2B1 tables stored as raw resources.
         *
         * @param context Context used to open the raw resources
         * @param cmykIn Color in cmyk to be converted to XYZ (size 4, values on scale 0 to 1)
         * @param refOut Reference white of the output
         * @param bpc Whether black point compensation is applied
         *
         * @return CIE XYZ array in order XYZ (size 3)
         */
        fun cmykToXyz(context: Context, cmykIn: DoubleArray, refOut: DoubleArray, bpc: Boolean): DoubleArray {

            val tableOutputCurves = arrayOf(intArrayOf())
            val matrix = arrayOf(doubleArrayOf())

            // 256 rows of four curve values, one row per 8-bit input level. Rows the file does not
            // fill stay 0.
            val tableInputCurves = Array(256) { IntArray(4) }
            try {
                // Each call reopens and reparses the resources; nothing is cached between calls.
                val inputStream: InputStream = context.resources.openRawResource(R.raw.a2b1_input_curves)
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192)

                // Read each line and store value in array
                var i = 0
                var line: String? = null
                line = reader.readLine()
                while (line != null) {
                    // Lines are split on single spaces. Token 0 is skipped, and tokens 1 to 4
                    // become the C, M, Y, K entries of row i, with rows filled in file order. Only
                    // IOException is caught, so a non-numeric token, a short line, or more lines
                    // than rows propagates out of the method.
                    val splitValues: List<String> = line.split(" ")
                    tableInputCurves[i][0] = splitValues[1].toInt()
                    tableInputCurves[i][1] = splitValues[2].toInt()
                    tableInputCurves[i][2] = splitValues[3].toInt()
                    tableInputCurves[i][3] = splitValues[4].toInt()
                    line = reader.readLine()
                    i++
                }
                reader.close()

            } catch (e: IOException) {
                // On a read failure the stack trace is printed and conversion continues with
                // whatever rows were filled.
                e.printStackTrace()
            }

            // 6561 rows = 9⁴ grid nodes, matching clutIndex4. Each row holds three Lab components,
            // which the table overload decodes from a 0..65535 scale.
            val tableClut = Array(6561) { IntArray(3) }
            try {
                val inputStream: InputStream = context.resources.openRawResource(R.raw.a2b1_clut)
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192)

                // Read each line and store value in array
                var i = 0
                var line: String? = null
                line = reader.readLine()
                while (line != null) {
                    val splitValues: List<String> = line.split(" ")
                    // Tokens 1 to 3 hold the encoded L*, a* and b*; token 0 is skipped as in the
                    // curve file.
                    tableClut[i][0] = splitValues[1].toInt()
                    tableClut[i][1] = splitValues[2].toInt()
                    tableClut[i][2] = splitValues[3].toInt()
                    line = reader.readLine()
                    i++
                }
                reader.close()

            } catch (e: IOException) {
                e.printStackTrace()
            }

            // The table overload does the interpolation and conversion; its result is returned
            // unchanged.
            val xyzOut = cmykToXyz(cmykIn, refOut, bpc, matrix, tableInputCurves, tableClut, tableOutputCurves)

            return xyzOut
        }

        /**
         * Converts CIE XYZ to CMYK using the B2A1 tables stored as raw resources.
         *
         * @param context Context used to open the raw resources
         * @param xyzIn Color in XYZ to be converted to CMYK
         * @param xyzRef Reference white of the input
         * @param bpc Whether black point compensation is applied
         *
         * @return CMYK color (size 4)
         */
        fun xyzToCmyk(context: Context, xyzIn: DoubleArray, xyzRef: DoubleArray, bpc: Boolean): DoubleArray{
            // The identity matrix is passed as m, so the Lab vector reaches the tables unchanged.
            val matrix = arrayOf(
                doubleArrayOf(1.0, 0.0, 0.0),
                doubleArrayOf(0.0, 1.0, 0.0),
                doubleArrayOf(0.0, 0.0, 1.0)
            )
            var line: String? = null
            var i: Int

            // 256 rows of curves for the encoded L*, a* and b* channels.
            val tableInputCurves = Array(256) { IntArray(3) }
            try {
                val inputStream: InputStream = context.resources.openRawResource(R.raw.b2a1_input_curves)
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192)

                // Read each line and store value in array
                i = 0
                line = reader.readLine()
                while (line != null) {
                    val splitValues: List<String> = line.split(" ")
                    tableInputCurves[i][0] = splitValues[1].toInt()
                    tableInputCurves[i][1] = splitValues[2].toInt()
                    tableInputCurves[i][2] = splitValues[3].toInt()
                    line = reader.readLine()
                    i++
                }
                reader.close()

            } catch (e: IOException) {
                e.printStackTrace()
            }

            // 35937 rows = 33³ nodes, matching clutIndex3, each holding four CMYK outputs.
            val tableClut = Array(35937) { IntArray(4) }
            try {
                val inputStream: InputStream = context.resources.openRawResource(R.raw.b2a1_clut)
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192)

                // Read each line and store value in array
                i = 0
                line = reader.readLine()
                while (line != null) {
                    val splitValues: List<String> = line.split(" ")
                    tableClut[i][0] = splitValues[1].toInt()
                    tableClut[i][1] = splitValues[2].toInt()
                    tableClut[i][2] = splitValues[3].toInt()
                    tableClut[i][3] = splitValues[4].toInt()
                    line = reader.readLine()
                    i++
                }
                reader.close()

            } catch (e: IOException) {
                e.printStackTrace()
            }

            // 256 rows of output curves, one column per C, M, Y, K channel, indexed by the CLUT
            // output values.
            val tableOutputCurves = Array(256) { IntArray(4) }
            try {
                val inputStream: InputStream = context.resources.openRawResource(R.raw.b2a1_output_curves)
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192)

                // Read each line and store value in array
                i = 0
                line = reader.readLine()
                while (line != null) {
                    val splitValues: List<String> = line.split(" ")
                    tableOutputCurves[i][0] = splitValues[1].toInt()
                    tableOutputCurves[i][1] = splitValues[2].toInt()
                    tableOutputCurves[i][2] = splitValues[3].toInt()
                    tableOutputCurves[i][3] = splitValues[4].toInt()
                    line = reader.readLine()
                    i++
                }
                reader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // The tables filled above, including any zero rows left by a read failure, go to the
            // table overload.
            val cmykOut = xyzToCmyk(xyzIn, xyzRef, bpc, matrix, tableInputCurves, tableClut, tableOutputCurves)

            return cmykOut
        }


        // Index into a 33x33x33 CLUT
        private fun clutIndex3(i: Int, j: Int, k: Int): Int {
            // Row-major order with the first index changing slowest: (1, 2, 3) gives 1·1089 + 2·33
            // + 3 = 1158. Indices 0 to 32 on each axis span rows 0 to 35936.
            val clutPoints = 33
            val l = i * clutPoints * clutPoints + j * clutPoints + k
            return l
        }


        // Index into a 9x9x9x9 CLUT
        private fun clutIndex4(i: Int, j: Int, k: Int, l: Int): Int {
            //Depends on Lut table and number of CMYK inputs for each
            val clutPoints = 9
            // (1, 0, 0, 2) gives 729 + 2 = 731. Indices 0 to 8 on each axis span rows 0 to 6560,
            // the CLUT row count.
            val m = i * clutPoints * clutPoints * clutPoints + j * clutPoints * clutPoints + k * clutPoints + l
            return m
        }

        /**
         * Table-driven CMYK to XYZ: input curves, four-dimensional interpolation in the CLUT to
         * encoded Lab, decoding, Lab to XYZ at D50, optional black-point scaling, then adaptation
         * to refOut. cmykIn values must lie in 0..1, and input curve values in 0..65535, for every
         * table index to stay in range.
         */
        fun cmykToXyz(
            cmykIn: DoubleArray,
            refOut: DoubleArray,
            bpc: Boolean,
            m: Array<DoubleArray>,
            input: Array<IntArray>,
            clut: Array<IntArray>,
            output: Array<IntArray>
        ): DoubleArray {

            var lab = DoubleArray(3)
            var indexCmyk = DoubleArray(4)

            // L* = 16 with a* = b* = 0 is treated as the source black point when bpc is set.
            val colorBlack = doubleArrayOf(16.0, 0.0, 0.0)
            val colorWp = doubleArrayOf(0.9642, 1.0, 0.82491) // D50 reference white

            for (i in 0..3) {
                // Each channel is scaled to 0..255 and interpolated between neighbouring curve
                // rows. 0.5 gives 127.5, so rows 127 and 128 are weighted 0.5 each; at an exact
                // row, lo and hi coincide and fraction is 0.
                indexCmyk[i] = 255.0 * cmykIn[i]
                val indexLo = floor(indexCmyk[i]).toInt()
                val indexHi = ceil(indexCmyk[i]).toInt()
                val fraction = indexCmyk[i] - indexLo;

                indexCmyk[i] = (1.0 - fraction) * input[indexLo][i] + fraction * input[indexHi][i]

                // Curve output on 0..65535 is rescaled to a grid coordinate 0..8 for the nine-node
                // CLUT axes; 32767.5 gives 4.0.
                indexCmyk[i] = 8.0 * indexCmyk[i] / 65535.0
            }

            //using Linear interpolation
            val c0 = floor(indexCmyk[0]).toInt()
            // Lower and upper grid nodes per axis, with their fractional offsets below. At a node
            // the two coincide and the offset is 0.
            val m0 = floor(indexCmyk[1]).toInt()
            val y0 = floor(indexCmyk[2]).toInt()
            val k0 = floor(indexCmyk[3]).toInt()

            val c1 = ceil(indexCmyk[0]).toInt()
            val m1 = ceil(indexCmyk[1]).toInt()
            val y1 = ceil(indexCmyk[2]).toInt()
            val k1 = ceil(indexCmyk[3]).toInt()

            val dc = indexCmyk[0] - c0
            val dm = indexCmyk[1] - m0
            val dy = indexCmyk[2] - y0
            val dk = indexCmyk[3] - k0

            // The 16 corners of the grid cell around the point, named by c, m, y and k with 0 for
            // the lower node and 1 for the upper.
            val c0m0y0k0 = clutIndex4(c0, m0, y0, k0)

            val c1m0y0k0 = clutIndex4(c1, m0, y0, k0)
            val c0m1y0k0 = clutIndex4(c0, m1, y0, k0)
            val c1m1y0k0 = clutIndex4(c1, m1, y0, k0)

            val c0m0y1k0 = clutIndex4(c0, m0, y1, k0)
            val c1m0y1k0 = clutIndex4(c1, m0, y1, k0)
            val c0m1y1k0 = clutIndex4(c0, m1, y1, k0)
            val c1m1y1k0 = clutIndex4(c1, m1, y1, k0)

            val c0m0y0k1 = clutIndex4(c0, m0, y0, k1)
            val c1m0y0k1 = clutIndex4(c1, m0, y0, k1)
            val c0m1y0k1 = clutIndex4(c0, m1, y0, k1)
            val c1m1y0k1 = clutIndex4(c1, m1, y0, k1)

            val c0m0y1k1 = clutIndex4(c0, m0, y1, k1)
            val c1m0y1k1 = clutIndex4(c1, m0, y1, k1)
            val c0m1y1k1 = clutIndex4(c0, m1, y1, k1)
            val c1m1y1k1 = clutIndex4(c1, m1, y1, k1)
            for (i in 0..2) {
                // For each Lab component i, interpolation runs along C first for the eight lower-K
                // and upper-K (u-prefixed) edges, then along M, then Y, and finally K, blending
                // all 16 corners.
                val c0m0y0k = (1.0 - dc) * clut[c0m0y0k0][i] + dc * clut[c1m0y0k0][i]
                val c0m1y0k = (1.0 - dc) * clut[c0m1y0k0][i] + dc * clut[c1m1y0k0][i]
                val c0m0y1k = (1.0 - dc) * clut[c0m0y1k0][i] + dc * clut[c1m0y1k0][i]
                val c0m1y1k = (1.0 - dc) * clut[c0m1y1k0][i] + dc * clut[c1m1y1k0][i]

                val uc0m0y0k = (1.0 - dc) * clut[c0m0y0k1][i] + dc * clut[c1m0y0k1][i]
                val uc0m1y0k = (1.0 - dc) * clut[c0m1y0k1][i] + dc * clut[c1m1y0k1][i]
                val uc0m0y1k = (1.0 - dc) * clut[c0m0y1k1][i] + dc * clut[c1m0y1k1][i]
                val uc0m1y1k = (1.0 - dc) * clut[c0m1y1k1][i] + dc * clut[c1m1y1k1][i]

                val c0my0k = (1.0 - dm) * c0m0y0k + dm * c0m1y0k
                val c0my1k = (1.0 - dm) * c0m0y1k + dm * c0m1y1k

                val uc0my0k = (1.0 - dm) * uc0m0y0k + dm * uc0m1y0k
                val uc0my1k = (1.0 - dm) * uc0m0y1k + dm * uc0m1y1k

                val c0myk = (1.0 - dy) * c0my0k + dy * c0my1k
                val uc0myk = (1.0 - dy) * uc0my0k + dy * uc0my1k

                val value = (1.0 - dk) * c0myk + dk * uc0myk
                lab[i] = value
            }

            // Decodes the CLUT values: L* = 100·v/65535 and a*, b* = v·256/65535 − 128. v = 65535
            // gives L* 100; v = 32768 gives a* ≈ 0.002.
            lab[0] = (100.0 * lab[0]) / 65535.0
            lab[1] = lab[1] * 256.0 / 65535.0 - 128.0
            lab[2] = lab[2] * 256.0 / 65535.0 - 128.0

            // XYZ relative to D50, with Y on the 0..1 scale.
            var xyzOut = labToXyz(lab, colorWp);

            if (bpc == true) {

                var offsetA: Double
                var scaleMatrix: Double

                val xyzBlack = labToXyz(colorBlack, colorWp)
                // destination black point
                val colorBlackMatrix = doubleArrayOf(0.0, 0.0, 0.0)

                // The source black L* 16 has Y ≈ 0.0210, so scale ≈ 1/(1 − 0.0210) ≈ 1.0214 and
                // offset ≈ −0.0214. This maps that black's Y to 0; since scale + offset = 1, the
                // white maps to itself.
                scaleMatrix = (1.0 - colorBlackMatrix[1]) / (1.0 - xyzBlack[1])
                offsetA = 1.0 - scaleMatrix

                for (i in xyzOut.indices) {
                    xyzOut[i] = scaleMatrix * xyzOut[i] + offsetA * colorWp[i]
                }
            }

            // Adapts from D50 to refOut, so the output scale follows refOut.
            xyzOut = adaptXyz(xyzOut, colorWp, refOut)

            return xyzOut
        }

        /**
         * Reverse path: adapt to D50, optional black-point scaling, Lab, matrix m, 8-bit Lab
         * encoding, input curves, trilinear lookup in a 33³ CLUT, output curves, then division by
         * 255. Input curve and CLUT values must stay within 0..255 for the row indexing below to
         * remain in range.
         */
        fun xyzToCmyk(xyzIn: DoubleArray, xyzRef: DoubleArray, bpc: Boolean,
                              m: Array<DoubleArray>,
                              inputCurves: Array<IntArray>,
                              clut: Array<IntArray>,
                              outputCurves: Array<IntArray>): DoubleArray {
            val cmykOut = DoubleArray(4)

            val colorBlack = doubleArrayOf(16.0, 0.0, 0.0)
            val colorWp = doubleArrayOf(0.9642, 1.0, 0.82491) // D50 reference white

            //Color to Xyz Wp D50
            val xyz = adaptXyz(xyzIn, xyzRef, colorWp)

            // This inverts cmykToXyz's compensation. scale = 1 − 0.0210 ≈ 0.979 and offset ≈ 0.021
            // lift Y = 0 to the L* 16 black, while the D50 white maps to itself. xyz is a fresh
            // array from adaptXyz, so the in-place loop never modifies xyzIn.
            if (bpc == true) {

                var offsetA: Double
                var scaleMatrix: Double
                val xyzBlack = labToXyz(colorBlack, colorWp)

                // destination black point
                val colorBlackMatrix = doubleArrayOf(0.0, 0.0, 0.0)

                scaleMatrix = (1.0 - xyzBlack[1]) / (1.0 - colorBlackMatrix[1])
                offsetA = 1.0 - scaleMatrix

                for (i in xyz.indices) {
                    xyz[i] = scaleMatrix * xyz[i] + offsetA * colorWp[i]
                }
            }


            // Lab is computed against D50 and then multiplied by m before encoding.
            var lab = xyzToLab(xyz, colorWp)
            lab = multiplyMatrixVector(m, lab)

            // L* is clamped to 0..100 and stretched to 0..255, so 50 becomes 127.5.
            if (lab[0] < 0.0) {
                lab[0] = 0.0;
            } else if (lab[0] > 100.0) {
                lab[0] = 100.0
            }

            lab[0] = lab[0] * 255.0 / 100.0;

            // a* and b* clamp to −128..128 and map by (v + 128)·255/256, so 0 gives 127.5 and 128
            // gives 255.
            if (lab[1] < -128.0) {
                lab[1] = -128.0
            } else if (lab[1] > 128.0) {
                lab[1] = 128.0
            }

            lab[1] = (lab[1] + 128.0) * 255.0 / 256.0;

            if (lab[2] < -128.0) {
                lab[2] = -128.0
            } else if (lab[2] > 128.0) {
                lab[2] = 128.0
            }

            lab[2] = (lab[2] + 128.0) * 255.0 / 256.0;

            //Scaling Lab Values due muliviariate graph
            for(i: Int in 0..2){
                // Each encoded channel interpolates its input curve between neighbouring rows. The
                // curve output, on 0..255, is then scaled to a grid coordinate 0..32 for the
                // 33-node axes; 127.5 maps to 16.
                val indexLo = floor(lab[i]).toInt()
                val indexHi = ceil(lab[i]).toInt()
                val fraction = lab[i] - indexLo;

                lab[i] = (1.0 - fraction) * inputCurves[indexLo][i] + fraction * inputCurves[indexHi][i]

                lab[i] = lab[i] * 32.0 / 255.0
            }

            // Lower and upper nodes per L, a and b axis, with the fractional offsets computed
            // below.
            val l = floor(lab[0]).toInt()
            val a = floor(lab[1]).toInt()
            val b = floor(lab[2]).toInt()

            val l1 = ceil(lab[0]).toInt()
            val a1 = ceil(lab[1]).toInt()
            val b1 = ceil(lab[2]).toInt()

            val dl = lab[0] - l
            val da = lab[1] - a
            val db = lab[2] - b

            // The eight corners of the grid cell around the point, named with 0 for the lower node
            // and 1 for the upper.
            val l0a0b0 = clutIndex3(l, a, b)

            val l1a0b0 = clutIndex3(l1, a, b)
            val l0a1b0 = clutIndex3(l, a1, b)
            val l1a1b0 = clutIndex3(l1, a1, b)

            val l0a0b1 = clutIndex3(l, a, b1)
            val l1a0b1 = clutIndex3(l1, a, b1)
            val l0a1b1 = clutIndex3(l, a1, b1)
            val l1a1b1 = clutIndex3(l1, a1, b1)

            //using mulivaiate interpolation to calculate cmyk from CLUT
            for(i: Int in 0..3) {
                // Trilinear blend for each CMYK channel, first along L, then along a, then along
                // b.
                val l0a0b = (1.0 - dl) * clut[l0a0b0][i] + dl * clut[l1a0b0][i]
                val l0a1b = (1.0 - dl) * clut[l0a1b0][i] + dl * clut[l1a1b0][i]
                val l0a0bHi = (1.0 - dl) * clut[l0a0b1][i] + dl * clut[l1a0b1][i]
                val l0a1bHi = (1.0 - dl) * clut[l0a1b1][i] + dl * clut[l1a1b1][i]

                val l0ab = (1.0 - da) * l0a0b + da * l0a1b
                val l0ab1 = (1.0 - da) * l0a0bHi + da * l0a1bHi

                val value = (1.0 - db) * l0ab + db * l0ab1
                cmykOut[i] = value
            }

            for (i: Int in 0..3) {
                // Each CLUT output acts as a 0..255 position in the output curves and is
                // interpolated like the input curves; 127.5 blends rows 127 and 128. Dividing the
                // curve value by 255 puts the result on 0..1.
                val indexLo = floor(cmykOut[i]).toInt()
                val indexHi = ceil(cmykOut[i]).toInt()
                val fraction = cmykOut[i] - indexLo

                cmykOut[i] = (1.0 - fraction) * outputCurves[indexLo][i] + fraction * outputCurves[indexHi][i]
                cmykOut[i] = cmykOut[i] / 255.0
            }

            return cmykOut
        }

        /**
         * Returns four densities, each the −log10 of a weighted reflectance sum divided by 100:
         * status weights for the first three, WV_10 for the fourth. lambda must ascend in 10 nm
         * steps aligned with reflectance for the index arithmetic to select the right samples.
         */
        fun spectral10ToDensity(
            lambda: IntArray,
            reflectance: FloatArray,
            status: DensityStatus): DoubleArray {

            val weights = SpectralWeightsDensity10.fromStatus(status)
            val wv10 = SpectralWeightsDensity10.WV_10

            // start index of reflectance[] for 340 nm
            val nIdx10 = (340 - lambda[0]) / 10
            // (340 − lambda[0]) / 10 truncates toward zero; data starting at 400 nm gives −6.
            val d = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
            // 44 weights cover 340 to 770 nm. Indices before the first sample clamp to
            // reflectance[0] and indices past the last clamp to reflectance[lambda.size − 1], so
            // edge readings repeat. With data from 400 nm, the first six weights all use the 400
            // nm value.
            for (i in 0 until 44) {
                var ii = i + nIdx10
                if (ii < 0) {
                    ii = 0
                } else if (ii > lambda.size - 1) {
                    ii = lambda.size - 1
                }
                d[0] += weights.wr[i] * reflectance[ii]
                d[1] += weights.wg[i] * reflectance[ii]
                d[2] += weights.wb[i] * reflectance[ii]
                d[3] += wv10[i] * reflectance[ii]
            }
            for (i in 0..3) {
                // A weighted sum of 10 becomes 0.1 and a density of 1.0. A sum of 0 gives
                // +Infinity, and a negative sum gives NaN.
                d[i] = d[i] / 100.0
                d[i] = log10(d[i]) * -1
            }
            return d
        }

        /**
         * X, Y, Z are weighted sums of reflectance, using the weight set selected by illuminant
         * and observer. They cover 43 samples from 360 to 780 nm, with the same edge clamping as
         * spectral10ToDensity.
         */
        fun spectral10ToXyz(
            lambda: IntArray,
            reflectance: FloatArray,
            illuminant: Illuminant,
            observer: Observer
        ): DoubleArray {
            val weights = SpectralWeightsXyz10.select(illuminant, observer)

            // start index of reflectance[] for 360 nm
            val nIdx10 = (360 - lambda[0]) / 10
            // nIdx10 aligns weight 0 with 360 nm; data starting at 380 nm gives −2, so the first
            // two weights reuse the 380 nm sample.
            val dxyz10 = doubleArrayOf(0.0, 0.0, 0.0)
            for (i in 0 until 43) {
                var ii = i + nIdx10
                if (ii < 0) ii = 0 else if (ii > lambda.size - 1) ii = lambda.size - 1
                dxyz10[0] += (weights.wx[i] * reflectance[ii]).toDouble()
                dxyz10[1] += (weights.wy[i] * reflectance[ii]).toDouble()
                dxyz10[2] += (weights.wz[i] * reflectance[ii]).toDouble()
            }
            // Normalize accumulated X,Y,Z
            for (i in 0..2) {
                // Each sum is divided by 100 and returned as X, Y, Z, with no white-point
                // adaptation applied.
                dxyz10[i] = dxyz10[i] / 100.0
            }
            return dxyz10
        }

    }
}
