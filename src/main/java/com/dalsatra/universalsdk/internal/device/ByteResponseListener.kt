/*
 * Waits for one notification on a chosen characteristic and resumes a suspended caller with its
 * value converted to a byte. A notification is taken only if it comes from the device's current
 * BluetoothLeService, carries the given UUID and arrives while the continuation is active, so late
 * notifications after cancellation are ignored. On a match the listener unregisters itself through
 * setNotifyListener(null) before resuming.
 */
package com.dalsatra.universalsdk.internal.device

import android.bluetooth.BluetoothGattCharacteristic

import com.dalsatra.universalsdk.internal.BluetoothLeService
import com.dalsatra.universalsdk.internal.DataUtils

import java.util.UUID

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class ByteResponseListener(
    private val device: BluetoothDeviceTypeB,
    private val continuation: CancellableContinuation<Byte>,
    private val uuid: UUID
) : BluetoothLeService.OnCharacteristicNotifyListener {

    override fun onCharacteristicNotify(
        sender: BluetoothLeService, characteristic: BluetoothGattCharacteristic
    ) {
        if (
            sender == device.getBleService()
            && continuation.isActive
            && characteristic.uuid == uuid
        ) {
            device.setNotifyListener(null)
            continuation.resume(
                DataUtils.bytesToByte(characteristic.value)
            )
        }
    }
}
