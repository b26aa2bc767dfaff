/*
 * Lists the measurement modes with display names and byte codes, and ties each mode to a legacy
 * code. Lookups fall back to NA when nothing matches or the input is null.
 */
package com.dalsatra.universalsdk

import com.dalsatra.universalsdk.internal.ScanModeLegacy

/**
 * Scan mode is the different measurement types supported by the device.
 */
enum class ScanMode(val fullName: String, val byteValue: Byte, val legacyValue: Byte) {
  M0("M0", 0x00, ScanModeLegacy.M0.byteValue),
  M1("M1", 0x01, ScanModeLegacy.M1.byteValue),
  M2("M2", 0x02, ScanModeLegacy.NA.byteValue),
  NA("N/A", 0xFF.toByte(), ScanModeLegacy.NA.byteValue);
  
  companion object {
    fun fromString(string: String?): ScanMode {
      return ScanMode.values().firstOrNull() { it.fullName contentEquals string } ?: NA
    }
    fun fromByte(byteValue: Byte?): ScanMode {
      return ScanMode.values().firstOrNull() { it.byteValue == byteValue } ?: NA
    }
    /**
     * The first match in declaration order wins, so a legacy NA byte, which M2 and NA share,
     * resolves to M2.
     */
    internal fun fromLegacy(legacyMode: ScanModeLegacy): ScanMode {
      return ScanMode.values().firstOrNull() { it.legacyValue == legacyMode.byteValue } ?: NA
    }
  }
}
