/*
 * Pairs each illuminant with a 2° or 10° observer and gives the white point's XYZ tristimulus
 * values, with Y normalized to 1. The illuminant and observer properties split a constant into its
 * parts, and select joins them back. The companion lookups resolve a constant from a display
 * label, an enum name or a device id. Every lookup, and select, returns NONE on failure, so
 * callers test for NONE rather than null.
 */
package com.dalsatra.universalsdk

/**
 * Reference white is the combination an Illuminant and an Observer.
 */
enum class ReferenceWhite(val fullName: String, val refId: Int, val xyz: DoubleArray) {
  /**
   * refId counts up from 0 in declaration order, so even ids are 2° entries and odd ids are 10°
   * entries; xyz always holds X, Y and Z at indices 0, 1 and 2.
   */
  A_2("A/2°", 0x0000, DoubleArray(size = 3, init = { i -> when (i) {0 -> 1.09850; 1 -> 1.00000; 2 -> 0.35585; else -> 0.0; } })),
  A_10("A/10°", 0x0001, DoubleArray(size = 3, init = { i -> when (i) {0 -> 1.11144; 1 -> 1.00000; 2 -> 0.35200; else -> 0.0; } })),
  C_2("C/2°", 0x0002, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.98074; 1 -> 1.00000; 2 -> 1.18232; else -> 0.0; } })),
  C_10("C/10°", 0x0003, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.97285; 1 -> 1.00000; 2 -> 1.16145; else -> 0.0; } })),
  D50_2("D50/2°", 0x0004, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.96422; 1 -> 1.00000; 2 -> 0.82521; else -> 0.0; } })),
  D50_10("D50/10°", 0x0005, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.96720; 1 -> 1.00000; 2 -> 0.81427; else -> 0.0; } })),
  D55_2("D55/2°", 0x0006, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.95682; 1 -> 1.00000; 2 -> 0.92149; else -> 0.0; } })),
  D55_10("D55/10°", 0x0007, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.95799; 1 -> 1.00000; 2 -> 0.90926; else -> 0.0; } })),
  D65_2("D65/2°", 0x0008, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.95047; 1 -> 1.00000; 2 -> 1.08883; else -> 0.0; } })),
  D65_10("D65/10°", 0x0009, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.94811; 1 -> 1.00000; 2 -> 1.07304; else -> 0.0; } })),
  D75_2("D75/2°", 0x000A, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.94972; 1 -> 1.00000; 2 -> 1.22638; else -> 0.0; } })),
  D75_10("D75/10°", 0x000B, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.94416; 1 -> 1.00000; 2 -> 1.20641; else -> 0.0; } })),
  F2_2("F2/2°", 0x000C, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.99186; 1 -> 1.00000; 2 -> 0.67393; else -> 0.0; } })),
  F2_10("F2/10°", 0x000D, DoubleArray(size = 3, init = { i -> when (i) {0 -> 1.03279; 1 -> 1.00000; 2 -> 0.69027; else -> 0.0; } })),
  F7_2("F7/2°", 0x000E, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.95041; 1 -> 1.00000; 2 -> 1.08747; else -> 0.0; } })),
  F7_10("F7/10°", 0x000F, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.95792; 1 -> 1.00000; 2 -> 1.07686; else -> 0.0; } })),
  F11_2("F11/2°", 0x0010, DoubleArray(size = 3, init = { i -> when (i) {0 -> 1.00962; 1 -> 1.00000; 2 -> 0.64350; else -> 0.0; } })),
  F11_10("F11/10°", 0x0011, DoubleArray(size = 3, init = { i -> when (i) {0 -> 1.03863; 1 -> 1.00000; 2 -> 0.65607; else -> 0.0; } })),
  /**
   * Sentinel returned by every failed lookup; its white point is all zeros and its parts are
   * Illuminant.NONE and Observer.NONE.
   */
  NONE("", 0xFFFF, DoubleArray(size = 3, init = { i -> when (i) {0 -> 0.0; 1 -> 0.0; 2 -> 0.0; else -> 0.0; } })),
  ;
  
  /**
   * Derived from the constant rather than stored, so each pair of 2° and 10° entries shares one
   * illuminant.
   */
  val illuminant: Illuminant
    get() = when (this) {
      A_2, A_10 -> Illuminant.A
      C_2, C_10 -> Illuminant.C
      D50_2, D50_10 -> Illuminant.D50
      D55_2, D55_10 -> Illuminant.D55
      D65_2, D65_10 -> Illuminant.D65
      D75_2, D75_10 -> Illuminant.D75
      F2_2, F2_10 -> Illuminant.F2
      F7_2, F7_10 -> Illuminant.F7
      F11_2, F11_10 -> Illuminant.F11
      NONE -> Illuminant.NONE
    }
  
  /**
   * The _2 suffix gives CIE1931 and the _10 suffix gives CIE1964, which mirrors the observer
   * choice in select.
   */
  val observer: Observer
    get() = when (this) {
      A_2 -> Observer.CIE1931
      A_10 -> Observer.CIE1964
      C_2 -> Observer.CIE1931
      C_10 -> Observer.CIE1964
      D50_2 -> Observer.CIE1931
      D50_10 -> Observer.CIE1964
      D55_2 -> Observer.CIE1931
      D55_10 -> Observer.CIE1964
      D65_2 -> Observer.CIE1931
      D65_10 -> Observer.CIE1964
      D75_2 -> Observer.CIE1931
      D75_10 -> Observer.CIE1964
      F2_2 -> Observer.CIE1931
      F2_10 -> Observer.CIE1964
      F7_2 -> Observer.CIE1931
      F7_10 -> Observer.CIE1964
      F11_2 -> Observer.CIE1931
      F11_10 -> Observer.CIE1964
      NONE -> Observer.NONE
    }
  
  companion object {
    /**
     * Matches the display label, such as "D65/2°", exactly; the enum name "D65_2" is handled by
     * fromName instead.
     */
    fun fromFullName(name: String?): ReferenceWhite {
      return values().firstOrNull() { it.fullName contentEquals name } ?: NONE
    }
    fun fromName(name: String?): ReferenceWhite {
      return values().firstOrNull() { it.name contentEquals name } ?: NONE
    }
    /**
     * fromRefId(9) returns D65_10, and ids not listed above, or null, give NONE.
     */
    fun fromRefId(refId: Int?): ReferenceWhite {
      return values().firstOrNull() { it.refId == refId } ?: NONE
    }
    
    /**
     * Inverse of the illuminant and observer properties: select(D65, CIE1964) returns D65_10,
     * whose xyz is (0.94811, 1.0, 1.07304).
     */
    fun select(illuminant: Illuminant, observer: Observer): ReferenceWhite {
      // If either part is NONE, the function returns NONE at once, so the branches below only see
      // real illuminants and observers.
      when (illuminant) {
        Illuminant.NONE -> return NONE
        else -> when (observer) {
          Observer.NONE -> return NONE
          else -> {}
        }
      }
      // Only CIE1931 picks the 2° constant; any other observer that reaches this point picks the
      // 10° one.
      return when (illuminant) {
        Illuminant.A -> when (observer) {
          Observer.CIE1931 -> A_2
          else -> A_10
        }
        Illuminant.C -> when (observer) {
          Observer.CIE1931 -> C_2
          else -> C_10
        }
        Illuminant.D50 -> when (observer) {
          Observer.CIE1931 -> D50_2
          else -> D50_10
        }
        Illuminant.D55 -> when (observer) {
          Observer.CIE1931 -> D55_2
          else -> D55_10
        }
        Illuminant.D65 -> when (observer) {
          Observer.CIE1931 -> D65_2
          else -> D65_10
        }
        Illuminant.D75 -> when (observer) {
          Observer.CIE1931 -> D75_2
          else -> D75_10
        }
        Illuminant.F2 -> when (observer) {
          Observer.CIE1931 -> F2_2
          else -> F2_10
        }
        Illuminant.F7 -> when (observer) {
          Observer.CIE1931 -> F7_2
          else -> F7_10
        }
        Illuminant.F11 -> when (observer) {
          Observer.CIE1931 -> F11_2
          else -> F11_10
        }
        // Needed so the when covers every illuminant; the early return above has already handled
        // NONE.
        Illuminant.NONE -> NONE
      }
    }
  }
}
