/*
 * Defines what every device implementation must provide: suspend calls to connect and unlock,
 * read-only identity, version and power properties, and a queue of battery readings.
 */
package com.dalsatra.universalsdk.internal.device

import android.content.Context
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.internal.IntNonBlockingQueue
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener

internal interface IDeviceCommon
{
    val context: Context?
    val type: DeviceType
    val permissionGranted: Boolean

    suspend fun connect(listener: OnInternalStateChangeListener?): Boolean

    fun disconnect()
    {
        // The default disconnect only empties the battery queue, and does nothing if the queue is
        // null.
        batteryQueue?.clear()
    }

    suspend fun unlock(): Byte?

    val state: DeviceState
    val serialNumber: String
    val hardwareVersion: DeviceVersion
    val firmwareVersion: DeviceVersion
    val softwareVersion: DeviceVersion
    val note: String
    val extPowerState: Boolean
    val batteryLevel: Int?
    val batteryQueue: IntNonBlockingQueue?

    companion object
    {
        // Short.MIN_VALUE widened to Int, which is -32768.
        const val TEMPERATURE_ERROR: Int = Short.MIN_VALUE.toInt()
        const val BATTERY_QUEUE_SIZE = 10
    }
}
