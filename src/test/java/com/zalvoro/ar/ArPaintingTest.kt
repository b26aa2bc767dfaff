/*
 * Tests ArPainting on bitmaps and on YUV_420_888 frames built by FakeImage. Its planes hold a
 * caller-given luma and neutral chroma of 128, in either planar or interleaved layout. Each test
 * makes its own ArPainting, and the movement test relies on successive calls to one instance.
 */
package com.zalvoro.ar

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.HardwareBuffer
import android.media.Image
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer

/** A YUV_420_888 camera frame: planar I420, or Y plus one interleaved chroma buffer. */
class FakeImage(private val w: Int, private val h: Int, y: (Int, Int) -> Int, interleavedVFirst: Boolean? = null) : Image() {
    private class Plane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        /**
         * duplicate shares the bytes but gives each caller its own position and limit, so reading
         * one returned buffer does not use up the plane.
         */
        override fun getBuffer(): ByteBuffer = buffer.duplicate()
    }

    private val planes: Array<Image.Plane>

    init {
        val luma = ByteBuffer.allocateDirect(w * h)
        for (r in 0 until h) for (c in 0 until w) luma.put(y(c, r).toByte())
        // flip sets the limit to the w × h bytes written and the position back to 0.
        luma.flip()
        planes = if (interleavedVFirst == null) {
            // Each I420 chroma plane is quarter size, 32 bytes for a 16×8 frame, read at row
            // stride w/2 and pixel stride 1.
            fun chroma() = ByteBuffer.allocateDirect(w * h / 4).apply { repeat(w * h / 4) { put(128.toByte()) }; flip() }
            arrayOf(Plane(luma, w, 1), Plane(chroma(), w / 2, 1), Plane(chroma(), w / 2, 1))
        } else {
            val both = ByteBuffer.allocateDirect(w * h / 2).apply { repeat(w * h / 2) { put(128.toByte()) }; flip() }
            val second = both.duplicate().position(1) as ByteBuffer
            // Both chroma planes share one buffer at pixel stride 2; the one starting at offset 1
            // is a slice one byte shorter (63 of 64 for 16×8), and V comes first when
            // interleavedVFirst is true.
            val (u, v) = if (interleavedVFirst) second.slice() to both else both to second.slice()
            arrayOf(Plane(luma, w, 1), Plane(u, w, 2), Plane(v, w, 2))
        }
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform(): Int = 0
    override fun getScalingMode(): Int = 0
    override fun getPlanes() = planes
    override fun close() {}
    override fun getHardwareBuffer(): HardwareBuffer? = null
    override fun getCropRect() = Rect(0, 0, w, h)
}

@RunWith(RobolectricTestRunner::class)
class ArPaintingTest {
    @Before
    fun initOpenCv() {
        // The bundled-library path reports SUCCESS to its callback; a failure would finish nothing here but leave Mat unusable.
        ArPainting().initOpenCv(RuntimeEnvironment.getApplication())
    }

    @Test
    fun recoloursTheRegionAroundEachPointOfABitmap() {
        // White left third, black middle third, grey right third.
        val bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)
        for (x in 0 until 30) for (y in 0 until 20)
            bitmap.setPixel(x, y, if (x < 10) Color.WHITE else if (x < 20) Color.BLACK else Color.GRAY)
        // Read as percentages, the points fall at (3, 10) in the white third and (27, 10) in the
        // grey third.
        val result = ArPainting().getImage(bitmap, listOf(PointF(10f, 50f), PointF(90f, 50f)), listOf(Color.RED, Color.BLUE))!!
        assertEquals(30, result.width)
        assertEquals(Color.rgb(255, 102, 102), result.getPixel(2, 3))
        assertEquals(Color.rgb(54, 54, 207), result.getPixel(28, 17))
        assertEquals(Color.BLACK, result.getPixel(15, 10))
    }

    @Test
    fun recoloursCameraFramesInBothChromaLayouts() {
        for (layout in listOf(null, true, false)) {
            // 235 and 16 are the bounds of video-range luma, so with neutral chroma the left half
            // reads as white and the right half as black in each layout.
            val frame = FakeImage(16, 8, { x, _ -> if (x < 8) 235 else 16 }, layout)
            val result = ArPainting().getImage(frame, listOf(PointF(25f, 50f)), listOf(Color.GREEN))!!
            assertEquals(16, result.width)
            assertEquals(8, result.height)
            assertEquals(Color.rgb(102, 255, 102), result.getPixel(1, 1))
            assertEquals(Color.BLACK, result.getPixel(14, 6))
        }
    }

    @Test
    fun movementBetweenFramesIsTheirShift() {
        val texture = { x: Int, y: Int -> 16 + ((x * 37 + y * 91 + (x * y) % 23) * 7919 % 200) }
        val painting = ArPainting()
        // The first result is not checked; the assertions that follow expect each call to be
        // compared with the frame before it.
        painting.calculateMovementForImage(FakeImage(64, 64, texture))
        assertArrayEquals(intArrayOf(0, 0), painting.calculateMovementForImage(FakeImage(64, 64, texture)))
        // Each pixel here shows the texture from 3 columns left and 2 rows up, so the content has
        // moved by (+3, +2).
        assertArrayEquals(intArrayOf(3, 2), painting.calculateMovementForImage(FakeImage(64, 64, { x, y -> texture(x - 3, y - 2) })))
    }
}
