/*
 * Legacy scan modes, each with display text and a byte code; NA is the fallback.
 */
package com.dalsatra.universalsdk.internal

import com.dalsatra.universalsdk.ScanMode

enum class ScanModeLegacy(val stringValue: String, val byteValue: Byte) {
    DEVICE_DEFAULT("Default", 0),
    M0("M0", 2),
    M1("M1", 1),
    NA("N/A", -1);

    companion object {
        /**
         * Byte codes don't follow declaration order: 2 maps to M0, 1 to M1, and any unmatched
         * byte, such as 5, maps to NA.
         */
        fun fromByte(value: Byte) = ScanModeLegacy.values().firstOrNull { it.byteValue == value } ?: NA

        fun fromMode(mode: ScanMode):ScanModeLegacy = values().firstOrNull { ScanMode.fromLegacy(it) == mode } ?: NA
    }
}
