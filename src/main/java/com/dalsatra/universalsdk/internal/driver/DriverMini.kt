/*
 * Implements the IDriver contract for a device whose type must be MINI, passing connection,
 * version, power and identity queries straight to the wrapped IDeviceTypeA. A measurement turns
 * the LED off for a dark scan, turns it on for a lit scan, then calibrates the lit scan with the
 * D50_2 coefficients into a single M2 result. Both LED-driving commands first require an IDLE
 * device with enough battery, and these checks read the live device state each time. Every
 * optional feature reports ERROR_NOT_SUPPORTED or a fixed false, null or NaN value.
 */
package com.dalsatra.universalsdk.internal.driver

import android.util.Log
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.IMeasurementData
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.MeasurementData
import com.dalsatra.universalsdk.OnDeviceResultListener
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import kotlinx.coroutines.delay
import java.util.Date
import java.util.EnumMap

/** Driver for Mini devices. */
internal class DriverMini(private val device: IDeviceTypeA) : IDriver {

    companion object {
        private val deviceType: DeviceType = DeviceType.MINI

        /**
         * Builds the Mini measurement from the lit scan alone; the dark scan never reaches
         * calibration.
         */
        private fun calibrateData(
            state: Byte,
            rawScan: IntArray,
            coefficients: IDeviceTypeA.CalibrationCoefficients
        ): MeasurementData.Mini {
            // If applyToRaw returns null, ERROR_ARRAY is used instead, so a result object is
            // always produced and a calibration failure is not raised as an error here.
            val calibrated = coefficients.applyToRaw(rawScan)
                ?: IDeviceTypeA.CalibrationCoefficients.ERROR_ARRAY
            return MeasurementData.Mini(state, calibrated)
        }
    }

    /**
     * Only M2 is listed, so isModeSupported rejects any other mode in measureSuspend.
     */
    override val supportedModes: Array<ScanMode> = arrayOf(ScanMode.M2)
    override val supportedReferences: Array<ReferenceWhite> = arrayOf(ReferenceWhite.D50_2)
    override val providesSpectral = false
    override val providesDensity = false

    override val referenceDate: Date? get() = null
    override val referenceTemperature: Float? get() = null
    override val scanTemperature: Float? get() = null
    override val scanCount: Int? get() = null

    override val supportsTemperatureCompensation = false
    override val temperatureCompensationEnabled = false

    override val fieldCalibrationEnabled = false
    override val supportsFieldCalibration = false
    override val fieldCalibrationDue = false

    override val supportsHapticFeedback = false
    override val hapticFeedbackEnabled = false

    override val supportsRgbFeedback = false
    override val rgbFeedbackEnabled = false

    /**
     * Reads always return NaN and writes are discarded, because field calibration is not
     * supported.
     */
    override var fieldCalibrationMaxDelta: Double
        get() = Double.NaN
        set(value) {}

    init {
        // Rejects a wrapped device of any other type at construction, so every later call can
        // assume MINI behaviour.
        if (device.type != deviceType) {
            throw IllegalArgumentException(
                String.format(
                    "Class %s only supports %s devices",
                    "DriverMini",
                    deviceType.fullName
                )
            )
        }
    }

    override suspend fun connectSuspend(
        internalStateChangeListener: OnInternalStateChangeListener
    ): Boolean {
        val connected = device.connect(internalStateChangeListener)
        if (!connected) return false

        // The LED test result is ignored, so connecting succeeds as soon as device.connect returns
        // true, even if the test reports ERROR_NOT_READY or ERROR_LOW_POWER.
        ledTestSuspend()
        return true
    }

    override fun disconnect() {
        device.disconnect()
    }

    override suspend fun ledTestSuspend(): OnDeviceResultListener.DeviceResult {
        // The state check comes before the power check, so a busy device with a low battery
        // reports ERROR_NOT_READY.
        if (state != DeviceState.IDLE)
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        if (!powerState)
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)

        val on = device.setLed(IDeviceTypeA.LED_VALUE_ON_5000K) // ON
        // The LED stays on for 500 ms before it is switched off again; a refused switch is
        // reported as ERROR_INTERNAL.
        delay(IDeviceTypeA.LED_TEST_MS)
        val off = device.setLed(IDeviceTypeA.LED_VALUE_OFF) // OFF
        return OnDeviceResultListener.DeviceResult(if (on && off) CommandStatus.SUCCESS else CommandStatus.ERROR_INTERNAL)
    }

    override suspend fun measureSuspend(
        modes: Array<out ScanMode>
    ): OnDeviceResultListener.DeviceResult {

        if (state != DeviceState.IDLE)
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        if (!powerState)
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)

        // Coefficients are looked up before any LED or scan command, so a missing entry fails with
        // ERROR_INTERNAL without touching the hardware or disconnecting.
        val coefficients = device.coefficientMap[ReferenceWhite.D50_2]
        if (coefficients == null) {
            Log.e("DriverMini", "Could not fetch coefficients for D50_2")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Duplicates are removed first, so passing [M2, M2] is treated like [M2]; an empty array
        // gives ERROR_INVALID_ARGUMENT.
        val distinctModes = modes.distinct()
        if (distinctModes.isEmpty())
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        if (distinctModes.any { !isModeSupported(it) })
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

        // disable all LEDs first
        if (!device.setLed(IDeviceTypeA.LED_VALUE_OFF)) {
            Log.e("DriverMini", "Could not set LEDs OFF")
            // After each hardware step fails, the device is disconnected before ERROR_INTERNAL is
            // returned, so the caller must reconnect before measuring again.
            device.disconnect()
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // dark scan
        val rawDark = device.requestScan()
        if (rawDark == null) {
            Log.e("DriverMini", "Could not request raw scan dark")
            device.disconnect()
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // check dark
        val ambientDetected = IDeviceTypeA.Util.isAmbientLightDetected(rawDark)

        // enable white LED
        if (!device.setLed(IDeviceTypeA.LED_VALUE_ON_5000K)) {
            Log.e("DriverMini", "Could not set LEDs ON")
            device.disconnect()
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Waits 10 ms after the LED is switched on, before the lit scan is requested.
        delay(IDeviceTypeA.LED_WARMUP_MS)

        // light scan
        val rawLight = device.requestScan()
        if (rawLight == null) {
            Log.e("DriverMini", "Could not request raw scan with LEDs")
            device.disconnect()
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // disable all LEDs again
        if (!device.setLed(IDeviceTypeA.LED_VALUE_OFF)) {
            Log.e("DriverMini", "Could not set LEDs OFF")
            device.disconnect()
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // sample state byte; ambient light adds the 0x10 flag
        val state = (if (ambientDetected) 17 else 1).toByte()
        val measurementData = calibrateData(state, rawLight, coefficients)
        // The returned status, and whether the scan counts as complete, both come from
        // IDeviceTypeB helpers applied to this byte. If the scan is not complete, the status is
        // returned with no measurement data.
        val status = IDeviceTypeB.commandStatus(state)
        if (!IDeviceTypeB.isScanCompleted(state))
            return OnDeviceResultListener.DeviceResult(status)

        // The map always holds exactly one entry, keyed M2, whatever modes were requested.
        val measurements = EnumMap<ScanMode, IMeasurementData>(ScanMode::class.java).apply {
            putAll(arrayOf(ScanMode.M2 to measurementData))
        }
        // return with status from measured data and measurement data
        return OnDeviceResultListener.DeviceResult(
            status,
            measurements
        )
    }

    override suspend fun setTemperatureCompensationSuspend(
        enabled: Boolean
    ): OnDeviceResultListener.DeviceResult {
        // The Mini does not support temperature compensation
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override suspend fun setFieldCalibrationSuspend(
        enabled: Boolean
    ): OnDeviceResultListener.DeviceResult {
        // The Mini does not support field calibration
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override suspend fun invalidateFieldCalibrationSuspend():
            OnDeviceResultListener.DeviceResult {
        // The Mini does not support field calibration
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override suspend fun runFieldCalibrationSuspend(
        tileString: String
    ): OnDeviceResultListener.DeviceResult {
        // The Mini does not support field calibration
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override suspend fun setHapticFeedbackSuspend(
        enabled: Boolean
    ): OnDeviceResultListener.DeviceResult {
        // The Mini does not support haptic feedback
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override suspend fun setRgbFeedbackSuspend(
        enabled: Boolean
    ): OnDeviceResultListener.DeviceResult {
        // The Mini does not support RGB feedback
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override val hardwareVersion: DeviceVersion get() = device.hardwareVersion
    override val softwareVersion: DeviceVersion get() = device.softwareVersion
    override val firmwareVersion: DeviceVersion get() = device.firmwareVersion

    override val extPowerState: Boolean
        get() = device.extPowerState

    // Battery level is derived from the device's battery queue
    override val batteryLevel: Int?
        get() {
            // With no battery queue available, the battery level is unknown and null is returned.
            val queue = device.batteryQueue ?: return null
            // The lookup is shared with DriverPro2 and turns the queue into a level.
            return DriverPro2.batteryStateLookup(queue)
        }

    override val powerState: Boolean
        get() = batteryLevel?.let { it > IDriver.BATTERY_LEVEL_LOW } ?: true

    override val serialNumber: String get() = device.serialNumber
    /**
     * Reads the device state on every access, so the IDLE checks always see the current value.
     */
    override val state: DeviceState get() = device.state
    override val type: DeviceType get() = device.type
    override val permissionGranted: Boolean get() = device.permissionGranted
    override val note: String get() = device.note

}
