/*
 * Drives a PRO2 colour sensor through an IDeviceTypeA connection, and reports that only
 * temperature compensation, the M2 mode and the D50_2 and D65_10 references are supported. A
 * measurement runs in a fixed order: a dark scan with all LEDs off, a scan with LED group 1, and a
 * scan with LED group 2. The two lit scans are then temperature-compensated (if enabled) and
 * calibrated into one MeasurementData.Pro2. Commands that scan or blink the LEDs need the device
 * to be IDLE and powered, so the device must be connected first. Most properties read straight
 * through to the device, except battery level, which is worked out from the queued readings.
 */
package com.dalsatra.universalsdk.internal.driver

import android.util.Log
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.MeasurementData
import com.dalsatra.universalsdk.OnDeviceResultListener.DeviceResult
import com.dalsatra.universalsdk.ReferenceWhite.D50_2
import com.dalsatra.universalsdk.ReferenceWhite.D65_10
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.ScanMode.M2
import com.dalsatra.universalsdk.internal.IntNonBlockingQueue
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA.CalibrationCoefficients
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA.TemperatureCoefficients
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import kotlinx.coroutines.delay
import java.util.Date
import java.util.EnumMap

internal class DriverPro2 @Throws(IllegalArgumentException::class) constructor(
    private val device: IDeviceTypeA
) : IDriver {

    init {
        // Any other device type makes the constructor throw IllegalArgumentException, so a built
        // driver always wraps a PRO2.
        require(device.type == deviceType) { "Class DriverPro2 only supports ${deviceType.fullName} devices" }
    }

    override val supportsFieldCalibration = false

    override val supportsHapticFeedback = false

    override val supportsRgbFeedback = false

    override val supportsTemperatureCompensation = true

    override val providesSpectral = false

    override val providesDensity = false

    override suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean {
        // The LED test runs only after a successful connect, and its result is ignored. The
        // returned value therefore reflects device.connect alone.
        val success = device.connect(listener)
        if (success) {
            ledTestSuspend()
        }
        return success
    }

    override suspend fun ledTestSuspend(): DeviceResult {
        if (state != DeviceState.IDLE) {
            return DeviceResult(CommandStatus.ERROR_NOT_READY)
        }

        if (!powerState) {
            return DeviceResult(CommandStatus.ERROR_LOW_POWER)
        }

        // LED codes: -1 = group 1 on, -2 = group 2 on, 0 = all off
        device.setLed(IDeviceTypeA.LED_VALUE_ON_5000K)
        // Each LED group stays lit for 250 ms, so the test makes group 1, then group 2, light in
        // turn before all LEDs go off. Unlike measureSuspend, a failed setLed here is not checked.
        delay(250)
        device.setLed(IDeviceTypeA.LED_VALUE_ON_6500K)
        delay(250)
        device.setLed(IDeviceTypeA.LED_VALUE_OFF)
        return DeviceResult(CommandStatus.SUCCESS)
    }

    override suspend fun setHapticFeedbackSuspend(enabled: Boolean): DeviceResult {
        return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override val hapticFeedbackEnabled = false

    override suspend fun setRgbFeedbackSuspend(enabled: Boolean): DeviceResult {
        return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override val rgbFeedbackEnabled = false

    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean): DeviceResult {
        // Only the flag is stored here, with nothing sent to the device. measureSuspend reads it
        // on each scan and hands it to calibrateData.
        temperatureCompensationEnabled = enabled
        return DeviceResult(CommandStatus.SUCCESS)
    }

    override var temperatureCompensationEnabled = true
        private set

    override suspend fun setFieldCalibrationSuspend(enabled: Boolean): DeviceResult {
        return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override val fieldCalibrationEnabled = false

    /**
     * Max delta is not kept, so the getter always returns NaN whatever was set.
     */
    override var fieldCalibrationMaxDelta: Double
        get() = Double.NaN
        set(_) {}

    override val fieldCalibrationDue = false

    override suspend fun runFieldCalibrationSuspend(tileString: String): DeviceResult {
        return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override suspend fun invalidateFieldCalibrationSuspend(): DeviceResult {
        return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override val supportedModes = arrayOf(M2)

    override val supportedReferences = arrayOf(
        D50_2,
        D65_10,
    )

    override fun disconnect() {
        device.disconnect()
    }

    override suspend fun measureSuspend(vararg modes: ScanMode): DeviceResult {

        if (state != DeviceState.IDLE) {
            // Device doesn't appear to be ready
            return DeviceResult(CommandStatus.ERROR_NOT_READY)
        }

        if (!powerState) {
            // Device too low: it may not complete the scan
            return DeviceResult(CommandStatus.ERROR_LOW_POWER)
        }

        // All coefficients are looked up before the mode arguments are checked. Missing
        // calibration coefficients therefore give ERROR_INTERNAL even for an empty or unsupported
        // mode list.
        val tempCoeffsD50 = TemperatureCoefficients.forDevice(device, D50_2)
        val tempCoeffsD65 = TemperatureCoefficients.forDevice(device, D65_10)

        val calCoeffsD50 = device.coefficientMap[D50_2] ?: run {
            Log.e("DriverPro2", "Could not fetch coefficients for D50_2")
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        val calCoeffsD65 = device.coefficientMap[D65_10] ?: run {
            Log.e("DriverPro2", "Could not fetch coefficients for D65_10")
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Duplicates are dropped, so measureSuspend(M2, M2) scans once. Calling with no modes
        // gives ERROR_INVALID_ARGUMENT before any LED or scan command is sent.
        val modesDistinct = modes.distinct()

        if (modesDistinct.isEmpty()) {
            return DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        }

        for (mode in modesDistinct) {
            if (!isModeSupported(mode)) {
                return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
            }
        }

        // LED codes: -1 = group 1 on, -2 = group 2 on, 0 = all off
        if (!device.setLed(IDeviceTypeA.LED_VALUE_OFF)) {
            // From this point every failed LED or scan command disconnects the device before
            // returning ERROR_INTERNAL, so a failed scan leaves the driver disconnected.
            Log.e("DriverPro2", "Could not set LEDs OFF")
            device.disconnect()
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        val rawScanDark = device.requestScan() ?: run {
            Log.e("DriverPro2", "Could not request raw scan dark")
            device.disconnect()
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        // The dark scan is only used to detect ambient light. It is not subtracted from the lit
        // scans.
        val ambientLightDetected = IDeviceTypeA.Util.isAmbientLightDetected(rawScanDark)

        if (!device.setLed(IDeviceTypeA.LED_VALUE_ON_5000K)) {
            Log.e("DriverPro2", "Could not set LED group 1 ON")
            device.disconnect()
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        // A 10 ms wait after switching LEDs comes before each lit scan.
        delay(IDeviceTypeA.LED_WARMUP_MS)
        val rawScanGroup1 = device.requestScan() ?: run {
            Log.e("DriverPro2", "Could not request raw scan with LED group 1")
            device.disconnect()
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        if (!device.setLed(IDeviceTypeA.LED_VALUE_ON_6500K)) {
            Log.e("DriverPro2", "Could not set LED group 2 ON")
            device.disconnect()
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        delay(IDeviceTypeA.LED_WARMUP_MS)
        val rawScanGroup2 = device.requestScan() ?: run {
            Log.e("DriverPro2", "Could not request raw scan with LED group 2")
            device.disconnect()
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        if (!device.setLed(IDeviceTypeA.LED_VALUE_OFF)) {
            Log.e("DriverPro2", "Could not set LEDs OFF")
            device.disconnect()
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Scan state code: 17 when ambient light was detected in the dark scan, otherwise 1
        val scanState: Byte = if (ambientLightDetected) 17 else 1

        // The status and the completion check both come from IDeviceTypeB's handling of the state
        // code. If that code does not count as completed, the status is returned with no
        // measurement data.
        val status = IDeviceTypeB.commandStatus(scanState)

        if (!IDeviceTypeB.isScanCompleted(scanState)) {
            return DeviceResult(status)
        }

        // Temperatures are read after the scans, so they describe the device at the time of this
        // measurement.
        val tScan = device.fieldTemperature
        val tCal = device.factoryTemperature

        val rawTup = Pair(rawScanGroup1, rawScanGroup2)
        val pro2Data = calibrateData(
            scanState,
            rawTup,
            temperatureCompensationEnabled,
            Pair(tScan, tCal),
            Pair(tempCoeffsD50, tempCoeffsD65),
            Pair(calCoeffsD50, calCoeffsD65)
        )

        val result = EnumMap<ScanMode, MeasurementData.Pro2>(ScanMode::class.java)
        // Only M2 can pass the support check, so the map always holds exactly the one entry that
        // was requested.
        result.putAll(arrayOf(M2 to pro2Data))
        return DeviceResult(status, result)
    }

    //region Properties

    override val type: DeviceType
        get() = device.type

    override val powerState: Boolean
        get() = (batteryLevel ?: 0) > IDriver.BATTERY_LEVEL_LOW || extPowerState

    override val batteryLevel: Int?
        get() = device.batteryQueue?.let { quartiles ->
            batteryStateLookup(quartiles)
        }

    override val extPowerState: Boolean
        get() = device.extPowerState

    override val hardwareVersion: DeviceVersion
        get() = device.hardwareVersion

    override val firmwareVersion: DeviceVersion
        get() = device.firmwareVersion

    override val softwareVersion: DeviceVersion
        get() = device.softwareVersion

    override val serialNumber: String
        get() = device.serialNumber

    override val note: String
        get() = device.note

    override val state: DeviceState
        get() = device.state

    override val permissionGranted: Boolean
        get() = device.permissionGranted

    override val referenceDate: Date?
        get() = null

    /**
     * The device's integer temperatures are passed through as Float. The -32768 marker used by
     * applyTemperatureCompensation would appear here as -32768.0.
     */
    override val referenceTemperature: Float?
        get() = device.factoryTemperature.toFloat()

    override val scanTemperature: Float?
        get() = device.fieldTemperature.toFloat()

    override val scanCount: Int?
        get() = null

    //endregion

    companion object {
        /**
         * Checked in init against the wrapped device's type.
         */
        private val deviceType = DeviceType.PRO2

        // temperatures: (scan temperature, reference temperature)
        private fun calibrateData(
            state: Byte,
            raw: Pair<IntArray, IntArray>,
            temperatureCompensationEnabled: Boolean,
            temperatures: Pair<Int, Int>,
            tCoeff: Pair<TemperatureCoefficients, TemperatureCoefficients>,
            cCoeff: Pair<CalibrationCoefficients, CalibrationCoefficients>
        ): MeasurementData.Pro2 {
            // Apply Operations: First Temperature Compensation, then Calibration
            val temperatureCorrectedRawTup =
                if (!temperatureCompensationEnabled) raw
                else applyTemperatureCompensation(
                    raw,
                    temperatures.first,
                    temperatures.second,
                    tCoeff
                )
            // The possibly compensated pair is calibrated by group: the first coefficient set
            // (D50_2) goes with group 1 and the second (D65_10) with group 2.
            val (reflectance1, reflectance2) =
                applyCalibrationCoefficients(temperatureCorrectedRawTup, cCoeff)

            // The reference temperature is passed before the scan temperature, the reverse of the
            // order in the temperatures pair.
            return MeasurementData.Pro2(
                state,
                reflectance1,
                reflectance2,
                temperatures.second,
                temperatures.first,
                temperatureCompensationEnabled
            )
        }

        internal fun applyCalibrationCoefficients(
            raw: Pair<IntArray, IntArray>,
            cCoeff: Pair<CalibrationCoefficients, CalibrationCoefficients>
        ): Pair<DoubleArray, DoubleArray> {
            // If applyToRaw returns null for a group, that group gets ERROR_ARRAY instead, so one
            // failed group still yields a result for the other.
            return Pair(
                cCoeff.first.applyToRaw(raw.first) ?: CalibrationCoefficients.ERROR_ARRAY,
                cCoeff.second.applyToRaw(raw.second) ?: CalibrationCoefficients.ERROR_ARRAY
            )
        }

        internal fun applyTemperatureCompensation(
            raw: Pair<IntArray, IntArray>,
            tScan: Int,
            tRef: Int,
            tCoeff: Pair<TemperatureCoefficients, TemperatureCoefficients>
        ): Pair<IntArray, IntArray> {
            // Both temperatures must be valid for either group to be compensated.
            val compRawScanGroup1: IntArray?
            val compRawScanGroup2: IntArray?
            if (tScan == -32768 || tRef == -32768) {
                // -32768 marks an invalid temperature: leave the raw data uncompensated
                compRawScanGroup1 = raw.first
                compRawScanGroup2 = raw.second
            } else {
                compRawScanGroup1 = tCoeff.first.applyToRaw(raw.first, tScan, tRef)
                compRawScanGroup2 = tCoeff.second.applyToRaw(raw.second, tScan, tRef)
            }
            // If a coefficient set returns null, that group falls back to its uncompensated raw
            // counts rather than failing the scan.
            return Pair(
                compRawScanGroup1 ?: raw.first,
                compRawScanGroup2 ?: raw.second
            )
        }

        internal fun batteryStateLookup(queue: IntNonBlockingQueue): Int {
            // An empty queue reports 0, so powerState is then false unless external power is
            // present.
            if (queue.size == 0) {
                return 0
            }
            // Each reading i maps to i*5 + 1410 before averaging. For example, readings 90 and 92
            // map to 1860 and 1870; the sum 3730 divided by 2 gives 1865, which is above 1863, so
            // the level is 100. A single reading of 70 maps to 1760, which falls in the 1750 band
            // and gives 70.
            val voltageSum = queue.toTypedArray().fold(0) { acc, i -> acc + ((i * 5) + 1410) }
            // Integer division truncates the average, and each threshold is a strict greater-than,
            // so an average exactly on a boundary lands in the lower band.
            val voltageAvg = voltageSum / queue.toTypedArray().count()
            return if (voltageAvg > 1863) {
                100
            } else if (voltageAvg > 1813) {
                90
            } else if (voltageAvg > 1775) {
                80
            } else if (voltageAvg > 1750) {
                70
            } else if (voltageAvg > 1725) {
                60
            } else if (voltageAvg > 1713) {
                50
            } else if (voltageAvg > 1700) {
                40
            } else if (voltageAvg > 1688) {
                30
            } else if (voltageAvg > 1663) {
                20
            } else if (voltageAvg > 1588) {
                10
            } else {
                0
            }
        }
    }
}
