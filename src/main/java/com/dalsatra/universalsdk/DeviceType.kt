/*
 * Maps device identifiers from three sources to a DeviceType: an advertising name matched against
 * fullName, a one-byte type ID matched against value, and USB vendor and product IDs. Every lookup
 * falls back to UNKNOWN instead of returning null, so callers always get an entry.
 */
package com.dalsatra.universalsdk

import android.hardware.usb.UsbDevice
import java.util.Locale

/**
 * Supported device types.
 *
 * @property value Device type ID
 * @property fullName Device full name
 * @property shortName Device short name
 */
enum class DeviceType(
    /**
     * Device type ID for this device's family.
     */
    val value: Int,
    /**
     * Device's full name.
     */
    val fullName: String,
    /**
     * Device's short name (Ex: "mini").
     */
    val shortName: String
) {
    /**
     * The lookups walk entries in this declaration order and stop at the first match. Values and
     * full names are all distinct, so reordering entries would not change any result.
     */
    MINI(0, "Nix Mini", "mini"),
    MINI2(1, "Nix Mini 2", "mini2"),
    PRO(2, "Nix Pro", "pro"),
    PRO2(3, "Nix Pro 2", "pro2"),
    QC(4, "Nix QC", "qc"),
    SPECTRO2(5, "Nix Spectro 2", "spectro2"),
    MINI3(6, "Nix Mini 3", "mini3"),
    SPECTROL(7, "Nix Spectro L", "spectrol"),
    /**
     * 255 does not fit a signed byte, so value.toByte() is -1. findByByte therefore maps the byte
     * 0xFF to UNKNOWN, and the advertising name "n/a" also resolves here.
     */
    UNKNOWN(255, "N/A", "other");

    /**
     * USB product IDs do not equal the type values. For example, PRO has product ID 0x01 but value
     * 2. findByUsbPid therefore uses its own explicit mapping and not findByByte.
     */
    companion object {
        /**
         * CDC device vendor ID.
         */
        const val NIX_USBD_VID = 0x2AF6

        /**
         * Pro device product ID.
         */
        const val NIX_USBD_PID_PRO: Int = 0x01

        /**
         * Mini device product ID.
         */
        const val NIX_USBD_PID_MINI: Int = 0x02

        /**
         * Pro 2 device product ID.
         */
        const val NIX_USBD_PID_PRO2: Int = 0x04

        /**
         * QC device product ID.
         */
        const val NIX_USBD_PID_QC: Int = 0x05

        /**
         * Mini 2 device product ID.
         */
        const val NIX_USBD_PID_MINI2: Int = 0x06

        /**
         * Spectro 2 device product ID.
         */
        const val NIX_USBD_PID_SPECTRO2: Int = 0x07

        /**
         * Mini 3 device product ID.
         */
        const val NIX_USBD_PID_MINI3: Int = 0x0A

        /**
         * Spectro L device product ID.
         */
        const val NIX_USBD_PID_SPECTROL: Int = 0x0C

        /**
         * Finds the reference to the device type using name from advertising packet.
         *
         * @param name Advertising name (found on control characteristic)
         *
         * @return DeviceType matching the passed value, or UNKNOWN
         */
        fun findByAdvertisingName(name: String?): DeviceType {
            // A null name returns before the loop, so lowercase is never called on null.
            if (name == null) {
                return UNKNOWN
            }

            for (deviceType in entries) {
                // Both sides are lowercased with one fixed locale. This makes the match
                // case-insensitive and independent of the phone's default locale.
                val deviceFullName = deviceType.fullName.lowercase(Locale.CANADA)
                val matchName = name.lowercase(Locale.CANADA)

                // This is whole-string equality with no trimming or partial matching. A trailing
                // space gives UNKNOWN, MINI2's full name never matches MINI, and shortName values
                // such as "mini" are never accepted.
                if (deviceFullName.contentEquals(matchName)) {
                    return deviceType
                }
            }

            // If no device type matched, we will return unknown.
            return UNKNOWN
        }

        /**
         * Finds the reference to the DeviceType instance using device type ID.
         *
         * _This method never returns null; use `DeviceType.UNKNOWN` as a replacement._
         *
         * @param byte Device type ID
         * @return DeviceType matching the passed value, or UNKNOWN
         */

        fun findByByte(byte: Byte): DeviceType {
            for (deviceType in entries) {
                // For example, byte 6 equals MINI3.value.toByte() and returns MINI3. Byte 8
                // matches nothing and falls through to UNKNOWN.
                if (byte == deviceType.value.toByte()) {
                    return deviceType
                }
            }
            return UNKNOWN
        }

        /**
         * Finds device type by USB product and vendor IDs.
         *
         * @param device USB Device instance
         * @return DeviceType matching the IDs, or UNKNOWN
         */
        fun findByUsbPid(device: UsbDevice): DeviceType {
            // The vendor is checked first, so a known product ID reported under any other vendor
            // ID still gives UNKNOWN.
            if (device.vendorId != NIX_USBD_VID)
                return UNKNOWN

            // For example, product ID 0x0A returns MINI3. Unlisted IDs such as 0x03, 0x08 or 0x0B
            // reach the else branch.
            return when (device.productId) {
                NIX_USBD_PID_PRO -> PRO
                NIX_USBD_PID_MINI -> MINI
                NIX_USBD_PID_PRO2 -> PRO2
                NIX_USBD_PID_QC -> QC
                NIX_USBD_PID_MINI2 -> MINI2
                NIX_USBD_PID_SPECTRO2 -> SPECTRO2
                NIX_USBD_PID_MINI3 -> MINI3
                NIX_USBD_PID_SPECTROL -> SPECTROL
                else -> UNKNOWN
            }
        }
    }
}
