package com.dalsatra.universalsdk

/**
 * List of status codes that can be returned by the sensor when it completes an operation
 */
enum class CommandStatus(val value: Int) {
    /** Operation completed successfully */
    SUCCESS(0x00),

    /** Sensor is not ready */
    ERROR_NOT_READY(0x01),

    /** Command is not supported */
    ERROR_NOT_SUPPORTED(0x02),

    /** Invalid arguments were provided in the command */
    ERROR_INVALID_ARGUMENT(0x03),

    /** Sensor has insufficient battery power to complete the operation */
    ERROR_LOW_POWER(0x04),

    /** Sensor took too long to complete the operation */
    ERROR_TIMEOUT(0x05),

    /** Command was affected by ambient light */
    ERROR_AMBIENT_LIGHT(0x06),

    /** Scan delta exceeded the allowed value */
    ERROR_SCAN_DELTA(0x07),

    /** Sensor encountered an internal error */
    ERROR_INTERNAL(0x08),

    /** Sensor temperature warning */
    WARNING_TEMPERATURE(0x09)
}
