/*
 * Splits a version string into a one-character prefix and three integer parts with a single
 * regular expression, which must match the whole string. Any mismatch, and any part that is not a
 * valid Int, is stored as PREFIX_ERROR or VERSION_ERROR instead of throwing. The raw string is
 * kept and returned by toString.
 */
package com.dalsatra.universalsdk

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Device version wrapper class.
 *
 * Every device can report 3 different versions that apply to device hardware and its firmware/software.
 *
 * Valid versions consist of three parts separated by periods, split into prefix, major, minor, and patch.
 *
 * @property string Original version string as it was sent by device
 * @property prefix Prefix: version part preceding the major version digits (single alphanumeric a.k.a. `v`)
 * @property major Major: version part following prefix and preceding first period (one or more alphanumerics a.k.a. `100`)
 * @property minor Minor: version part following first period and preceding second period (any alphanumeric a.k.a. `200`)
 * @property patch Patch: version part following second period (any alphanumeric a.k.a. `00`)
 *
 * @constructor Parses the device version string and stores its parts
 * @param string Raw string from the device
 */
class DeviceVersion(val string: String) {

    /**
     * Version string parts constants.
     */

    companion object {
        /**
         * Parse error value flag for prefix (empty string).
         */
        const val PREFIX_ERROR: String = ""

        /**
         * Parse error value flag for integer (default error value).
         */
        const val VERSION_ERROR: Int = -1

        /**
         * Converts the string to an integer using a default value for any parse errors.
         * @param orDefault Default value
         * @return Integer value or default in case of error
         */
        fun String.toInt(orDefault: Int): Int {
            // The default is returned when the standard no-argument toInt throws. This happens for
            // letters ("2b"), an empty string, or digits beyond Int range such as "99999999999".
            var value = orDefault
            try {
                value = this.toInt()
            } catch (ignored: NumberFormatException) { }
            return value
        }
    }

    /**
     * Splits the version string into (possible) prefix and 3 subsequent number parts.
     */
    val prefix: String
    /**
     * These are vals, so every branch of init must assign all four exactly once.
     */
    val major: Int
    val minor: Int
    val patch: Int

    /**
     * Initializer with passed `version` string to process.
     */
    init {
        // Match the version parts according to format.
        val matcher: Matcher = Pattern.compile(
            "(\\p{Alnum})(\\p{Alnum}+)\\.(\\p{Alnum}+)\\.(\\p{Alnum}+)"
        ).matcher(string)

        // matches() requires the entire string to fit. "v1.2.3" gives prefix "v" and parts 1, 2,
        // 3. "v1.2" or "v1.2.3-rc" take the error branch. A leading digit is also taken as the
        // prefix, so "12.3.4" gives prefix "1" and major 2.
        if (matcher.matches()) {
            // Pack the parts of the matched version into the object.
            prefix = matcher.group(1) ?: PREFIX_ERROR
            // \p{Alnum} is ASCII letters and digits only, so "-" can never appear. A parsed part
            // is therefore never negative, and -1 reliably marks an error. "v1.2b.3" gives minor
            // -1 but still keeps major 1 and patch 3.
            major = matcher.group(2)?.toInt(VERSION_ERROR) ?: VERSION_ERROR
            minor = matcher.group(3)?.toInt(VERSION_ERROR) ?: VERSION_ERROR
            patch = matcher.group(4)?.toInt(VERSION_ERROR) ?: VERSION_ERROR
        } else {
            // Absorb the error.
            prefix = PREFIX_ERROR
            // A failed match resets every part together, so no partial result survives.
            major = VERSION_ERROR
            minor = VERSION_ERROR
            patch = VERSION_ERROR
        }
    }

    /**
     * String representation override.
     */
    override fun toString() = string
}
