/*
 * Callback contract for internal state changes; only connection changes must be handled, because
 * the battery and external power callbacks default to doing nothing.
 */
package com.dalsatra.universalsdk.internal

import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus

internal interface OnInternalStateChangeListener {
    fun onConnectionStateChanged(sender:Any, newDeviceState: DeviceState, status: DeviceStatus)
    fun onBatteryStateChanged(sender:Any, newBatteryState: Int) {}
    fun onExtPowerStateChanged(sender:Any, newExtPowerState: Boolean) {}
}
