/*
 * Maps density status filters to numeric codes and labels, with NONE as the fallback for lookups.
 */
package com.dalsatra.universalsdk

/**
 * List of densitometric standard filters that can be used with a sensor
 */
enum class DensityStatus(val value: Int, val fullName: String) {
    /** Status A */
    A(0x01, "A"),

    /** Status E */
    E(0x02, "E"),

    /** Status I */
    I(0x03, "I"),

    /** Status T */
    T(0x04, "T"),

    /** No status */
    NONE(0x00, "");

    companion object {

        /**
         * Returns an enum from a known number code
         */
        fun fromValue(value: Int?): DensityStatus {
            // Null or an unmatched code falls back to NONE; code 0 also maps to NONE.
            return values().firstOrNull { it.value == value } ?: NONE
        }

        /**
         * Returns an enum from a known string label
         */
        fun fromString(string: String?): DensityStatus {
            // Matching is case-sensitive; null or an unknown label gives NONE, and the empty
            // string matches NONE's own label.
            return values().firstOrNull { it.fullName.contentEquals(string) } ?: NONE
        }
    }
}
