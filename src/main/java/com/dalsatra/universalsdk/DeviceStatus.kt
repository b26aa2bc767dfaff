/*
 * Outcome codes of device operations; SUCCESS is 0 and each error has its own integer.
 */
package com.dalsatra.universalsdk

enum class DeviceStatus(val value: Int) {
    SUCCESS(0),
    ERROR_MAX_ATTEMPTS(1),
    ERROR_TIMEOUT(2),
    ERROR_UNSUPPORTED_DEVICE(3),
    ERROR_DROPPED_CONNECTION(4),
    ERROR_UNAUTHORIZED(5),
    ERROR_INTERNAL(6)
}
