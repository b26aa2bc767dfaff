/*
 * Maps each standard observer to its display name, field-of-view degrees and device byte code.
 * Every lookup falls back to NONE when nothing matches, including null input.
 */
package com.dalsatra.universalsdk

enum class Observer(val fullName: String, val fov: Int, val byteValue: Byte) {
  CIE1931("2°", 2, 0x01),
  CIE1964("10°", 10, 0x04),
  NONE("", 0, 0x00);
  
  companion object {
    /**
     * Compares against byteValue, so 0x04 gives CIE1964.
     */
    fun fromByte(byteValue: Byte?): Observer {
      return values().firstOrNull() { it.byteValue == byteValue } ?: NONE
    }
    fun fromFov(fov: Int?): Observer {
      return values().firstOrNull() { it.fov == fov } ?: NONE
    }
    fun fromFullName(name: String?): Observer {
      return values().firstOrNull() { it.fullName contentEquals name } ?: NONE
    }
    fun fromName(name: String?): Observer {
      return values().firstOrNull() { it.name contentEquals name } ?: NONE
    }
  }
}
