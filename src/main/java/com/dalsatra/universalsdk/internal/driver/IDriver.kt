/*
 * Declares the device driver contract: suspend versions of connecting, field calibration,
 * measuring and toggling device feedback options, each returning a DeviceResult. connectSuspend
 * instead returns a Boolean and reports internal state changes through the given listener.
 */
package com.dalsatra.universalsdk.internal.driver

import com.dalsatra.universalsdk.IDeviceCompat
import com.dalsatra.universalsdk.OnDeviceResultListener.DeviceResult
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener

internal interface IDriver : IDeviceCompat {
    suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean
    suspend fun setFieldCalibrationSuspend(enabled: Boolean): DeviceResult
    suspend fun invalidateFieldCalibrationSuspend(): DeviceResult
    suspend fun runFieldCalibrationSuspend(tileString: String): DeviceResult
    suspend fun measureSuspend(modes: Array<out ScanMode>): DeviceResult
    suspend fun setTemperatureCompensationSuspend(enabled: Boolean): DeviceResult
    suspend fun setRgbFeedbackSuspend(enabled: Boolean): DeviceResult
    suspend fun setHapticFeedbackSuspend(enabled: Boolean): DeviceResult
    suspend fun ledTestSuspend(): DeviceResult

    val permissionGranted: Boolean

    companion object {
        const val BATTERY_LEVEL_LOW = 5

        /**
         * Format string with two %s placeholders, filled in order with the class name and the
         * supported device type.
         */
        const val MESSAGE_INCORRECT_DEVICE_TYPE = "Class %s only supports %s devices"
    }
}
