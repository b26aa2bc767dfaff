/*
 * Manages one Bluetooth LE device's link by binding to BluetoothLeService, connecting with retries
 * and reporting each state change to a listener. startService binds the service and suspends until
 * a one-shot ServiceConnection is told of the bind, or until one second passes. connect may
 * proceed only from DISCONNECTED, and it moves state through BUSY_CONNECTING, BUSY_DISCOVERING and
 * BUSY_SUBSCRIBING by calling updateState. closeConnection ends the GATT link and the bind, resets
 * state to DISCONNECTED and then drops the listener. Callers set the cached note, serial and
 * version strings, and the getters return "" for any that are unset.
 */
package com.dalsatra.universalsdk.internal.device

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.internal.BluetoothLeService
import com.dalsatra.universalsdk.internal.BluetoothLeService.GattConnectionPriority
import com.dalsatra.universalsdk.internal.BluetoothLeService.GattStatus
import com.dalsatra.universalsdk.internal.IntNonBlockingQueue
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal abstract class BluetoothDeviceCommon(
    override val context: Context,
    val address: String,
    override val type: DeviceType
) : IDeviceCommon, OnInternalStateChangeListener,
    BluetoothLeService.OnCharacteristicNotifyListener {

    companion object {
        const val QUERY_TIMEOUT_MS = 5000L
    }

    private var noteString: String? = null
    private var serialNumberString: String? = null
    override val permissionGranted = true
    /**
     * Holds the reported battery values. batteryLevel reads peekTail and gives 0 when that returns
     * null.
     */
    override val batteryQueue: IntNonBlockingQueue =
        IntNonBlockingQueue(IDeviceCommon.BATTERY_QUEUE_SIZE)
    /**
     * Only updateState assigns this, so every change also reaches stateListener.
     */
    final override var state: DeviceState = DeviceState.DISCONNECTED
        private set

    private var firmwareVersionString: String? = null
    private var hardwareVersionString: String? = null
    private var softwareVersionString: String? = null
    override var extPowerState = false
    internal var bleService: BluetoothLeService? = null
    private var serviceBound = false
    /**
     * Holds startService's one-shot connection, which nothing else holds while the bind is
     * pending; the connection clears it after its first callback.
     */
    private var externalServiceConnection: ServiceConnection? = null
    private var stateListener: OnInternalStateChangeListener? = null
    internal var notifyListener: BluetoothLeService.OnCharacteristicNotifyListener? = null

    override val note: String get() = noteString ?: ""
    override val serialNumber: String get() = serialNumberString ?: ""
    override val batteryLevel: Int get() = batteryQueue.peekTail() ?: 0
    override val firmwareVersion get() = DeviceVersion(firmwareVersionString ?: "")
    override val hardwareVersion get() = DeviceVersion(hardwareVersionString ?: "")
    override val softwareVersion get() = DeviceVersion(softwareVersionString ?: "")

    /**
     * The listener is called before the value is queued, so reading batteryLevel inside that
     * callback still returns the previous reading.
     */
    override fun onBatteryStateChanged(sender: Any, newState: Int) {
        super.onBatteryStateChanged(sender, newState)
        this.stateListener?.onBatteryStateChanged(this, newState)
        this.batteryQueue.add(newState)
    }

    override fun onConnectionStateChanged(
        sender: Any, newState: DeviceState, status: DeviceStatus
    ) {
        this.stateListener?.onConnectionStateChanged(this, newState, status)
    }

    /**
     * As with battery, extPowerState still holds the old value while the listener runs.
     */
    override fun onExtPowerStateChanged(sender: Any, newState: Boolean) {
        super.onExtPowerStateChanged(sender, newState)
        this.stateListener?.onExtPowerStateChanged(this, newState)
        this.extPowerState = newState
    }

    /**
     * State is assigned before the notification, so a listener that reads state sees the new
     * value.
     */
    fun updateState(value: DeviceState, status: DeviceStatus) {
        state = value
        onConnectionStateChanged(this, value, status)
    }

    /**
     * This is the connection actually passed to bindService. It stores the binder's service before
     * forwarding the callback, so startService resumes only once bleService is set.
     */
    private val bleServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            setBleService((service as BluetoothLeService.LocalBinder).service)
            externalServiceConnection?.onServiceConnected(componentName, service)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Clearing serviceBound here means closeConnection will not try to unbind a service
            // that is already gone.
            setBleService(null)
            serviceBound = false
        }
    }

    /**
     * Returns true once the bind completes, and false if bindService refuses or no callback
     * arrives within 1000 ms, in which case withTimeoutOrNull yields null and the run block
     * supplies false.
     */
    suspend fun startService(): Boolean {
        return withTimeoutOrNull(1_000) {
            suspendCancellableCoroutine<Boolean> { continuation ->

                val serviceConnection = object : ServiceConnection {
                    override fun onServiceConnected(
                        componentName: ComponentName, service: IBinder
                    ) {
                        // The isActive check stops a second callback from resuming the
                        // continuation twice, which would throw, and stops a callback from
                        // resuming it after the timeout cancelled it.
                        if (continuation.isActive) {
                            continuation.resume(true)
                            externalServiceConnection = null
                        }
                    }

                    override fun onServiceDisconnected(componentName: ComponentName) {
                    }
                }

                // Set before binding so that bleServiceConnection can find it when the bind is
                // delivered.
                externalServiceConnection = serviceConnection
                val gattServiceIntent = Intent(context, BluetoothLeService::class.java)

                serviceBound = context.bindService(
                    gattServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE
                )

                if (!serviceBound) {
                    Log.e(
                        "BluetoothDeviceCommon",
                        "Could not start BluetoothLeService... check that it is declared in the manifest"
                    )

                    // A failed bind resumes with false right away instead of waiting for the
                    // timeout.
                    if (continuation.isActive) {
                        continuation.resume(false)
                    }
                }
            }
        } ?: run {
            Log.e("BluetoothDeviceCommon", "Timeout when binding to BluetoothLeService")
            false
        }
    }

    override suspend fun connect(
        listener: OnInternalStateChangeListener?
    ): Boolean {
        // The listener is replaced even on the early returns below, including when the device is
        // busy.
        stateListener = listener

        // Only DISCONNECTED goes on to bind and connect; IDLE counts as success with no work, and
        // any busy state fails.
        when (state) {
            DeviceState.DISCONNECTED -> {

                if (!startService()) {
                    Log.e("BluetoothDeviceCommon", "Could not start Bluetooth service")
                    // Unbinds a bind whose callback did not arrive in time.
                    this.closeConnection(DeviceStatus.ERROR_INTERNAL)
                    return false
                }
            }
            DeviceState.IDLE -> {
                Log.w("BluetoothDeviceCommon", "Device is already connected")
                return true
            }
            else -> {
                Log.e("BluetoothDeviceCommon", "Device is busy")
                return false
            }
        }

        // Attempt to connect a few times
        var nAttempts = 0
        var status: GattStatus
        // Each pass reports BUSY_CONNECTING again, and a missing service counts as ERROR_INTERNAL.
        // For example, if two attempts fail and the third succeeds, the loop stops with nAttempts
        // at 3; after five failures it stops with status still not SUCCESS.
        do {
            this.updateState(DeviceState.BUSY_CONNECTING, DeviceStatus.SUCCESS)
            status = bleService?.connect(address) ?: GattStatus.ERROR_INTERNAL
            nAttempts++
            // todo Should we wait here before trying again?
        } while (nAttempts < 5 && status != GattStatus.SUCCESS)

        if (status != GattStatus.SUCCESS) {
            // closeConnection also unbinds and resets state to DISCONNECTED, so a later connect
            // starts from scratch.
            this.closeConnection(DeviceStatus.ERROR_MAX_ATTEMPTS)
            return false
        }

        // Set connection listener to notify when connection is dropped
        this.bleService?.setOnConnectionStateChangeListener(
            object : BluetoothLeService.OnConnectionStateChangeListener {
                // Registered only after the link is up, so a drop during discovery or afterwards
                // closes the connection with ERROR_DROPPED_CONNECTION.
                override fun onGattDisconnected(
                    sender: BluetoothLeService, status: Int
                ) {
                    super.onGattDisconnected(sender, status)
                    closeConnection(DeviceStatus.ERROR_DROPPED_CONNECTION)
                }
            }
        )

        // Request high connection priority
        bleService?.requestConnectionPriority(
            GattConnectionPriority.CONNECTION_PRIORITY_HIGH
        )

        // Discover services
        this.updateState(DeviceState.BUSY_DISCOVERING, DeviceStatus.SUCCESS)
        val supportedGattServices = bleService?.getSupportedGattServices()
        // A null service list is reported as a timeout.
        if (supportedGattServices == null) {
            this.closeConnection(DeviceStatus.ERROR_TIMEOUT)
            return false
        }

        // This method leaves state at BUSY_SUBSCRIBING; nothing here moves it on to IDLE.
        this.updateState(DeviceState.BUSY_SUBSCRIBING, DeviceStatus.SUCCESS)

        return true
    }

    override fun disconnect() {
        super.disconnect()
        closeConnection(DeviceStatus.SUCCESS)
    }

    /**
     * Each teardown step has its own try, so a failing GATT disconnect still lets the unbind run,
     * and state always ends as DISCONNECTED with the given status.
     */
    fun closeConnection(status: DeviceStatus) {
        try {
            bleService?.disconnect()
        } catch (ex: java.lang.Exception) {
            Log.w("BluetoothDeviceCommon", "Exception when closing GATT connection")
            ex.printStackTrace()
        }

        try {
            if (this.serviceBound)
                context.unbindService(this.bleServiceConnection)
        } catch (ex: java.lang.Exception) {
            Log.w("BluetoothDeviceCommon", "Exception when unbinding BLE service")
            ex.printStackTrace()
        }
        // Unbound now, so a second close does not unbind again or reach the old service.
        this.serviceBound = false
        setBleService(null)

        this.updateState(DeviceState.DISCONNECTED, status)
        // Cleared only after the DISCONNECTED notification, so the listener still receives it.
        this.stateListener = null
    }

    // BLE service
    fun getBleService(): BluetoothLeService? {
        return bleService
    }

    fun setBleService(value: BluetoothLeService?) {
        bleService = value
    }

    // Firmware version
    fun setFirmwareVersion(value: String?) {
        firmwareVersionString = value
    }

    // Hardware version
    fun setHardwareVersion(value: String?) {
        hardwareVersionString = value
    }

    // Software version
    fun setSoftwareVersion(value: String?) {
        softwareVersionString = value
    }

    // Ext power state
    fun isExtPowerOn(): Boolean {
        return extPowerState
    }

    /**
     * ByteResponseListener clears this when its awaited notification arrives.
     */
    fun getNotifyListener(): BluetoothLeService.OnCharacteristicNotifyListener? {
        return notifyListener
    }

    fun setNotifyListener(value: BluetoothLeService.OnCharacteristicNotifyListener?) {
        notifyListener = value
    }

    // Note
    fun setNote(value: String?) {
        noteString = value
    }

    fun setSerialNumber(value: String?) {
        serialNumberString = value
    }
}
