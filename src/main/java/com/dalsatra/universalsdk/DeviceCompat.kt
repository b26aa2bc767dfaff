/*
 * Wraps one measuring device behind the IDeviceCompat interface, whether it is reached over USB
 * serial or over Bluetooth by address. Each constructor picks a concrete IDriver from the detected
 * device type. connect then sets up analytics and stores the listener. It either starts the driver
 * at once or first asks the USB manager for permission and continues in usbPermissionReceiver.
 * Commands run as coroutines on the scope made by connectDriver and report back on the main thread
 * through mainHandler, while driver events come in through internalStateListener and go out to the
 * caller's listener.
 */
package com.dalsatra.universalsdk

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.dalsatra.universalsdk.internal.AccessUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.BluetoothDeviceTypeA
import com.dalsatra.universalsdk.internal.device.BluetoothDeviceTypeB
import com.dalsatra.universalsdk.internal.device.UsbDeviceTypeA
import com.dalsatra.universalsdk.internal.device.UsbDeviceTypeB
import com.dalsatra.universalsdk.internal.driver.DriverMini
import com.dalsatra.universalsdk.internal.driver.DriverMini2
import com.dalsatra.universalsdk.internal.driver.DriverMini3
import com.dalsatra.universalsdk.internal.driver.DriverPro
import com.dalsatra.universalsdk.internal.driver.DriverPro2
import com.dalsatra.universalsdk.internal.driver.DriverQC
import com.dalsatra.universalsdk.internal.driver.DriverSpectro2
import com.dalsatra.universalsdk.internal.driver.DriverSpectroL
import com.dalsatra.universalsdk.internal.driver.IDriver
import java.lang.ref.SoftReference
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class DeviceCompat : IDeviceCompat {
    private val context: Context
    /**
     * Exactly one of address and serialDriver is set, depending on the constructor used;
     * interfaceType and id depend on that split.
     */
    private var address: String?
    private var serialDriver: UsbSerialDriver?
    override var rssi: Int

    /**
     * Null when the device type is not recognised. Every delegating property then returns its
     * default, and isReady stays false, so every command fails with ERROR_INTERNAL.
     */
    private var driver: IDriver? = null

    /**
     * Held softly, so the listener may be collected under memory pressure; every post uses get()
     * and skips the callback if it is gone.
     */
    private var stateListenerReference: SoftReference<IDeviceCompat.OnDeviceStateChangeListener>? = null

    /**
     * All listener callbacks are posted here, so they always run on the main thread, even when
     * they are triggered from IO coroutines.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null until connectDriver runs. It is replaced on each connect and cancelled inside
     * postDisconnected, which also ends any command coroutines still running.
     */
    private var scope: CoroutineScope? = null

    /**
     * Set by connect; while it is null, measurements and connections are simply not tracked.
     */
    private var analyticsTracker: Tracker? = null

    // Constructors
    constructor(context: Context, serialDriver: UsbSerialDriver) {
        this.context = context
        this.address = null
        this.serialDriver = serialDriver

        // Can be null for an unknown product id or a missing USB device, which leaves the instance
        // unusable but still constructed.
        this.driver = createUsbDriver(context, serialDriver)

        this.rssi = 0
    }

    constructor(context: Context, address: String, name: String, rssi: Int = Int.MIN_VALUE) {
        this.context = context
        this.address = address
        this.serialDriver = null

        this.driver = createBluetoothDriver(context, address, name)

        this.rssi = rssi
    }

    // Exposed interface methods
    override fun connect(listener: IDeviceCompat.OnDeviceStateChangeListener) {
        // Setup analytics tracker
        try {
            // A new tracker is built on every connect. A missing analytics library shows up as
            // NoClassDefFoundError and is turned into a RuntimeException before any listener or
            // state is touched.
            analyticsTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.nix_sdk_tracker).also { t ->
                t?.setAppVersion("4.1.0")
            }
        } catch (e: NoClassDefFoundError) {
            throw RuntimeException("Unable to resolve Google Analytics dependency. Make sure to declare dependency in app level build.gradle")
        }

        // Only a DISCONNECTED driver may connect. With no driver, driver?.state is null and also
        // fails this test, so the listener gets onDisconnected with ERROR_INTERNAL; a connection
        // that is already up keeps its listener and scope.
        if (driver?.state !== DeviceState.DISCONNECTED) {
            mainHandler.post { listener.onDisconnected(this, DeviceStatus.ERROR_INTERNAL) }
            return
        }

        // Retain a soft reference to the listener
        stateListenerReference = SoftReference(listener)

        Log.d(TAG, "Driver permission is ${driver?.permissionGranted}")

        // If permission has already been granted for this device, start talking now
        if (driver?.permissionGranted == true) {
            // Bluetooth drivers and already-approved USB devices take this path and skip the
            // permission request.
            connectDriver()
            return
        }

        // Otherwise, if it's a USB device, request permission to use this device
        val usbDevice = serialDriver?.device
        // Permission is only requested for USB here; a Bluetooth driver that still lacks
        // permission ends up in this branch.
        if (usbDevice == null) {
            Log.e(TAG, "USB permission request routine started for non USB device")
            postDisconnected(DeviceStatus.ERROR_INTERNAL)
            return
        }

        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager?
        if (manager == null) {
            Log.e(TAG, "Could not get USB manager when requesting permissions")
            postDisconnected(DeviceStatus.ERROR_INTERNAL)
            return
        }

        // From Android 12 a PendingIntent must state its mutability explicitly, and FLAG_MUTABLE
        // lets the system add EXTRA_PERMISSION_GRANTED to the broadcast; the intent names this
        // package, so no other app can fill it in.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val permissionIntent = PendingIntent.getBroadcast(context, 0, Intent(USB_PERMISSION).setPackage(context.packageName), flags)
        // The receiver is registered before the request is made, so the reply cannot arrive
        // unheard; the result is handled in usbPermissionReceiver.
        context.registerReceiver(usbPermissionReceiver, IntentFilter(USB_PERMISSION))

        manager.requestPermission(usbDevice, permissionIntent)
    }

    override val interfaceType: IDeviceCompat.InterfaceType
        get() = when {
            // Relies on the constructor split; an instance with both or neither set reports
            // UNDEFINED.
            address != null && serialDriver == null -> IDeviceCompat.InterfaceType.BLE
            address == null && serialDriver != null -> IDeviceCompat.InterfaceType.USB_CDC
            else -> IDeviceCompat.InterfaceType.UNDEFINED
        }

    /**
     * BLE returns the address; anything else returns vendor, product and device ids as four-digit
     * uppercase hex. For example, vendorId 0x2341, productId 0x8036 and deviceId 1002 give
     * "2341:8036:03EA". The trailing elvis only matters if the when yields null.
     */
    override val id: String
        get() {
            return when (interfaceType) {
                IDeviceCompat.InterfaceType.BLE -> address
                else -> {
                    val vendorId = serialDriver?.device?.vendorId
                    val productId = serialDriver?.device?.productId
                    val deviceId = serialDriver?.device?.deviceId

                    "${String.format("%04X", vendorId)}:${String.format("%04X", productId)}:${
                        String.format(
                            "%04X",
                            deviceId
                        )
                    }"
                }
            } ?: ""
        }

    /**
     * Read from a string resource, so it is the same for every device instance.
     */
    override val sdkId: String
        get() = context.getString(R.string.nix_sdk_build_uuid)

    /**
     * This and the following delegating properties return a neutral value when driver is null:
     * false, an empty string or array, NaN, a blank DeviceVersion, UNKNOWN, DISCONNECTED or null.
     */
    override val batteryLevel: Int?
        get() = driver?.batteryLevel

    override val extPowerState: Boolean
        get() = driver?.extPowerState ?: false

    override val fieldCalibrationDue: Boolean
        get() = driver?.fieldCalibrationDue ?: false

    override val fieldCalibrationEnabled: Boolean
        get() = driver?.fieldCalibrationEnabled ?: false

    override var fieldCalibrationMaxDelta: Double
        get() = driver?.fieldCalibrationMaxDelta ?: Double.NaN
        set(value) {
            // With no driver, the assignment is dropped and the getter keeps returning NaN.
            driver?.fieldCalibrationMaxDelta = value
        }

    override val firmwareVersion: DeviceVersion
        get() = driver?.firmwareVersion ?: DeviceVersion("")

    override val hapticFeedbackEnabled: Boolean
        get() = driver?.hapticFeedbackEnabled ?: false

    override val hardwareVersion: DeviceVersion
        get() = driver?.hardwareVersion ?: DeviceVersion("")

    override val note: String
        get() = driver?.note ?: ""

    override val powerState: Boolean
        get() = driver?.powerState ?: false

    override val providesDensity: Boolean
        get() = driver?.providesDensity ?: false

    override val providesSpectral: Boolean
        get() = driver?.providesSpectral ?: false

    override val referenceDate: Date?
        get() = driver?.referenceDate

    override val referenceTemperature: Float?
        get() = driver?.referenceTemperature

    override val rgbFeedbackEnabled: Boolean
        get() = driver?.rgbFeedbackEnabled ?: false

    override val scanCount: Int?
        get() = driver?.scanCount

    override val scanTemperature: Float?
        get() = driver?.scanTemperature

    override val serialNumber: String
        get() = driver?.serialNumber ?: ""

    override val softwareVersion: DeviceVersion
        get() = driver?.softwareVersion ?: DeviceVersion("")

    override val state: DeviceState
        get() = driver?.state ?: DeviceState.DISCONNECTED

    override val supportedModes: Array<ScanMode>
        get() = driver?.supportedModes ?: arrayOf()

    override val supportedReferences: Array<ReferenceWhite>
        get() = driver?.supportedReferences ?: arrayOf()

    override val supportsFieldCalibration: Boolean
        get() = driver?.supportsFieldCalibration ?: false

    override val supportsHapticFeedback: Boolean
        get() = driver?.supportsHapticFeedback ?: false

    override val supportsRgbFeedback: Boolean
        get() = driver?.supportsRgbFeedback ?: false

    override val supportsTemperatureCompensation: Boolean
        get() = driver?.supportsTemperatureCompensation ?: false

    override val temperatureCompensationEnabled: Boolean
        get() = driver?.temperatureCompensationEnabled ?: false

    override val type: DeviceType
        get() = driver?.type ?: DeviceType.UNKNOWN

    override fun disconnect() {
        // Any notification back comes only if the driver reports DISCONNECTED through
        // internalStateListener, which then posts onDisconnected and cancels the scope.
        driver?.disconnect()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is IDeviceCompat) {
            return false
        }
        // Compares id, rssi and type, so a device seen again with a new signal strength is treated
        // as a different object.
        return other.id.contentEquals(id) && other.rssi == rssi && other.type == type
    }

    override fun hashCode(): Int {
        // Uses the same three fields as equals, so equal objects produce equal hashes.
        return id.hashCode() * rssi * type.value
    }

    override fun isTileStringValid(tileString: String): Boolean? {
        // Null when there is no driver, which is distinct from false (an invalid tile string).
        return driver?.isTileStringValid(tileString)
    }

    override fun invalidateFieldCalibration(listener: OnDeviceResultListener) {
        // Every command follows this pattern. When not ready, the error is delivered right away on
        // the caller's thread; otherwise the driver call runs on the IO scope and the result is
        // posted to the main thread.
        if (!isReady()) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
        } else {
            scope?.launch {
                val result = driver?.invalidateFieldCalibrationSuspend()
                // A null result, from a missing driver or a driver returning none, becomes
                // ERROR_INTERNAL.
                val status = result?.status ?: CommandStatus.ERROR_INTERNAL

                mainHandler.post {
                    listener.onDeviceResult(status)
                }
            }
        }
    }

    override fun ledTest(listener: OnDeviceResultListener) {
        if (!isReady()) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
        } else {
            scope?.launch {
                val result = driver?.ledTestSuspend()
                // Any non-null result counts as SUCCESS here; only a null result gives
                // ERROR_INTERNAL.
                val status = if (result == null) CommandStatus.ERROR_INTERNAL else CommandStatus.SUCCESS

                mainHandler.post {
                    listener.onDeviceResult(status)
                }
            }
        }
    }

    override fun measure(listener: OnDeviceResultListener, vararg modes: ScanMode) {
        if (!isReady()) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
        } else {
            scope?.launch {
                // An empty vararg means every mode the driver supports. For example,
                // measure(listener) with supportedModes [A, B] measures both A and B.
                val requestedModes = if (modes.isEmpty()) supportedModes else modes
                val result = driver?.measureSuspend(requestedModes)

                val status = result?.status ?: CommandStatus.ERROR_INTERNAL
                val measurements = result?.measurements

                // Each returned measurement is tracked on the IO thread before the callback is
                // posted.
                analyticsTracker?.let { t ->
                    measurements?.values?.forEach { m ->
                        AccessUtils.trackDeviceMeasurement(context, t, m)
                    }
                }

                mainHandler.post {
                    listener.onDeviceResult(status, measurements)
                }
            }
        }
    }

    override fun runFieldCalibration(listener: OnDeviceResultListener, tileString: String) {
        if (!isReady()) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
        } else {
            scope?.launch {
                // The tile string is passed to the driver unchanged; isTileStringValid can check
                // it beforehand.
                val result = driver?.runFieldCalibrationSuspend(tileString)

                val status = result?.status ?: CommandStatus.ERROR_INTERNAL
                val measurements = result?.measurements

                mainHandler.post {
                    listener.onDeviceResult(status, measurements)
                }
            }
        }
    }

    override fun setFieldCalibrationEnabled(listener: OnDeviceResultListener, enabled: Boolean) {
        if (!isReady()) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
        } else {
            scope?.launch {
                // This and the following setters share the same flow; any measurements the driver
                // returns are handed to the listener along with the status.
                val result = driver?.setFieldCalibrationSuspend(enabled)

                val status = result?.status ?: CommandStatus.ERROR_INTERNAL
                val measurements = result?.measurements

                mainHandler.post {
                    listener.onDeviceResult(status, measurements)
                }
            }
        }
    }

    override fun setHapticFeedbackEnabled(listener: OnDeviceResultListener, enabled: Boolean) {
        if (!isReady()) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
        } else {
            scope?.launch {
                val result = driver?.setHapticFeedbackSuspend(enabled)

                val status = result?.status ?: CommandStatus.ERROR_INTERNAL
                val measurements = result?.measurements

                mainHandler.post {
                    listener.onDeviceResult(status, measurements)
                }
            }
        }
    }

    override fun setRgbFeedbackEnabled(listener: OnDeviceResultListener, enabled: Boolean) {
        if (!isReady()) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
        } else {
            scope?.launch {
                val result = driver?.setRgbFeedbackSuspend(enabled)

                val status = result?.status ?: CommandStatus.ERROR_INTERNAL
                val measurements = result?.measurements

                mainHandler.post {
                    listener.onDeviceResult(status, measurements)
                }
            }
        }
    }

    override fun setTemperatureCompensationEnabled(listener: OnDeviceResultListener, enabled: Boolean) {
        if (!isReady()) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
        } else {
            scope?.launch {
                val result = driver?.setTemperatureCompensationSuspend(enabled)

                val status = result?.status ?: CommandStatus.ERROR_INTERNAL
                val measurements = result?.measurements

                mainHandler.post {
                    listener.onDeviceResult(status, measurements)
                }
            }
        }
    }

    // Private methods
    private fun isReady(): Boolean {
        // False before the first connect, after postDisconnected has cancelled the scope, and
        // whenever no driver exists.
        return scope?.isActive == true && driver != null
    }

    private fun connectDriver() {
        // A fresh scope per connection, so a scope cancelled by an earlier disconnect is never
        // reused. SupervisorJob keeps one failing command coroutine from cancelling the others.
        val newScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        scope = newScope
        if (newScope.isActive) {
            newScope.launch {
                // Passes internalStateListener so the driver's battery, power and connection
                // events are routed back through this class; a null driver counts as a failed
                // connect.
                val connected = driver?.connectSuspend(internalStateListener) ?: false

                if (connected) {
                    postConnected()
                } else {
                    postDisconnected(DeviceStatus.ERROR_INTERNAL)
                }
            }
        } else {
            postDisconnected(DeviceStatus.ERROR_INTERNAL)
        }
    }

    private fun postConnected() {
        // Only the listener callback is posted to the main thread; the analytics call below runs
        // on the calling IO thread.
        mainHandler.post {
            stateListenerReference?.get()?.onConnected(this)
        }

        analyticsTracker?.let { t ->
            AccessUtils.trackDeviceConnected(context, t, this)
        }
    }

    private fun postDisconnected(status: DeviceStatus) {
        // The listener and scope of this connection are taken now, so a connect made before the
        // block runs keeps its own.
        val listenerReference = stateListenerReference
        val disconnectedScope = scope
        mainHandler.post {
            // The order matters: notify first, then clear the reference so later events reach no
            // one, then cancel the scope so isReady turns false and pending commands stop.
            listenerReference?.get()?.onDisconnected(this, status)

            listenerReference?.clear()
            disconnectedScope?.cancel()
        }
    }

    private fun postBatteryState(newState: Int) {
        mainHandler.post {
            // Reports the driver's batteryLevel as read when the posted block runs, or 0 when it
            // is unknown, rather than newState.
            stateListenerReference?.get()?.onBatteryStateChanged(this, batteryLevel ?: 0)
        }
    }

    private fun postExtPowerState(on: Boolean) {
        mainHandler.post {
            stateListenerReference?.get()?.onExtPowerStateChanged(this, on)
        }
    }

    // Broadcast Receiver for USB permissions
    private val usbPermissionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Checks the action, so only replies to the request made in connect are acted on; the
            // receiver is then unregistered.
            if (USB_PERMISSION == intent.action) {
                this@DeviceCompat.context.unregisterReceiver(this)
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // On approval, connection proceeds exactly as if permission had already been
                    // granted.
                    connectDriver()
                } else {
                    Log.e(TAG, "Permission denied for device ${serialDriver?.device}")
                    postDisconnected(DeviceStatus.ERROR_INTERNAL)
                }
            }
        }
    }

    // Internal state listener implementation
    private val internalStateListener: OnInternalStateChangeListener = object : OnInternalStateChangeListener {
        override fun onBatteryStateChanged(sender: Any, newState: Int) {
            // Runs the interface's default handling before forwarding to the app listener.
            super.onBatteryStateChanged(sender, newState)
            postBatteryState(newState)
        }

        override fun onConnectionStateChanged(sender: Any, newState: DeviceState, status: DeviceStatus) {
            // Only DISCONNECTED is forwarded; a successful connection is reported by connectDriver
            // from the result of connectSuspend.
            if (newState == DeviceState.DISCONNECTED) {
                postDisconnected(status)
            }
        }

        override fun onExtPowerStateChanged(sender: Any, newState: Boolean) {
            super.onExtPowerStateChanged(sender, newState)
            postExtPowerState(newState)
        }
    }

    // Factory Methods
    companion object {
        private const val TAG = "DeviceCompat"
        /**
         * The PendingIntent and the IntentFilter in connect both use this action, so the two must
         * match for the reply to be received.
         */
        private const val USB_PERMISSION = "com.dalsatra.universalsdk.USB_PERMISSION"

        /**
         * Returns null when the USB device is missing or its product id maps to no known type.
         */
        private fun createUsbDriver(context: Context, driver: UsbSerialDriver): IDriver? {
            val device = driver.device

            // Return null if device is null
            device ?: return null

            // The type is derived from the USB product id; any type not listed below produces no
            // driver.
            val type = DeviceType.findByUsbPid(device)

            return when (type) {
                // Each type pairs a driver with transport class A or B; the Bluetooth factory
                // below keeps the same pairing.
                DeviceType.MINI -> DriverMini(UsbDeviceTypeA(context, driver, type))
                DeviceType.MINI2 -> DriverMini2(UsbDeviceTypeA(context, driver, type))
                DeviceType.MINI3 -> DriverMini3(UsbDeviceTypeB(context, driver, type))
                DeviceType.PRO -> DriverPro(UsbDeviceTypeA(context, driver, type))
                DeviceType.PRO2 -> DriverPro2(UsbDeviceTypeA(context, driver, type))
                DeviceType.QC -> DriverQC(UsbDeviceTypeA(context, driver, type))
                DeviceType.SPECTRO2 -> DriverSpectro2(UsbDeviceTypeB(context, driver, type))
                DeviceType.SPECTROL -> DriverSpectroL(UsbDeviceTypeB(context, driver, type))
                else -> null
            }
        }

        private fun createBluetoothDriver(context: Context, address: String, name: String): IDriver? {
            // The type is derived from the advertised name, so an unrecognised name leaves the
            // instance without a driver.
            val type = DeviceType.findByAdvertisingName(name)

            return when (type) {
                DeviceType.MINI -> DriverMini(BluetoothDeviceTypeA(context, address, type))
                DeviceType.MINI2 -> DriverMini2(BluetoothDeviceTypeA(context, address, type))
                DeviceType.MINI3 -> DriverMini3(BluetoothDeviceTypeB(context, address, type))
                DeviceType.PRO -> DriverPro(BluetoothDeviceTypeA(context, address, type))
                DeviceType.PRO2 -> DriverPro2(BluetoothDeviceTypeA(context, address, type))
                DeviceType.QC -> DriverQC(BluetoothDeviceTypeA(context, address, type))
                DeviceType.SPECTRO2 -> DriverSpectro2(BluetoothDeviceTypeB(context, address, type))
                DeviceType.SPECTROL -> DriverSpectroL(BluetoothDeviceTypeB(context, address, type))
                else -> null
            }
        }
    }
}
