/*
 * Drives a MINI2 sensor through an IDeviceTypeA device, mostly by forwarding connection, version,
 * temperature and state queries straight to it. A measurement checks readiness and power, caches
 * calibration and temperature coefficients, takes a dark scan with the LEDs off to detect ambient
 * light, then a lit scan, and turns the lit scan into D50 and D65 values through the companion's
 * calibrateData. The only mutable state is the temperature-compensation flag.
 * setTemperatureCompensationSuspend sets it and measureSuspend reads it. Field calibration, haptic
 * feedback and RGB feedback are fixed off, and their commands report not supported.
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

@Suppress("unused")
internal class DriverMini2(private val device: IDeviceTypeA) : IDriver {

    companion object {
        val deviceType = DeviceType.MINI2

        /**
         * Pure conversion of one raw scan into a Mini2 result. tempRef is (field, factory)
         * temperature as passed by measureSuspend, so tScanInteger gets the first value and tRefInteger
         * the second. A failed calibration becomes ERROR_ARRAY instead of aborting. tCompEnabled echoes
         * the requested flag even when compensation was skipped or returned null.
         */
        private fun calibrateData(
            statusByte: Byte,
            raw: IntArray,
            tempCompEnabled: Boolean,
            tempRef: Pair<Int, Int>,
            tempC: IDeviceTypeA.TemperatureCoefficients,
            calC: Pair<IDeviceTypeA.CalibrationCoefficients, IDeviceTypeA.CalibrationCoefficients>
        ): MeasurementData.Mini2 {
            // Compensation runs only if enabled and neither temperature equals Short.MIN_VALUE
            // widened to Int (-32768). For example, (-32768, 25) skips it and calibrates the raw
            // scan. A null compensation result also falls back to raw.
            val rawToCalibrate = if (tempCompEnabled && (tempRef.first != Short.MIN_VALUE.toInt() && tempRef.second != Short.MIN_VALUE.toInt())) {
                tempC.applyToRaw(raw, tempRef.first, tempRef.second) ?: raw
            } else raw
            val m2d50 = calC.first.applyToRaw(rawToCalibrate) ?: IDeviceTypeA.CalibrationCoefficients.ERROR_ARRAY
            val m2d65 = calC.second.applyToRaw(rawToCalibrate) ?: IDeviceTypeA.CalibrationCoefficients.ERROR_ARRAY
            return MeasurementData.Mini2(
                status = statusByte,
                scanDataA = m2d50,
                scanDataB = m2d65,
                tRefInteger = tempRef.second,
                tScanInteger = tempRef.first,
                tCompEnabled = tempCompEnabled
            )
        }
    }

    init {
        // A device of any other type makes construction throw IllegalArgumentException.
        require(device.type == deviceType) {
            String.format("Class %s only supports %s devices", "DriverMini2", deviceType.fullName)
        }
    }

    override suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean {
        // The LED test's result is ignored, so this returns true whenever connect succeeds, even
        // if the flash was refused for state or power.
        return if (device.connect(listener)) { ledTestSuspend(); true } else false
    }

    override fun disconnect() = device.disconnect()

    override val batteryLevel: Int?
        get() { return device.batteryQueue?.let { DriverPro2.batteryStateLookup(it) } }

    override val extPowerState: Boolean
        get() = device.extPowerState

    override val firmwareVersion: DeviceVersion
        get() = device.firmwareVersion

    override val hardwareVersion: DeviceVersion
        get() = device.hardwareVersion

    override val note: String
        get() = device.note

    override val permissionGranted: Boolean
        get() = device.permissionGranted

    override val powerState: Boolean
        get() { return batteryLevel.let { bl -> bl == null || bl > IDriver.BATTERY_LEVEL_LOW } }

    override val referenceTemperature: Float?
        get() = device.factoryTemperature.toFloat()

    override val scanTemperature: Float?
        get() = device.fieldTemperature.toFloat()

    override val serialNumber: String
        get() = device.serialNumber

    override val softwareVersion: DeviceVersion
        get() = device.softwareVersion

    override val state: DeviceState
        get() = device.state

    override val type: DeviceType
        get() = device.type


    /**
     * Defaults to enabled. It is read at measurement time, so a change affects only later scans.
     */
    private var tempComp = true
    override val supportsTemperatureCompensation = true
    override val temperatureCompensationEnabled: Boolean
        get() = tempComp

    /**
     * Checks readiness before power, then lights the LEDs at full value for 500 ms and turns them
     * off. A refused switch is reported as ERROR_INTERNAL.
     */
    override suspend fun ledTestSuspend(): OnDeviceResultListener.DeviceResult {
        if (state != DeviceState.IDLE) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        if (!powerState) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)
        val on = device.setLed(IDeviceTypeA.LED_VALUE_ON_5000K)
        delay(IDeviceTypeA.LED_TEST_MS)
        val off = device.setLed(IDeviceTypeA.LED_VALUE_OFF)
        return OnDeviceResultListener.DeviceResult(if (on && off) CommandStatus.SUCCESS else CommandStatus.ERROR_INTERNAL)
    }

    override suspend fun measureSuspend(modes: Array<out ScanMode>): OnDeviceResultListener.DeviceResult {
        if (state != DeviceState.IDLE) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        if (!powerState) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)
        // Cache values from the device that won't change for the rest of this method.
        val tempCoeff = IDeviceTypeA.TemperatureCoefficients.forDevice(device, ReferenceWhite.D50_2)
        val calCoeffD50 = device.coefficientMap[ReferenceWhite.D50_2]
        if (calCoeffD50 == null) {
            Log.e("DriverMini2", "Could not fetch coefficients for D50_2")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        val calCoeffD65 = device.coefficientMap[ReferenceWhite.D65_10]
        if (calCoeffD65 == null) {
            Log.e("DriverMini2", "Could not fetch coefficients for D65_10")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Validate input.
        val modesToMeasure = modes.distinct()
        if (modesToMeasure.isEmpty()) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        for (mode in modesToMeasure) {
            if (!isModeSupported(mode)) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
        }

        // Begin the scanning process.
        if (!device.setLed(IDeviceTypeA.LED_VALUE_OFF)) {
            Log.e("DriverMini2", "Could not set LEDs OFF")
            device.disconnect()
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        // This dark scan is used only to detect ambient light. It is not subtracted from the lit
        // scan.
        val scan1 = device.requestScan()
        if (scan1 == null) {
            Log.e("DriverMini2", "Could not request raw scan dark")
            device.disconnect()
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        val ambientLightDetected = IDeviceTypeA.Util.isAmbientLightDetected(scan1)
        if (!device.setLed(IDeviceTypeA.LED_VALUE_ON_5000K)) {
            Log.e("DriverMini2", "Could not set LEDs ON")
            device.disconnect()
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        // Waits 10 ms after switching the LEDs on before taking the lit scan.
        delay(IDeviceTypeA.LED_WARMUP_MS)
        val scan2 = device.requestScan()
        if (scan2 == null) {
            Log.e("DriverMini2", "Could not request raw scan with LEDs")
            device.disconnect()
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        if (!device.setLed(IDeviceTypeA.LED_VALUE_OFF)) {
            Log.e("DriverMini2", "Could not set LEDs OFF")
            device.disconnect()
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Process data and determine status.
        val statusByte = if (ambientLightDetected) 0x01u or 0x10u else 0x01u
        val cmdStatus = IDeviceTypeB.commandStatus(statusByte.toByte())
        // An incomplete scan returns only the status, with no measurement data.
        if (!IDeviceTypeB.isScanCompleted(statusByte.toByte())) return OnDeviceResultListener.DeviceResult(cmdStatus)
        // Only the M2 entry is produced, from the lit scan. Temperatures are read from the device
        // now, after scanning, rather than cached with the coefficients.
        val pairs = arrayOf(
            ScanMode.M2 to calibrateData(
                statusByte.toByte(),
                scan2,
                temperatureCompensationEnabled,
                Pair(device.fieldTemperature, device.factoryTemperature),
                tempCoeff,
                Pair(calCoeffD50, calCoeffD65)
            )
        )
        // The EnumMap keeps ScanMode keys in enum order.
        return OnDeviceResultListener.DeviceResult(cmdStatus,
            EnumMap<ScanMode, MeasurementData.Mini2>(ScanMode::class.java).apply { putAll(pairs) }
        )
    }

    override val providesDensity = false

    override val fieldCalibrationDue: Boolean
        get() = false

    override val fieldCalibrationEnabled: Boolean
        get() = false

    override val providesSpectral = false

    override val hapticFeedbackEnabled: Boolean
        get() = false

    override val rgbFeedbackEnabled: Boolean
        get() = false

    override val supportedModes: Array<ScanMode> = arrayOf(ScanMode.M2)

    override val supportedReferences: Array<ReferenceWhite> = arrayOf(ReferenceWhite.D50_2, ReferenceWhite.D65_10)

    override val referenceDate: Date?
        get() = null

    override val scanCount: Int?
        get() = null

    override val supportsFieldCalibration: Boolean
        get() = false

    /**
     * Writes are discarded, so reads always return NaN.
     */
    override var fieldCalibrationMaxDelta: Double
        get() = Double.NaN
        set(_) {}

    override val supportsHapticFeedback: Boolean
        get() = false

    override val supportsRgbFeedback: Boolean
        get() = false

    override suspend fun runFieldCalibrationSuspend(tileString: String): OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override suspend fun invalidateFieldCalibrationSuspend(): OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    /**
     * Stores the flag without contacting the device or checking its state, so it succeeds even
     * while not idle or on low power.
     */
    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult {
        tempComp = enabled
        return OnDeviceResultListener.DeviceResult(CommandStatus.SUCCESS)
    }

    override suspend fun setFieldCalibrationSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override suspend fun setHapticFeedbackSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override suspend fun setRgbFeedbackSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }
}
