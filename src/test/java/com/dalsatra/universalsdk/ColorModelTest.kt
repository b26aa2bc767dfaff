/*
 * Checks the colour model without hardware. It covers spectra turned into XYZ, Lab and RGB against
 * a reference white, density under several statuses, and colour difference formulas. It also
 * covers Luv and CMYK conversions in both directions, and the raw encoding of measurements
 * together with version parsing. Spectra use 31 bands from 400 to 700 nm in 10 nm steps. The CMYK
 * tests need the application context that the Robolectric runner supplies.
 */
package com.dalsatra.universalsdk

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ColorModelTest {
    private val lambda = IntArray(31) { 400 + 10 * it }
    /**
     * A spectrum with the same reflectance r in every band.
     */
    private fun flat(r: Float) = SpectralData(lambda, FloatArray(31) { r })

    @Test
    fun spectrumBecomesTheReferenceWhiteAndItsLab() {
        for (ref in listOf(ReferenceWhite.D50_2, ReferenceWhite.F11_10)) {
            // A perfect reflector must reproduce the reference white itself and Lab 100, 0, 0, for
            // both a two degree and a ten degree white.
            assertArrayEquals(ref.xyz, flat(1f).toColorData(ref, IColorData.ColorType.CIEXYZ)!!.value, 2e-4)
            assertArrayEquals(doubleArrayOf(100.0, 0.0, 0.0), flat(1f).toColorData(ref, IColorData.ColorType.CIELAB)!!.value, 0.02)
        }
        // A flat 0.18 gives Y of 0.18 relative to white, so L* = 116 × 0.18^(1/3) − 16 ≈ 116 ×
        // 0.5646 − 16 ≈ 49.5.
        assertEquals(49.5, flat(0.18f).toColorData(ReferenceWhite.D65_10, IColorData.ColorType.CIELAB)!!.value[0], 0.05)
        assertArrayEquals(intArrayOf(255, 255, 255), flat(1f).toRgbValue(ReferenceWhite.D50_2))
    }

    @Test
    fun densityOfFlatAndCyanSpectra() {
        // A flat 0.1 reflectance gives density 1.0 in all four channels, which is −log10 of 0.1.
        assertArrayEquals(doubleArrayOf(1.0, 1.0, 1.0, 1.0), flat(0.1f).toDensityData(DensityStatus.T).value, 1e-5)
        // Reflectance is high below 580 nm and low above it; under status T this picks channel 0
        // as the auto index, while a flat grey under status E picks index 3.
        val cyan = SpectralData(lambda, FloatArray(31) { if (lambda[it] < 580) 0.8f else 0.05f })
        assertEquals(0, cyan.toDensityData(DensityStatus.T).autoIndex)
        assertEquals(3, flat(0.3f).toDensityData(DensityStatus.E).autoIndex)
        // Under status I, the first three channels of a flat spectrum are NaN.
        assertTrue(flat(0.5f).toDensityData(DensityStatus.I).value.take(3).all { it.isNaN() })
    }

    @Test
    fun colourDifferencesMatchPublishedPairs() {
        assertEquals(2.0425, ColorUtils.deltaE00(doubleArrayOf(50.0, 2.6772, -79.7751), doubleArrayOf(50.0, 0.0, -82.7485)), 1e-4)
        assertEquals(27.1492, ColorUtils.deltaE00(doubleArrayOf(50.0, 2.5, 0.0), doubleArrayOf(73.0, 25.0, -18.0)), 1e-4)
        // deltaE76 is the Euclidean distance between the two Lab values: √(3² + 4²) = 5.
        assertEquals(5.0, ColorUtils.deltaE76(doubleArrayOf(50.0, 0.0, 0.0), doubleArrayOf(53.0, 4.0, 0.0)), 1e-12)
        assertEquals(1.3950, ColorUtils.deltaE94G(doubleArrayOf(50.0, 2.6772, -79.7751), doubleArrayOf(50.0, 0.0, -82.7485)), 1e-4)
        assertEquals(1.7387, ColorUtils.deltaECmc(doubleArrayOf(50.0, 2.6772, -79.7751), doubleArrayOf(50.0, 0.0, -82.7485), 1.0, 1.0), 1e-4)
    }

    @Test
    fun luvOfWhiteAndRedAndBack() {
        val white = ReferenceWhite.D65_2.xyz
        // The white itself maps to L* 100 with u* and v* both 0.
        assertArrayEquals(doubleArrayOf(100.0, 0.0, 0.0), ColorUtils.xyzToLuv(white, white), 1e-9)
        val red = ColorUtils.sRgbToXyz(intArrayOf(255, 0, 0), white)
        val luv = ColorUtils.xyzToLuv(red, white)
        assertArrayEquals(doubleArrayOf(53.24, 175.01, 37.76), luv, 0.02)
        // Converting the red's Luv back must give its XYZ again within 1e-9.
        assertArrayEquals(red, ColorUtils.luvToXyz(luv, white), 1e-9)
    }

    @Test
    fun cmykTablesConvertBothWays() {
        val context = RuntimeEnvironment.getApplication()
        val ref = ReferenceWhite.D50_2.xyz
        // Zero ink without black point compensation gives the paper, which matches the reference
        // white within 0.01, while solid black only reaches L* 16.
        val paper = ColorUtils.cmykToXyz(context, doubleArrayOf(0.0, 0.0, 0.0, 0.0), ref, false)
        assertArrayEquals(ref, paper, 0.01)
        assertEquals(16.0, ColorUtils.xyzToLab(ColorUtils.cmykToXyz(context, doubleArrayOf(0.0, 0.0, 0.0, 1.0), ref, false), ref)[0], 0.01)
        // Pure sRGB cyan comes out mostly as C, with the other three inks each under 0.1.
        val cyan = ColorUtils.xyzToCmyk(context, ColorUtils.sRgbToXyz(intArrayOf(0, 255, 255), ref), ref, false)
        assertTrue(cyan.contentToString(), cyan[0] > 0.8 && cyan[1] < 0.1 && cyan[2] < 0.1 && cyan[3] < 0.1)
        val cmyk = doubleArrayOf(0.6, 0.3, 0.0, 0.2)
        // A CMYK value must survive the round trip within 0.03.
        assertArrayEquals(cmyk, ColorUtils.xyzToCmyk(context, ColorUtils.cmykToXyz(context, cmyk, ref, false), ref, false), 0.03)
    }

    @Test
    fun cmykBlackPointCompensationMapsTheTablesBlackToZero() {
        val context = RuntimeEnvironment.getApplication()
        val ref = ReferenceWhite.D50_2.xyz
        fun lab(cmyk: DoubleArray) = ColorUtils.xyzToLab(ColorUtils.cmykToXyz(context, cmyk, ref, true), ref)
        // With compensation on, zero ink still gives L* 100, but solid black now maps to Lab 0, 0,
        // 0.
        assertArrayEquals(doubleArrayOf(100.0, 0.0, 0.0), lab(doubleArrayOf(0.0, 0.0, 0.0, 0.0)), 0.01)
        assertArrayEquals(doubleArrayOf(0.0, 0.0, 0.0), lab(doubleArrayOf(0.0, 0.0, 0.0, 1.0)), 0.01)
        val cmyk = doubleArrayOf(0.0, 0.4, 0.7, 0.2)
        assertArrayEquals(cmyk, ColorUtils.xyzToCmyk(context, ColorUtils.cmykToXyz(context, cmyk, ref, true), ref, true), 0.02)
    }

    @Test
    fun rawMeasurementRoundTripsAndVersionsParse() {
        val pro = MeasurementData.Pro(0, doubleArrayOf(0.2, 0.3, 0.4))
        // A Pro measurement round trips through its raw string and keeps both its type and its
        // XYZ.
        val back = IMeasurementData.fromRaw(pro.raw!!)!!
        assertEquals(DeviceType.PRO, back.deviceType)
        assertArrayEquals(doubleArrayOf(0.2, 0.3, 0.4), back.toColorData(ReferenceWhite.D50_2, IColorData.ColorType.CIEXYZ)!!.value, 1e-12)
        // Asking this measurement for D65_10 colour gives null.
        assertNull(back.toColorData(ReferenceWhite.D65_10, IColorData.ColorType.CIEXYZ))

        // The 124 bytes hold 31 little endian floats, each 0.5.
        val bytes = ByteBuffer.allocate(124).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(31) { putFloat(0.5f) } }.array()
        val spectro = MeasurementData.Spectro2(1, bytes, ScanMode.M1, 25f, 26f, true, false)
        val spectroBack = IMeasurementData.fromRaw(spectro.raw!!)!!
        assertEquals(DeviceType.SPECTRO2, spectroBack.deviceType)
        assertEquals(ScanMode.M1, spectroBack.mode)
        // A flat 0.5 spectrum gives L* = 116 × 0.5^(1/3) − 16 ≈ 116 × 0.7937 − 16 ≈ 76.069.
        assertEquals(76.069, spectroBack.toColorData(ReferenceWhite.D50_2, IColorData.ColorType.CIELAB)!!.value[0], 1e-3)
        // Unreadable raw strings give null instead of throwing.
        assertNull(IMeasurementData.fromRaw(""))
        assertNull(IMeasurementData.fromRaw("not base64!"))

        val v = DeviceVersion("v1.2.3")
        assertEquals(listOf("v", 1, 2, 3), listOf(v.prefix, v.major, v.minor, v.patch))
        // A version with only two numbers leaves major at −1.
        assertEquals(-1, DeviceVersion("v1.2").major)
        // D65 with the 1964 observer selects the ten degree D65 white, and type byte 6 finds
        // MINI3.
        assertEquals(ReferenceWhite.D65_10, ReferenceWhite.select(Illuminant.D65, Observer.CIE1964))
        assertEquals(DeviceType.MINI3, DeviceType.findByByte(6))
    }
}
