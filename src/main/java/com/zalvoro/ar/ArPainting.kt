/*
 * Recolors chosen regions of camera frames or bitmaps through a native library, and measures
 * movement between frames. Bitmaps become OpenCV Mats through Utils, and camera Images through
 * imageToMat. Both reach the private getImage, which turns percent points into keypoints and
 * passes native Mat addresses to applyColor. applyColor fills an output Mat, which is copied back
 * into a new Bitmap. The companion init loads the native library the first time the class is used,
 * before any external function can be called.
 */
package com.zalvoro.ar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.media.Image
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.KeyPoint
import org.opencv.core.Mat
import org.opencv.core.MatOfKeyPoint
import org.opencv.imgproc.Imgproc
import java.nio.Buffer

class ArPainting {

    fun initOpenCv(context: Context) {
        val mOpenCVCallBack = object : BaseLoaderCallback(context) {
            override fun onManagerConnected(status: Int) {
                when (status) {
                    LoaderCallbackInterface.SUCCESS -> {
                    }
                    else -> {
                        // Only non-success statuses reach the base class handling, whose finish
                        // call is made empty below.
                        super.onManagerConnected(status)
                    }
                }
            }

            // Intentionally does nothing
            override fun finish() {
            }
        }

        if (!OpenCVLoader.initDebug()) { // Try the bundled OpenCV first, otherwise load it asynchronously.
            OpenCVLoader.initAsync(
                "4.3.0",
                context,
                mOpenCVCallBack
            )
        } else {
            // Here the bundled library is already loaded, so the callback hears of success
            // synchronously instead of later from the async loader.
            mOpenCVCallBack.onManagerConnected(
                LoaderCallbackInterface.SUCCESS
            )
        }
    }
    /**
     * Converts the bitmap with OpenCV Utils and delegates, always with live left false.
     */
    fun getImage(originalBitmap: Bitmap, points: List<PointF>, colors: List<Int>, maxSliderValue: Float = 0f, indoor: Boolean = true, transparencey: Float=6f): Bitmap? {

        val mat = Mat()
        Utils.bitmapToMat(originalBitmap, mat)
        // Each Mat's native memory is released once its result is made.
        return getImage(mat, points, colors, maxSliderValue, indoor, transparencey).also { mat.release() }
    }

    /**
     * Camera frames go through imageToMat first, and the caller's live flag is passed on.
     */
    fun getImage(og: Image, points: List<PointF>, colors: List<Int>, maxSliderValue: Float = 0f, indoor: Boolean = true, transparencey: Float=6f, live: Boolean = false): Bitmap? {
       val image = imageToMat(og)
        return getImage(image, points, colors, maxSliderValue, indoor, transparencey, live).also { image.release() }

    }
    private fun getImage(og: Mat, points: List<PointF>, colors: List<Int>, maxSliderValue: Float = 0f, indoor: Boolean = true, transparencey: Float=6f, live: Boolean = false): Bitmap? {
        val width = og.width().toDouble()
        val height = og.height().toDouble()



        // An empty Mat returns null before any native work is done.
        if (height <=0 || width <= 0) return null


        val out = Mat()
        val keypoints = MatOfKeyPoint()

        // Points are given in percent of the image size
        val l = mutableListOf<KeyPoint>()
        points.forEach {
            // Example: x = 25 on a 1920-pixel-wide image gives a keypoint at 480; size and angle
            // are left at zero.
            l.add(KeyPoint(((it.x/100f)*width).toFloat(),((it.y/100f)*height).toFloat(),0f,0f))
        }
        keypoints.fromList(l)


        // The native side gets raw Mat addresses, so og, keypoints and out must stay alive until
        // this returns; out is filled there.
        applyColor(
            1080,
            keypoints.nativeObjAddr,
            maxSliderValue,
            indoor,
            transparencey,
            out.nativeObjAddr,
            og.nativeObjAddr,
            og.width(),
            og.height(),
            colors.toIntArray(),
            live
            )

        // The bitmap takes its size from the native output, not from the input Mat.
        val resultBitmap = Bitmap.createBitmap(out.width(), out.height(), Bitmap.Config.ARGB_8888)

        Utils.matToBitmap(out, resultBitmap)
        out.release()
        keypoints.release()
        return resultBitmap
    }

    fun calculateMovementForImage(image: Image): IntArray {
        // The converted frame is passed by address; the meaning of the returned array is defined
        // on the native side.
        val frame = imageToMat(image)
        val m = calculateMovement(frame.nativeObjAddr)
        frame.release()

        return m
    }



    // Loads the 'native' library when the class is first used.
    companion object {
        init {
            System.loadLibrary("native")
        }
    }

    /**
     * Picks one of two paths from the chroma pixel stride, and both produce one colour Mat of the
     * frame's width and height.
     */
    private fun imageToMat(image: Image): Mat {

        val argb8888 = Mat()
        val planes: Array<Image.Plane> = image.planes
        val width: Int = image.width
        val height: Int = image.height

        // A pixel stride of 2 means U and V bytes alternate, so each chroma plane can be read as a
        // half-size two-channel Mat.
        if (planes[1].pixelStride == 2) {
            // Interleaved chroma: wrap the plane buffers directly
            val yPixelStride = planes[0].pixelStride
            val vPixelStride = planes[2].pixelStride
            val yBuffer = planes[0].buffer
            val yRowStride = planes[0].rowStride
            val uBuffer = planes[1].buffer
            val uRowStride = planes[1].rowStride
            val vBuffer = planes[2].buffer
            val vRowStride = planes[2].rowStride
            val yMat = Mat(height, width, CvType.CV_8UC1, yBuffer, yRowStride.toLong())
            val uMat = Mat(height / 2, width / 2, CvType.CV_8UC2, uBuffer, uRowStride.toLong())
            val vMat = Mat(height / 2, width / 2, CvType.CV_8UC2, vBuffer, vRowStride.toLong())
            // The order of the chroma planes in memory decides the conversion
            if (vMat.dataAddr() - uMat.dataAddr() > 0L) {
                // Here V data starts after U, so the U plane is passed as the interleaved pair;
                // the else branch passes V when it starts first.
                Imgproc.cvtColorTwoPlane(yMat, uMat, argb8888, 94)
            } else {
                Imgproc.cvtColorTwoPlane(yMat, vMat, argb8888, 96)
            }
            yMat.release()
            uMat.release()
            vMat.release()
        } else {
            // Planar chroma: copy all planes without row padding into one buffer
            val chromaHeight = height / 2
            // Example: 640×480 gives 480 luma rows plus 240 chroma rows, so 720 rows and 460800
            // bytes.
            val totalRows = height + chromaHeight
            val bytes = ByteArray(width * totalRows)
            val yBuffer = planes[0].buffer
            val uBuffer = planes[1].buffer
            val vBuffer = planes[2].buffer
            val yRowStride = planes[0].rowStride
            var offset: Int
            // Without row padding the whole luma plane is copied in one call.
            if (yRowStride == width) {
                offset = width * height
                yBuffer.get(bytes, 0, offset)
            } else {
                val rowPadding = yRowStride - width
                offset = 0
                for (row in 0 until height) {
                    yBuffer.get(bytes, offset, width)
                    offset += width
                    // No skip follows the last row, which need not be padded in the buffer; moving
                    // the position past the buffer's limit would throw.
                    if (row < height - 1) {
                        (yBuffer as Buffer).position(yBuffer.position() + rowPadding)
                    }
                }
            }
            val chromaRowStride = planes[1].rowStride
            val chromaWidth = width / 2
            // The padding comes from the U plane's row stride and is applied to V as well.
            val chromaPadding = chromaRowStride - chromaWidth
            if (chromaPadding == 0) {
                // Each chroma plane is a quarter of the luma size, for example 76800 bytes at
                // 640×480; V goes right after U.
                val chromaSize = height * width / 4
                uBuffer.get(bytes, offset, chromaSize)
                vBuffer.get(bytes, offset + chromaSize, chromaSize)
            } else {
                for (row in 0 until chromaHeight) {
                    uBuffer.get(bytes, offset, chromaWidth)
                    offset += chromaWidth
                    if (row < chromaHeight - 1) {
                        (uBuffer as Buffer).position(uBuffer.position() + chromaPadding)
                    }
                }
                for (row in 0 until chromaHeight) {
                    vBuffer.get(bytes, offset, chromaWidth)
                    offset += chromaWidth
                    if (row < chromaHeight - 1) {
                        (vBuffer as Buffer).position(vBuffer.position() + chromaPadding)
                    }
                }
            }
            // A single-channel Mat holds Y, then U, then V in totalRows rows; the conversion turns
            // it into four channels.
            val mat = Mat(totalRows, width, CvType.CV_8UC1)
            mat.put(0, 0, bytes)
            Imgproc.cvtColor(mat, argb8888, 104, 4)
            mat.release()
        }

        return argb8888
    }

    /**
     * The output and image Mats, like points, are passed as native object addresses, and out
     * receives the recoloured result.
     */
    private external fun applyColor(
        resolution: Int,
        points: Long,
        maxSliderValue: Float,
        indoor: Boolean,
        transparencey: Float,
        output: Long,
        image: Long,
        width: Int,
        height: Int,
        colors: IntArray,
        live: Boolean
    )
    private external fun calculateMovement(newImage: Long): IntArray
}
