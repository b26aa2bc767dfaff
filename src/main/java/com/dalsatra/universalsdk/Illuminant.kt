/*
 * Enumerates standard illuminants, each with a display name and a one-byte code, and maps codes or
 * names back to a constant, falling back to NONE whenever nothing matches.
 */
package com.dalsatra.universalsdk

enum class Illuminant(val fullName: String, val byteValue: Byte) {
    A("A", 1.toByte()),
    C("C", 2.toByte()),
    D50("D50", 3.toByte()),
    D55("D55", 4.toByte()),
    D65("D65", 5.toByte()),
    D75("D75", 6.toByte()),
    F2("F2", 7.toByte()),
    F7("F7", 8.toByte()),
    F11("F11", 9.toByte()),
    NONE("", 0.toByte());

    companion object {
        /**
         * A null byte or a code matching no constant yields NONE; code 0 also yields NONE because
         * NONE carries that code.
         */
        fun fromByte(byteValue: Byte?): Illuminant {
            for (i in Illuminant.values()) {
                if (byteValue != null) {
                    if (i.byteValue == byteValue) return i
                }
            }
            return NONE
        }

        fun fromFullName(name: String?): Illuminant {
            for (i in Illuminant.values()) {
                if (i.fullName.contentEquals(name)) return i
            }
            return NONE
        }

        /**
         * Matches the Kotlin constant name rather than fullName, case-sensitively; a null or
         * unknown name gives NONE.
         */
        fun fromName(name: String?): Illuminant {
            for (i in Illuminant.values()) {
                if (i.name.contentEquals(name)) return i
            }
            return NONE
        }
    }
}
