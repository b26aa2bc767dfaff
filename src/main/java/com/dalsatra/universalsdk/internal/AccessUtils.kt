/*
 * Decides whether the SDK may operate a connected device, and reports device connections and color
 * measurements to an analytics tracker. canUseDevice tries four checks in order: a build flag that
 * turns enforcement off, a build-time list of note substrings, an approval cached in shared
 * preferences, and a remote serial lookup. A successful remote lookup refreshes the cache, so
 * later checks within thirty days need no network. The cache key is the md5 hex of the build UUID
 * joined with the serial number, so each approval is stored per build and per device.
 */
package com.dalsatra.universalsdk.internal

import android.content.Context
import android.util.Log
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.dalsatra.universalsdk.IColorData
import com.dalsatra.universalsdk.IDeviceCompat
import com.dalsatra.universalsdk.IMeasurementData
import com.dalsatra.universalsdk.R
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.internal.device.IDeviceCommon
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

class AccessUtils {

    companion object {

        /**
         * Queries the registry over HTTPS with the build UUID and serial number in the query
         * string. Each line read overwrites the flag, so the result depends on whether the last
         * line of the response contains the approval marker. A timeout or any other exception is
         * logged and gives false, and the finally block disconnects the connection in every case.
         * The network I/O runs on the calling thread.
         */
        private fun isSerialApproved(context: Context, serialNumber: String): Boolean {
            val resources = context.resources
            val uuid = resources.getString(R.string.nix_sdk_build_uuid)
            val urlString = "https://serial-registry.example/serial/SerialCheck.php?UUID=$uuid&SERIAL=$serialNumber"

            var urlConnection: HttpsURLConnection? = null
            try {
                val url = URL(urlString)
                urlConnection = url.openConnection() as HttpsURLConnection
                // Ten seconds each for connecting and for reading bound how long one check can
                // block.
                urlConnection.connectTimeout = 10000
                urlConnection.readTimeout = 10000
                urlConnection.connect()
                val reader = BufferedReader(InputStreamReader(url.openStream()))
                var approved = false
                while (true) {
                    val line = reader.readLine() ?: break
                    approved = line.contains("APPROVED: True")
                }
                reader.close()
                return approved
            }
            catch (e: SocketTimeoutException) {
                e.printStackTrace()
                Log.e("AccessUtils", "URL authentication timeout")
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            finally {
                urlConnection?.disconnect()
            }
            return false
        }

        /**
         * Returns true at the first stage that passes, so the network call only runs when every
         * local check has failed.
         */
        internal fun canUseDevice(context: Context, device: IDeviceCommon): Boolean {
            // Check if SDK authorization enforcement is disabled
            val enforce = context.resources.getBoolean(R.bool.nix_sdk_enforce_authorization)
            if (!enforce) {
                return true
            }

            // Check if the device notes contain any of the filtered strings
            val notes = device.note
            val allocs = context.resources.getString(R.string.nix_sdk_build_allocations)
            // An empty allocations string splits into one empty entry. Removing empty entries
            // matters because every string contains the empty string, which would otherwise
            // approve any device.
            val filterList = allocs.split(',').toMutableList()
            filterList.removeAll { it.isEmpty() }
            if (filterList.any { notes.contains(it) }) {
                return true
            }

            // Check if we have a cached approval to use this device within the last 30 days
            val serialNumber = device.serialNumber
            val uuid = context.resources.getString(R.string.nix_sdk_build_uuid)
            val key = md5(uuid + serialNumber)
            val preferences = context.getSharedPreferences("com.dalsatra.universalsdk.devices", Context.MODE_PRIVATE)
            val timestampLong = preferences.getLong(key, 0)
            // The stored time must be in the past and less than 30 days old (2592000000 ms = 30 ×
            // 86400000). A missing key reads as 0, which is far older than that, so it never
            // passes; a timestamp in the future is rejected as well.
            if ((System.currentTimeMillis() > timestampLong) && (System.currentTimeMillis() - timestampLong < 2592000000)) {
                return true
            }

            // Check if this device's serial number is approved by our remote server
            if (isSerialApproved(context, serialNumber)) {
                val uuid = context.resources.getString(R.string.nix_sdk_build_uuid)
                val prefKey = md5(uuid + serialNumber)
                val prefs = context.getSharedPreferences("com.dalsatra.universalsdk.devices", Context.MODE_PRIVATE)
                // apply() writes the preference asynchronously, so the cached approval may not yet
                // be on disk when this returns.
                prefs.edit().putLong(prefKey, System.currentTimeMillis()).apply()
                return true
            }
            return false
        }

        /**
         * Returns the digest as 32 lowercase hex characters, or null if the MD5 algorithm is
         * unavailable; the text is encoded as UTF-8 before hashing.
         */
        fun md5(text: String): String? {
            try {
                val digest = MessageDigest.getInstance("MD5")
                val hash = digest.digest(text.toByteArray())
                val hexString = StringBuilder()
                for (b in hash) {
                    // OR-ing with 0x100 always yields three hex digits, so the substring keeps a
                    // leading zero: byte 0x0A becomes "10a", which is trimmed to "0a".
                    val hex = Integer.toHexString((b.toInt() and 0xff) or 0x100)
                    hexString.append(hex.substring(1, 3))
                }
                return hexString.toString()
            }
            catch (e: NoSuchAlgorithmException) {
                return null
            }
        }

        @Suppress("UNUSED_VARIABLE")
        fun trackDeviceConnected(context: Context, tracker: Tracker, device: IDeviceCompat) {
            val builder = HitBuilders.EventBuilder().setCategory("device_connected")
            val resources = context.resources
            val uuid = resources.getString(R.string.nix_sdk_build_uuid);
            // The action is the build UUID, and the label is the device type short name, firmware
            // version string and note, separated by commas.
            tracker.send(builder.setAction(uuid).setLabel(device.type.shortName + "," + device.firmwareVersion.string + "," + device.note).build())
        }

        @Suppress("UNUSED_VARIABLE")
        fun trackDeviceMeasurement(context: Context, tracker: Tracker, data: IMeasurementData) {
            val refWhite = ReferenceWhite.D50_2
            // Converts to CIELAB under the D50_2 reference white; if the conversion returns null,
            // no event is sent.
            val colorData = data.toColorData(refWhite, IColorData.ColorType.CIELAB)
            if (colorData != null) {
                // Locale.CANADA makes the decimal separator a period, so commas only separate
                // fields: L = 52.1234 becomes "52.12". The reference id is written as four
                // zero-padded uppercase hex digits.
                val value = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s,%s", colorData.value[0], colorData.value[1], colorData.value[2], refWhite.refId, data.deviceType?.shortName, data.mode?.fullName)
                val builder = HitBuilders.EventBuilder().setCategory("color_scanned")
                val resources = context.resources
                val uuid = resources.getString(R.string.nix_sdk_build_uuid);
                tracker.send(builder.setAction(uuid).setLabel(value).setValue(refWhite.refId.toLong()).build())
            }
        }
    }

}
