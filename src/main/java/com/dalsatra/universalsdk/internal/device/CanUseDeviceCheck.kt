/*
 * An extension that asks AccessUtils whether this BluetoothDeviceTypeB may be used.
 */
package com.dalsatra.universalsdk.internal.device

import com.dalsatra.universalsdk.internal.AccessUtils

internal suspend fun BluetoothDeviceTypeB.canUseDeviceCheck(): Boolean {
    return AccessUtils.canUseDevice(context, this)
}
