/*
 * Wraps a USB serial driver as a Nix device by binding to a local SerialService and tracking a
 * connection state machine. connect() binds the service, opens the driver through it, installs a
 * serial error listener and moves the state from DISCONNECTED through BUSY_CONNECTING to IDLE.
 * close() undoes each step and always ends in DISCONNECTED. serialWrite and
 * serialWriteWithResponse run only from IDLE and pass through BUSY states. Every state change goes
 * through updateState to the listener given to connect.
 */
package com.dalsatra.universalsdk.internal.device

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.usb.UsbManager
import android.os.IBinder
import android.util.Log

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.internal.IntNonBlockingQueue
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.SerialService

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Abstract class representing device functionality of a Nix USB device
 */
internal abstract class UsbDeviceCommon(override val context: Context, val serialDriver: UsbSerialDriver, override val type: DeviceType) : IDeviceCommon, OnInternalStateChangeListener {

    /**
     * Calls the inherited disconnect first, then tears down the connection, so the listener sees
     * DISCONNECTED with SUCCESS.
     */
    override fun disconnect() {
        super.disconnect()
        close(DeviceStatus.SUCCESS)
    }

    /**
     * These text fields stay null until assigned elsewhere; the matching public properties turn
     * null into an empty string or an empty-string version.
     */
    var serialNumberText: String? = null
    var hardwareIdText: String? = null
    var serialService: SerialService? = null
    var stateListener: OnInternalStateChangeListener? = null

    override val serialNumber: String
        get() = serialNumberText ?: ""

    var firmwareText: String? = null
    override val firmwareVersion: DeviceVersion
        get() = DeviceVersion(firmwareText ?: "")

    var hardwareText: String? = null
    override val hardwareVersion: DeviceVersion
        get() = DeviceVersion(hardwareText ?: "")

    override val batteryLevel: Int?
        get() = null

    override val batteryQueue: IntNonBlockingQueue?
        get() = null

    override val permissionGranted: Boolean
        get() {
            // Returns false both when the driver has no device and when the USB system service is
            // unavailable, without asking for permission.
            val device = serialDriver.device ?: return false
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager?
            return usbManager?.hasPermission(device) ?: false
        }

    /**
     * Always reported as true for this device type.
     */
    override val extPowerState: Boolean = true

    var noteText: String? = null
    override val note: String
        get() = noteText ?: ""

    var softwareText: String? = null
    override val softwareVersion: DeviceVersion
        get() = DeviceVersion(softwareText ?: "")

    private var currentState: DeviceState = DeviceState.DISCONNECTED
    override val state: DeviceState
        get() {
            return currentState
        }

    var serviceBound = false
    /**
     * This is the connection actually passed to bindService. It stores the bound service in
     * serialService, then relays the bind event to the one-shot callback that startService waits
     * on.
     */
    private val serialServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast requires that the binder comes from SerialService's LocalBinder.
            serialService = (binder as SerialService.LocalBinder).service

            // Forward the connection event to the callback waiting in startService
            serviceConnectionRef?.onServiceConnected(name, binder)
        }

        // On unexpected service loss, clearing the bound flag makes close() skip unbindService.
        override fun onServiceDisconnected(name: ComponentName?) {
            serialService = null
            serviceBound = false
        }
    }

    override fun onBatteryStateChanged(sender: Any, newState: Int) {
        super.onBatteryStateChanged(sender, newState)
        stateListener?.onBatteryStateChanged(this, newState)
        // batteryQueue is always null in this class, so this add does nothing here.
        batteryQueue?.add(newState)
    }

    override fun onConnectionStateChanged(sender: Any, newState: DeviceState, status: DeviceStatus) {
        stateListener?.onConnectionStateChanged(this, newState, status)
    }

    override fun onExtPowerStateChanged(sender: Any, newState: Boolean) {
        super.onExtPowerStateChanged(sender, newState)
        stateListener?.onExtPowerStateChanged(this, newState)
    }

    /**
     * Holds the callback created by startService, which nothing else holds while the bind is
     * pending; it is cleared once that callback has resumed the waiting coroutine.
     */
    var serviceConnectionRef: ServiceConnection? = null
    private suspend fun startService(): Boolean {
        // Waits at most 1000 ms for the bind callback; a timeout gives null, which is reported as
        // false below.
        val result = withTimeoutOrNull(1000) {
            suspendCancellableCoroutine<Boolean> {
                serviceConnectionRef = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                        // The isActive check stops a second resume after a timeout has cancelled
                        // the wait or after the failed-bind path has already resumed it.
                        if (it.isActive) {
                            it.resume(true)
                            serviceConnectionRef = null
                        }
                    }
                    override fun onServiceDisconnected(p0: ComponentName?) {
                    }
                }
                val intent = Intent(context, SerialService::class.java)
                // When bindService returns false, no callback will arrive, so the wait resumes
                // with false at once instead of waiting for the timeout.
                serviceBound = context.bindService(intent, serialServiceConnection, Context.BIND_AUTO_CREATE)
                if (!serviceBound) {
                    Log.e("UsbDeviceCommon", "Could not start SerialService... check that it is declared in the manifest")
                    if (it.isActive)
                        it.resume(false)
                }
            }
        }
        if (result == null) {
            Log.e("UsbDeviceCommon", "Timeout when binding to SerialService")
            return false
        }
        return result
    }

    /**
     * Sets the state before notifying, so listeners that read state inside the callback see the
     * new value.
     */
    fun updateState(value: DeviceState, status: DeviceStatus) {
        currentState = value
        onConnectionStateChanged(this, currentState, status)
    }

    /**
     * The listener is stored before any checks, so close() on a failed start still reports
     * DISCONNECTED to it. If the device is already IDLE, the call returns true without binding
     * again; any BUSY state returns false and leaves the connection alone.
     */
    override suspend fun connect(listener: OnInternalStateChangeListener?): Boolean {
        stateListener = listener
        when (state) {
            DeviceState.DISCONNECTED -> {
                if (!startService()) {
                    Log.e("UsbDeviceCommon", "Could not start serial service")
                    close(DeviceStatus.ERROR_INTERNAL)
                    return false
                }
            }
            DeviceState.IDLE -> {
                Log.w("UsbDeviceCommon", "Device is already connected")
                return true
            }
            else -> {
                Log.e("UsbDeviceCommon", "Device is busy")
                return false
            }
        }
        updateState(DeviceState.BUSY_CONNECTING, DeviceStatus.SUCCESS)
        // The result is null if serialService was never set. Null does not equal SUCCESS, so that
        // case also closes with ERROR_INTERNAL.
        val result = serialService?.connect(serialDriver)
        if (result != SerialService.SerialStatus.SUCCESS) {
            Log.e("UsbDeviceCommon", "Received status ${result?.name} when opening connection")
            close(DeviceStatus.ERROR_INTERNAL)
            return false
        }

        // Close the connection on any serial error
        serialService?.serialErrorListener = object : SerialService.OnSerialErrorListener {
            // Any serial error after connecting closes the device and reports
            // ERROR_DROPPED_CONNECTION.
            override fun onSerialError(sender: SerialService, status: SerialService.SerialStatus) {
                super.onSerialError(sender, status)
                close(DeviceStatus.ERROR_DROPPED_CONNECTION)
            }
        }
        updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
        return true
    }

    /**
     * Each teardown step has its own try block, so a failing disconnect does not stop the unbind.
     * The listener is cleared only after updateState, so it still receives the final DISCONNECTED
     * event.
     */
    fun close(status: DeviceStatus) {
        try {
            serialService?.disconnect()
        } catch (e: Exception) {
            Log.w("UsbDeviceCommon", "Exception when closing serial connection")
            e.printStackTrace()
        }
        try {
            // unbindService throws for a connection that is not registered, so it is called only
            // when the bound flag is set.
            if (serviceBound)
                context.unbindService(serialServiceConnection)
        } catch (e: Exception) {
            Log.w("UsbDeviceCommon", "Exception when unbinding serial service")
        }
        // Unbound now, so a second close does not unbind again or reach the old service.
        serviceBound = false
        serialService = null
        updateState(DeviceState.DISCONNECTED, status)
        stateListener = null
    }

    suspend fun serialWrite(buffer: ByteArray): Boolean {
        // Returns false when there is no service, or when the state is anything but IDLE, such as
        // during BUSY_DATA_TRANSFER. A successful write brings the state back to IDLE.
        val service = serialService ?: return false
        if (state != DeviceState.IDLE) {
            return false
        }

        updateState(DeviceState.BUSY_RUNNING_COMMAND, DeviceStatus.SUCCESS)
        val result = service.writeRaw(buffer)
        if (result.status == SerialService.SerialStatus.SUCCESS) {
            updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
            return true
        }
        // A failure that closed the device has left it DISCONNECTED; any other returns it to IDLE.
        if (state == DeviceState.BUSY_RUNNING_COMMAND) updateState(DeviceState.IDLE, DeviceStatus.ERROR_INTERNAL)
        return false
    }

    /**
     * First writes through serialWrite, which returns to IDLE when it succeeds. It then switches
     * to BUSY_DATA_TRANSFER and reads with the given timeout, 0 by default. It returns the bytes
     * read, or null if the service, the state, the write or the read fails.
     */
    suspend fun serialWriteWithResponse(buffer: ByteArray, timeout: Int = 0): ByteArray? {
        val service = serialService ?: return null
        if (state != DeviceState.IDLE) {
            return null
        }

        if (!serialWrite(buffer)) {
            return null
        }
        updateState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)
        val result = service.readRaw(timeout)
        if (result.status != SerialService.SerialStatus.SUCCESS) {
            // As in serialWrite, a failure that did not close the device returns it to IDLE.
            if (state == DeviceState.BUSY_DATA_TRANSFER) updateState(DeviceState.IDLE, DeviceStatus.ERROR_INTERNAL)
            return null
        }
        updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
        return result.bytes
    }

    /**
     * Sends a command and returns exactly length reply bytes; null when the exchange fails or
     * fewer bytes arrive.
     */
    suspend fun requestBytes(command: ByteArray, length: Int): ByteArray? =
        serialWriteWithResponse(command, length)?.takeIf { it.size >= length }?.copyOf(length)

    /**
     * Sends a command that the device does not answer.
     */
    suspend fun sendCommand(bytes: ByteArray): Boolean = serialWrite(bytes)

    companion object
}
