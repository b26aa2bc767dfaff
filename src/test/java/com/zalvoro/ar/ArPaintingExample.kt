/*
 * Prints, for three pixels, the colour before and after ArPainting recolours a 60×30 bitmap of two
 * light squares on a dark ground, with one point and colour per square.
 */
package com.zalvoro.ar

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Example: recolour a generated bitmap at two points with two colours. */
@RunWith(RobolectricTestRunner::class)
class ArPaintingExample {
    @Test
    fun run() {
        val painting = ArPainting()
        painting.initOpenCv(RuntimeEnvironment.getApplication())
        // Two light squares on a dark background.
        val bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888)
        for (x in 0 until 60) for (y in 0 until 30)
            bitmap.setPixel(x, y, if (y in 5..24 && (x in 5..24 || x in 35..54)) Color.rgb(230, 230, 220) else Color.rgb(40, 40, 50))
        // Taken as percentages of width and height, as the sampled pixels below assume, the points
        // fall at (15, 15) and (45, 15), one inside each square.
        val result = painting.getImage(bitmap, listOf(PointF(25f, 50f), PointF(75f, 50f)), listOf(Color.RED, Color.BLUE))!!
        fun show(label: String, x: Int, y: Int) =
            println("%-26s (%2d,%2d): before #%06X, after #%06X".format(label, x, y, bitmap.getPixel(x, y) and 0xFFFFFF, result.getPixel(x, y) and 0xFFFFFF))
        show("near point 1 (red)", 16, 16)
        show("near point 2 (blue)", 44, 14)
        // (30, 2) lies in the dark ground above and between both squares.
        show("far from both points", 30, 2)
    }
}
