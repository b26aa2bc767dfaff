/*
 * Connection lifecycle states of a device, each with a fixed integer value.
 */
package com.dalsatra.universalsdk

enum class DeviceState(val value: Int) {
    DISCONNECTED(0),
    BUSY_CONNECTING(1),
    BUSY_DISCOVERING(2),
    BUSY_SUBSCRIBING(3),
    BUSY_DATA_TRANSFER(4),
    BUSY_RUNNING_COMMAND(5),
    IDLE(6)
}
