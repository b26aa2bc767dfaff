/*
 * Holds the string UUIDs used to look up Bluetooth GATT services, characteristics and descriptors
 * on a device. Standard entries use the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb,
 * with the 16-bit assigned number in the first group. Custom entries form two families, one
 * starting bebc40 and one starting 72d51. Within each family, only the first group changes between
 * entries. Nothing here checks that a value parses as a UUID.
 */
package com.dalsatra.universalsdk.internal

/**
 * UUIDs of the GATT services, characteristics and descriptors used by the devices.
 */
class GattAttributes {

    /**
     * The companion holds only const vals, so callers read them as GattAttributes.NAME without an
     * instance, and each string is inlined where it is used.
     */
    companion object {
        // GATT Services
        const val GENERIC_ACCESS                                  = "00001800-0000-1000-8000-00805f9b34fb"
        /**
         * Standard Device Information service, assigned number 0x180A; its characteristics below
         * run 0x2A25 to 0x2A29.
         */
        const val DEVICE_INFO_SERVICE                             = "0000180a-0000-1000-8000-00805f9b34fb"
        const val BATTERY_SERVICE                                 = "0000180f-0000-1000-8000-00805f9b34fb"
        /**
         * Base of the colour family: every entry keeps the last four groups and changes only the
         * end of the first group, for example 4001 for scan init.
         */
        const val COLOR_SERVICE                                   = "bebc4000-c4ba-e4a6-4422-dbb176d3a537"
        /**
         * Tile calibration entries take 401c and 401d in the colour family, just after the notes
         * entry at 401a.
         */
        const val TILE_CALIBRATION_CHARACTERISTIC                 = "bebc401c-c4ba-e4a6-4422-dbb176d3a537"
        const val TILE_CALIBRATION_LAST_CHARACTERISTIC            = "bebc401d-c4ba-e4a6-4422-dbb176d3a537"

        // Descriptors
        const val CLIENT_CHARACTERISTIC_CONFIGURATION             = "00002902-0000-1000-8000-00805f9b34fb"

        // Basic Attributes
        const val GENERIC_DEVICE_NAME_CHARACTERISTIC              = "00002a00-0000-1000-8000-00805f9b34fb"

        // Device Info Attributes
        const val DEVICE_INFO_SERIAL_CHARACTERISTIC               = "00002a25-0000-1000-8000-00805f9b34fb"
        /**
         * Consecutive assigned numbers: 0x2A25 serial, 0x2A26 firmware, 0x2A27 hardware, 0x2A28
         * software, 0x2A29 manufacturer.
         */
        const val DEVICE_INFO_FIRMWARE_CHARACTERISTIC             = "00002a26-0000-1000-8000-00805f9b34fb"
        const val DEVICE_INFO_HARDWARE_CHARACTERISTIC             = "00002a27-0000-1000-8000-00805f9b34fb"
        const val DEVICE_INFO_SOFTWARE_CHARACTERISTIC             = "00002a28-0000-1000-8000-00805f9b34fb"
        const val DEVICE_INFO_MANUFACTURER_CHARACTERISTIC         = "00002a29-0000-1000-8000-00805f9b34fb"

        // Battery Service Attributes
        const val BATTERY_LEVEL_CHARACTERISTIC                    = "00002a19-0000-1000-8000-00805f9b34fb"

        // Custom Color Service Attributes
        const val COLOR_INIT_SCAN_CHARACTERISTIC                  = "bebc4001-c4ba-e4a6-4422-dbb176d3a537"
        /**
         * Colour characteristics 4001 to 4005 are consecutive, and notes jumps to 401a.
         */
        const val COLOR_DATA_CHARACTERISTIC                       = "bebc4002-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_SET_LED_CHARACTERISTIC                    = "bebc4003-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_USB_CONNECTION_CHARACTERISTIC             = "bebc4004-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_READY_CHARACTERISTIC                      = "bebc4005-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_NOTES_CHARACTERISTIC                      = "bebc401a-c4ba-e4a6-4422-dbb176d3a537"

        // specro calibrate
        const val COLOR_CALIBRATION_X_CHARACTERISTIC              = "bebc400b-c4ba-e4a6-4422-dbb176d3a537"
        /**
         * Calibration X, Y and Z take 400b to 400d, and the serial number entry sits at 400e.
         */
        const val COLOR_CALIBRATION_Y_CHARACTERISTIC              = "bebc400c-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Z_CHARACTERISTIC              = "bebc400d-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_SERIAL_NUMBER_CHARACTERISTIC              = "bebc400e-c4ba-e4a6-4422-dbb176d3a537"

        // spectro temp calibrate
        const val COLOR_CALIBRATION_Y2_CHARACTERISTIC             = "bebc4010-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Z2_CHARACTERISTIC             = "bebc4011-c4ba-e4a6-4422-dbb176d3a537"
        /**
         * X2 is 400f, one below Y2 and Z2, so the numeric order is X, Y, Z. Sets 3 and 4 continue
         * the same way from 4012 to 4017.
         */
        const val COLOR_CALIBRATION_X2_CHARACTERISTIC             = "bebc400f-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_X3_CHARACTERISTIC             = "bebc4012-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Y3_CHARACTERISTIC             = "bebc4013-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Z3_CHARACTERISTIC             = "bebc4014-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_X4_CHARACTERISTIC             = "bebc4015-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Y4_CHARACTERISTIC             = "bebc4016-c4ba-e4a6-4422-dbb176d3a537"
        const val COLOR_CALIBRATION_Z4_CHARACTERISTIC             = "bebc4017-c4ba-e4a6-4422-dbb176d3a537"

        //spectro temp errors
        const val COLOR_TEMP_LEVEL_CHARACTERISTIC                 = "bebc4018-c4ba-e4a6-4422-dbb176d3a537"
        /**
         * The temperature entries at 4018 and 4019 fill the gap between set 4 and notes.
         */
        const val COLOR_TEMP_CALIBRATION_CHARACTERISTIC           = "bebc4019-c4ba-e4a6-4422-dbb176d3a537"


        // spectro
        const val SPECTRO_SERVICE                                 = "72d51000-b0da-4368-952f-dd2a64db5b61"
        /**
         * In the spectro family, the sixth hex digit of the first group selects the group: 0 for
         * power, 1 for scan, 2 for colour, 3 for settings and f for command.
         */
        const val SPECTRO_POWER_STATE_CHARACTERISTIC              = "72d51001-b0da-4368-952f-dd2a64db5b61"


        // spectro scan
        const val SPECTRO_SCAN_SPEC_VAR_CHARACTERISTIC            = "72d51101-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_MODE_VAR_CHARACTERISTIC           = "72d51102-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_TEMP_CHARACTERISTIC                = "72d51103-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_RSNC_CHARACTERISTIC                = "72d51104-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_TC_CHARACTERISTIC                  = "72d51105-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_SPEC_M0_CHARACTERISTIC             = "72d51106-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_SPEC_M1_CHARACTERISTIC             = "72d51107-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SCAN_SPEC_M2_CHARACTERISTIC             = "72d51108-b0da-4368-952f-dd2a64db5b61"
        /**
         * Scan status sits at fe, apart from the consecutive entries 01 to 08.
         */
        const val SPECTRO_SCAN_STATUS_CHARACTERISTIC              = "72d511fe-b0da-4368-952f-dd2a64db5b61"

        // spectro color
        const val SPECTRO_COLOR_XYZ_CHARACTERISTIC                = "72d51201-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_COLOR_LAB_CHARACTERISTIC                = "72d51202-b0da-4368-952f-dd2a64db5b61"
        /**
         * Colour status takes ff, while illuminant and observer continue at 03 and 04.
         */
        const val SPECTRO_COLOR_STATUS_CHARACTERISTIC             = "72d512ff-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_COLOR_ILLUMINANT_CHARACTERISTIC          = "72d51203-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_COLOR_OBSERVER_CHARACTERISTIC          = "72d51204-b0da-4368-952f-dd2a64db5b61"

        // spectro
        const val SPECTRO_SETTING_KEY_CHARACTERISTIC    = "72d51301-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SETTING_VALUE_CHARACTERISTIC  = "72d51302-b0da-4368-952f-dd2a64db5b61"
        const val SPECTRO_SETTING_INDEX_CHARACTERISTIC  = "72d51303-b0da-4368-952f-dd2a64db5b61"
        /**
         * Settings status also takes ff, and key, value and index are 01 to 03.
         */
        const val SPECTRO_SETTING_STATUS_CHARACTERISTIC = "72d513ff-b0da-4368-952f-dd2a64db5b61"

        // spectro command
        const val SPECTRO_COMMAND_CHARACTERISTIC                 = "72d51f01-b0da-4368-952f-dd2a64db5b61"
    }
}
