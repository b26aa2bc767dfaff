/*
 * Adapts a PRO device to the driver interface: most properties pass straight through to the
 * device, capability flags are fixed, and commands the hardware lacks answer ERROR_NOT_SUPPORTED
 * without touching it. Connecting also flashes the LEDs as a quick test. A measurement first
 * checks state, power, coefficients and modes, then reads a scan with LEDs off to detect ambient
 * light and a scan with LEDs on. It turns the LEDs off, calibrates the lit scan and builds the
 * result status from a synthesized status byte. Any failure once device I/O has begun disconnects
 * the device.
 */
package com.dalsatra.universalsdk.internal.driver

import android.util.Log
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceType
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
import kotlin.math.roundToInt

/**
 * Wraps one device for its whole life; construction fails unless the device reports the PRO type.
 */
internal class DriverPro(private val device: IDeviceTypeA) : IDriver {
    /**
     * calibrateData never yields missing color values: when applyToRaw returns null, ERROR_ARRAY
     * is stored in their place, and the status byte is passed through unchanged.
     */
    companion object {
        val DEVICE_TYPE = DeviceType.PRO

        /**
         * Calibrates raw data to return color data in D50_2.
         *
         * @param rawColorData the raw data to calibrate
         * @return calibrated data
         */
        private fun calibrateData(
            commandStatus: Byte,
            rawColorData: IntArray,
            coefficients: IDeviceTypeA.CalibrationCoefficients
        ): MeasurementData.Pro {
            // Fall back to the error array if calibration failed
            val colorData = coefficients.applyToRaw(rawColorData)
                ?: IDeviceTypeA.CalibrationCoefficients.ERROR_ARRAY

            // Construct result object
            return MeasurementData.Pro(commandStatus, colorData)
        }
    }

    override val type: DeviceType
        inline get() = device.type

    override val serialNumber: String
        inline get() = device.serialNumber

    init {
        // require throws IllegalArgumentException, so a driver for the wrong device type can never
        // exist.
        require(device.type == DEVICE_TYPE) {
            "Class ${this::class.java.simpleName} only supports ${DEVICE_TYPE.fullName} devices"
        }
    }

    override val firmwareVersion: DeviceVersion
        inline get() = device.firmwareVersion

    override val hardwareVersion: DeviceVersion
        inline get() = device.hardwareVersion

    override val softwareVersion: DeviceVersion
        inline get() = device.softwareVersion

    override val permissionGranted: Boolean
        inline get() = device.permissionGranted

    override val state: DeviceState
        inline get() = device.state

    /**
     * Null stays null. Otherwise the value rounds to the nearest multiple of 10 with ties going
     * up: 44 becomes 4.4, then 4, then 40, while 45 becomes 4.5, then 5, then 50.
     */
    override val batteryLevel: Int?
        inline get() = device.batteryLevel?.let {
            // Round battery level to nearest 10 (pro device specific).
            (it.toDouble() / 10.0).roundToInt() * 10
        }

    override val extPowerState: Boolean
        inline get() = device.extPowerState

    override val powerState: Boolean
        /**
         * Uses the rounded level, with null treated as 0: a raw reading of 5 rounds to 10 and
         * counts as powered, while 4 rounds to 0 and counts only if external power is present.
         */
        inline get() = (batteryLevel ?: 0) > IDriver.BATTERY_LEVEL_LOW || extPowerState

    override val note: String
        inline get() = device.note

    /**
     * runMeasurement checks each requested mode with isModeSupported before any scan.
     */
    override val supportedModes: Array<ScanMode> = arrayOf(
        ScanMode.M2
    )

    override val supportedReferences: Array<ReferenceWhite> = arrayOf(
        ReferenceWhite.D50_2
    )

    override val providesSpectral: Boolean = false

    override val providesDensity: Boolean = false

    override val scanTemperature: Float? = null

    override val referenceTemperature: Float? = null

    override val referenceDate: Date? = null

    override val scanCount: Int? = null

    override val temperatureCompensationEnabled: Boolean = false

    override val supportsTemperatureCompensation: Boolean = false

    override val hapticFeedbackEnabled: Boolean = false

    override val supportsHapticFeedback: Boolean = false

    override val rgbFeedbackEnabled: Boolean = false

    override val supportsRgbFeedback: Boolean = false

    override val fieldCalibrationEnabled: Boolean = false

    override val fieldCalibrationDue: Boolean = false

    override val supportsFieldCalibration: Boolean = false

    /**
     * Writes are ignored, so reads always return NaN.
     */
    override var fieldCalibrationMaxDelta: Double = Double.NaN
        set(_) {}

    override suspend fun connectSuspend(
        listener: OnInternalStateChangeListener
    ) = connectThenLedTest(listener)

    override suspend fun ledTestSuspend() = runLedTest()

    override suspend fun measureSuspend(modes: Array<out ScanMode>) = runMeasurement(modes)

    /**
     * These unsupported commands return immediately and never check state or power.
     */
    override suspend fun runFieldCalibrationSuspend(tileString: String) =
        OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    override suspend fun invalidateFieldCalibrationSuspend() =
        OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean) =
        OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    override suspend fun setFieldCalibrationSuspend(enabled: Boolean) =
        OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    override suspend fun setHapticFeedbackSuspend(enabled: Boolean) =
        OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    override suspend fun setRgbFeedbackSuspend(enabled: Boolean) =
        OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    override fun disconnect() = device.disconnect()

    private suspend inline fun connectThenLedTest(
        listener: OnInternalStateChangeListener
    ): Boolean {
        // The LED test result is discarded, so connecting reports true even when the test returned
        // NOT_READY or LOW_POWER.
        return if (device.connect(listener)) {
            // Connected and supported, run quick LED test
            ledTestSuspend()
            true
        } else {
            // Not connected or not otherwise supported
            false
        }
    }

    private suspend inline fun runLedTest(): OnDeviceResultListener.DeviceResult {
        // State is checked before power, so a busy device with low battery reports NOT_READY.
        return if (state != DeviceState.IDLE) {
            OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        } else if (!powerState) {
            OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)
        } else {
            // Turn on LEDs
            val on = device.setLed(IDeviceTypeA.LED_VALUE_ON_5000K)
            // Keep LEDs on for a fixed period
            delay(IDeviceTypeA.LED_TEST_MS)
            // Turn off LEDs; a refused switch is reported as ERROR_INTERNAL
            val off = device.setLed(IDeviceTypeA.LED_VALUE_OFF)
            OnDeviceResultListener.DeviceResult(if (on && off) CommandStatus.SUCCESS else CommandStatus.ERROR_INTERNAL)
        }
    }

    private suspend inline fun runMeasurement(
        modes: Array<out ScanMode>
    ): OnDeviceResultListener.DeviceResult {
        // Same gating order as the LED test; no device I/O happens until both checks pass.
        return if (state != DeviceState.IDLE) {
            OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        } else if (!powerState) {
            OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)
        } else {
            // Fetch the desired calibration coefficients
            val coefficients = device.coefficientMap[ReferenceWhite.D50_2] ?: run {
                // A missing coefficient set fails before the device is touched, so unlike later
                // failures it does not disconnect.
                Log.e("DriverPro", "Could not fetch coefficients for D50_2")
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }

            // Clean up any undesired modes and fail early
            val cleanModes = modes.distinct()
            // distinct collapses duplicates, so [M2, M2] becomes [M2]; an empty array yields
            // ERROR_INVALID_ARGUMENT.
            if (cleanModes.isEmpty()) {
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
            }
            // One unsupported mode fails the whole request, even when other requested modes are
            // supported.
            for (mode in cleanModes) {
                if (!isModeSupported(mode)) {
                    return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
                }
            }

            // Turn off LEDs and detect ambient
            if (!device.setLed(IDeviceTypeA.LED_VALUE_OFF)) {
                Log.e("DriverPro", "Could not set LEDs OFF")
                // From this point every failed LED or scan call disconnects before returning
                // ERROR_INTERNAL, leaving no half-finished LED state on a live connection.
                device.disconnect()
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }
            // The dark scan is used only to detect ambient light; it is not subtracted from the
            // lit scan.
            val darkData = device.requestScan() ?: run {
                Log.e("DriverPro", "Could not request raw scan dark")
                device.disconnect()
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }
            // Ambient detection only changes the synthesized status byte and does not abort the
            // measurement.
            val ambientDetected = IDeviceTypeA.Util.isAmbientLightDetected(darkData)

            if (!device.setLed(IDeviceTypeA.LED_VALUE_ON_5000K)) {
                Log.e("DriverPro", "Could not set LEDs ON")
                device.disconnect()
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }

            // Short delay before scanning
            delay(IDeviceTypeA.LED_WARMUP_MS)

            // Fetch raw scan and clean up state
            val rawScanWithLight = device.requestScan() ?: run {
                // When the lit scan fails, the LEDs were already on, so disconnecting is the only
                // cleanup.
                Log.e("DriverPro", "Could not request raw scan with LEDs")
                device.disconnect()
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }
            // The LEDs must be switched off after the lit scan; if that fails, the captured scan
            // is discarded.
            if (!device.setLed(IDeviceTypeA.LED_VALUE_OFF)) {
                Log.e("DriverPro", "Could not set LEDs OFF")
                device.disconnect()
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }

            // Raw scan status byte: 17 if ambient light was detected, 1 otherwise
            val rawStatus: Byte = if (ambientDetected) 17 else 1

            // Calibrate and return data to caller with appropriate command status
            val data = calibrateData(rawStatus, rawScanWithLight, coefficients)
            // The status comes from the IDeviceTypeB helper applied to the synthesized byte (17
            // with ambient light, 1 without), so the reported status follows that helper's
            // interpretation of those two values.
            val status = IDeviceTypeB.commandStatus(rawStatus)
            // When the helper reports the scan as incomplete, only the status is returned and the
            // calibrated data is dropped.
            if (!IDeviceTypeB.isScanCompleted(rawStatus)) {
                return OnDeviceResultListener.DeviceResult(status)
            }
            // The result holds only an M2 entry, which is valid because the mode checks above
            // reject every other mode.
            val measurements = EnumMap<ScanMode, MeasurementData.Pro>(ScanMode::class.java)
            measurements.putAll(arrayOf(ScanMode.M2 to data))
            OnDeviceResultListener.DeviceResult(status, measurements)
        }
    }
}
