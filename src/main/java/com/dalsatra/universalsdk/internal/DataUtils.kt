/*
 * Converts between raw byte arrays and primitives, primitive arrays, hex strings and text, with
 * every multi-byte value in little-endian order. Decoders never throw on a bad length. Scalar
 * readers return an error constant when the array is null or not exactly the type's width, and
 * array readers return an empty array for null and ignore trailing bytes that do not fill a whole
 * element. Encoders allocate buffers of exactly the needed size. There are also an IO-dispatcher
 * stream write and EnumMap builders.
 */
package com.dalsatra.universalsdk.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.EnumMap

internal class DataUtils {
    companion object {
        /**
         * The integer error values are zero, so a failed decode looks the same as a decoded zero;
         * the float and double errors are NaN, which callers can detect with isNaN.
         */
        const val BYTE_ERROR: Byte = 0
        const val SHORT_ERROR: Short = 0
        const val INTEGER_ERROR = 0
        const val LONG_ERROR = 0L
        const val FLOAT_ERROR = kotlin.Float.NaN
        const val DOUBLE_ERROR = kotlin.Double.NaN
        /**
         * Uppercase digit table used by bytesToHexString.
         */
        private val HEX_DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')

        fun bytesToBool(array: ByteArray?): Boolean {
            // Any nonzero byte means true. A null or wrong-length array yields BYTE_ERROR (0),
            // which reads as false.
            return bytesToByte(array).toInt() != 0
        }

        fun bytesToByte(array: ByteArray?): Byte {
            return if ((array != null) && (array.size == 1)) {
                array[0]
            }
            else {
                BYTE_ERROR
            }
        }

        fun bytesToDouble(array: ByteArray?): Double {
            return if ((array != null) && (array.size == 8)) {
                // Example: bytes 00 00 00 00 00 00 F0 3F decode to 1.0.
                val buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN)
                buffer.double
            }
            else {
                DOUBLE_ERROR
            }
        }

        fun bytesToFloat(array: ByteArray?): Float {
            return if ((array != null) && (array.size == 4)) {
                val buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN)
                buffer.float
            }
            else {
                FLOAT_ERROR
            }
        }

        fun bytesToInt(array: ByteArray?): Int {
            // Example: 01 00 00 00 decodes to 1, while a 3-byte or 5-byte array returns
            // INTEGER_ERROR.
            return if ((array != null) && (array.size == 4)) {
                val buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN)
                buffer.int
            }
            else {
                INTEGER_ERROR
            }
        }

        fun bytesToLong(array: ByteArray?): Long {
            return if ((array != null) && (array.size == 8)) {
                val buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN)
                buffer.long
            }
            else {
                LONG_ERROR
            }
        }

        fun bytesToShort(array: ByteArray?): Short {
            return if ((array != null) && (array.size == 2)) {
                // Example: bytes 34 12 decode to 0x1234.
                val buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN)
                buffer.short
            }
            else {
                SHORT_ERROR
            }
        }

        fun doubleArrayToBytes(doubles: DoubleArray): ByteArray {
            // The buffer is sized exactly, so after every element is put, array() returns it full;
            // an empty input gives an empty array.
            val buffer = ByteBuffer.allocate(doubles.size * 8).order(ByteOrder.LITTLE_ENDIAN)
            for (num in doubles) {
                buffer.putDouble(num)
            }
            return buffer.array()
        }

        fun doubleToBytes(value: Double): ByteArray {
            val buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            return buffer.putDouble(value).array()
        }

        fun floatArrayToBytes(floats: FloatArray): ByteArray {
            val buffer = ByteBuffer.allocate(floats.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            for (f in floats) {
                buffer.putFloat(f)
            }
            return buffer.array()
        }

        fun floatToBytes(value: Float): ByteArray {
            val buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            return buffer.putFloat(value).array()
        }

        fun intToBytes(value: Int): ByteArray {
            // Example: 1 encodes as 01 00 00 00, which round-trips through bytesToInt.
            val buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            return buffer.putInt(value).array()
        }

        fun longToBytes(value: Long): ByteArray {
            val buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            return buffer.putLong(value).array()
        }

        fun shortToBytes(value: Short): ByteArray {
            val buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
            return buffer.putShort(value).array()
        }

        /**
         * Defaults to UTF-8, the same charset bytesToString decodes with.
         */
        fun stringToBytes(string: String, charset: Charset = Charsets.UTF_8): ByteArray {
            return string.toByteArray(charset)
        }

        @Suppress("BlockingMethodInNonBlockingContext")
        suspend fun writeBytesToStream(bytes: ByteArray, stream: OutputStream) {
            // Moves the blocking write to the IO dispatcher and suspends until it finishes;
            // exceptions from write propagate to the caller. The stream is neither flushed nor
            // closed here.
            withContext(Dispatchers.IO) {
                stream.write(bytes)
            }
        }

        fun bytesToDoubleArray(array: ByteArray?): DoubleArray {
            if (array == null) {
                return DoubleArray(0)
            }
            // Integer division drops any leftover bytes: 10 bytes give one double, and the last 2
            // bytes are ignored.
            val doubleArray = DoubleArray(array.size / 8)
            val buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until (array.size / 8)) {
                doubleArray[i] = buffer.double
            }
            return doubleArray
        }

        fun bytesToFloatArray(array: ByteArray?): FloatArray {
            if (array == null) {
                return FloatArray(0)
            }
            // Example: 9 bytes give two floats, and the final byte is ignored.
            val numArray = FloatArray(array.size / 4)
            val buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until (array.size / 4)) {
                numArray[i] = buffer.float
            }
            return numArray
        }

        fun bytesToHexString(array: ByteArray?): String {
            if (array == null) {
                return ""
            }
            val hexChars = CharArray(array.size * 2)
            var i = 0
            for (b in array) {
                val nextIndex = i + 1
                // The mask 240 (0xF0) and a shift of 4 give the high nibble, and the next slot
                // gets the low nibble (mask 15). Byte 0x0A becomes "0A" and -1 becomes "FF", so
                // the output is uppercase, unlike md5's lowercase.
                hexChars[i] = HEX_DIGITS[(b.toInt() and 240) ushr 4]
                i = nextIndex + 1
                hexChars[nextIndex] = HEX_DIGITS[b.toInt() and 15]
            }
            return String(hexChars)
        }

        fun bytesToShortArray(array: ByteArray?): ShortArray {
            if (array == null) {
                return ShortArray(0)
            }
            // Example: 5 bytes give two shorts, and the odd byte is dropped.
            val shortArray = ShortArray(array.size / 2)
            val buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until (array.size / 2)) {
                shortArray[i] = buffer.short
            }
            return shortArray
        }

        fun bytesToString(array: ByteArray?): String {
            return if (array == null)
                ""
            else
                String(array, Charset.forName("UTF-8")).replace("\u0000", "").replace("\uFFFD", "")
        }

        /**
         * The reified K supplies the enum class that EnumMap's constructor requires.
         */
        inline fun <reified K: Enum<K>, V> enumMapOf(): EnumMap<K, V> {
            return EnumMap<K, V>(K::class.java)
        }

        inline fun <reified K: Enum<K>, V> enumMapOf(vararg pairs: Pair<K, V>): EnumMap<K, V> {
            // putAll adds the pairs in order, so when a key appears twice the later value wins.
            return EnumMap<K, V>(K::class.java).apply { putAll(pairs) }
        }

        fun booleanToBytes(value: Boolean): ByteArray {
            // Writes one byte, 1 or 0, which bytesToBool reads back.
            return if (value) {
                byteArrayOf(1)
            }
            else {
                byteArrayOf(0)
            }
        }

    }
}
