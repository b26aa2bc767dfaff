/*
 * Drives a QC colour device: it checks readiness and power, runs LED scan sequences, turns raw
 * two-channel readings into measurement data, and keeps a per-device field calibration gain
 * record. Connecting loads the saved record from SharedPreferences and blinks the LEDs. Measuring
 * and field calibration both validate state, fetch D50_2 and D65_10 coefficients, take a dark scan
 * for ambient light and then scan with LED group 1 and group 2. Raw data then passes through
 * calibrateData (temperature compensation, then optional gain, then calibration coefficients). A
 * successful field calibration replaces the cached record, which later measurements use as gain.
 */
package com.dalsatra.universalsdk.internal.driver

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.CommandStatus.ERROR_AMBIENT_LIGHT
import com.dalsatra.universalsdk.CommandStatus.ERROR_INTERNAL
import com.dalsatra.universalsdk.CommandStatus.ERROR_INVALID_ARGUMENT
import com.dalsatra.universalsdk.CommandStatus.ERROR_LOW_POWER
import com.dalsatra.universalsdk.CommandStatus.ERROR_NOT_READY
import com.dalsatra.universalsdk.CommandStatus.ERROR_NOT_SUPPORTED
import com.dalsatra.universalsdk.CommandStatus.ERROR_SCAN_DELTA
import com.dalsatra.universalsdk.CommandStatus.SUCCESS
import com.dalsatra.universalsdk.CommandStatus.WARNING_TEMPERATURE
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceState.IDLE
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.IMeasurementData
import com.dalsatra.universalsdk.MeasurementData
import com.dalsatra.universalsdk.OnDeviceResultListener.DeviceResult
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.AccessUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA.CalibrationCoefficients
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA.TemperatureCoefficients
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import kotlinx.coroutines.delay
import java.util.Date
import java.util.EnumMap
import kotlin.math.roundToInt

/**
 * Wraps an IDeviceTypeA and adapts it to IDriver; most properties are passed straight through to
 * the device, while scanning, calibration and the gain record live here.
 */
internal class DriverQC(private val device: IDeviceTypeA) : IDriver {

    /**
     * Rejects any device whose type is not DeviceType.QC, so construction throws
     * IllegalArgumentException instead of producing a driver for the wrong hardware.
     */
    init {
        if (device.type != DEVICE_TYPE) {
            throw IllegalArgumentException(
                String.format("Class %s only supports %s devices", "DriverQC", DEVICE_TYPE.fullName)
            )
        }
    }

    /**
     * Null until connectSuspend finds a saved record; replaced after a successful save in field
     * calibration or invalidation.
     */
    private var _calibrationRecord: CalibrationRecord? = null
    /**
     * Never null: with no stored record it returns a new default record (time 0, unit gains,
     * tempWarning true), so callers always see a calibration as due.
     */
    val calibrationRecord: CalibrationRecord
        get() = _calibrationRecord ?: CalibrationRecord()

    override val supportsFieldCalibration: Boolean = true
    /**
     * Maximum delta allowed between the device reading and the reference tile reading, for each
     * supported white, before field calibration fails with ERROR_SCAN_DELTA.
     */
    override var fieldCalibrationMaxDelta: Double = 5.0
    override var fieldCalibrationEnabled: Boolean = true
        private set
    override val supportsTemperatureCompensation: Boolean = true
    override var temperatureCompensationEnabled: Boolean = true
        private set
    override val supportedModes: Array<ScanMode> = arrayOf(ScanMode.M2)
    override val supportedReferences: Array<ReferenceWhite> = arrayOf(ReferenceWhite.D50_2, ReferenceWhite.D65_10)

    /**
     * Null when the device has no battery queue; otherwise the level comes from the shared
     * DriverPro2 lookup.
     */
    override val batteryLevel: Int?
        get() = device.batteryQueue?.let { q -> DriverPro2.batteryStateLookup(q) }
    override val extPowerState: Boolean
        get() = device.extPowerState
    /**
     * True when the record is older than its expiry window, dated in the future, or was saved with
     * a temperature warning; a default record is always due because its time is 0 and tempWarning
     * is true.
     */
    override val fieldCalibrationDue: Boolean
        get() = calibrationRecord.isExpired() || calibrationRecord.tempWarning
    override val firmwareVersion: DeviceVersion
        get() = device.firmwareVersion
    override val hapticFeedbackEnabled: Boolean
        get() = false
    override val hardwareVersion: DeviceVersion
        get() = device.hardwareVersion
    override val note: String
        get() = device.note
    override val permissionGranted: Boolean
        get() = device.permissionGranted
    /**
     * Counts as powered when the battery reports more than 5 or external power is present; an
     * unknown (null) battery level relies on external power alone.
     */
    override val powerState: Boolean
        get() {
            val batteryLevel = batteryLevel

            return (batteryLevel != null && batteryLevel > IDriver.BATTERY_LEVEL_LOW) || extPowerState
        }
    override val providesDensity: Boolean
        get() = false
    override val providesSpectral: Boolean
        get() = false
    override val referenceDate: Date
        get() = calibrationRecord.toDate()
    /**
     * Factory temperature is the reference; scanTemperature below reports the field temperature.
     */
    override val referenceTemperature: Float?
        get() = device.factoryTemperature.toFloat()
    override val rgbFeedbackEnabled: Boolean
        get() = false
    override val scanCount: Int?
        get() = null
    override val scanTemperature: Float?
        get() = device.fieldTemperature.toFloat()
    override val serialNumber: String
        get() = device.serialNumber
    override val softwareVersion: DeviceVersion
        get() = device.softwareVersion
    override val state: DeviceState
        get() = device.state
    override val supportsHapticFeedback: Boolean
        get() = false
    override val supportsRgbFeedback: Boolean
        get() = false
    override val type: DeviceType
        get() = device.type

    /**
     * Loads the saved calibration record only after the device connects, then runs the LED test;
     * that test result is ignored, so connecting still returns true when the test reports not
     * ready or low power.
     */
    override suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean {
        if (!device.connect(listener)) {
            return false
        }

        _calibrationRecord = CalibrationRecord.loadForDevice(device)

        ledTestSuspend()

        return true
    }

    override fun disconnect() {
        device.disconnect()
    }

    /**
     * With no cached record there is nothing to invalidate and SUCCESS is returned without
     * touching storage.
     */
    override suspend fun invalidateFieldCalibrationSuspend(): DeviceResult {
        var status = ERROR_INTERNAL

        val calibrationRecord = _calibrationRecord ?: return DeviceResult(SUCCESS)

        // Setting time to 0 makes isExpired true, so fieldCalibrationDue reports true after the
        // save.
        calibrationRecord.time = 0L

        if (calibrationRecord.saveForDevice(device)) {
            _calibrationRecord = calibrationRecord

            status = if (calibrationRecord.tempWarning) WARNING_TEMPERATURE else SUCCESS
        }

        return DeviceResult(status)
    }

    /**
     * Returns null when the string is not a parsable tile, false when the tile's serial differs
     * from the device's, true when they match.
     */
    override fun isTileStringValid(tileString: String): Boolean? {
        val tile = ReferenceTile.fromJson(tileString) ?: return null

        return device.serialNumber.contentEquals(tile.serial)
    }

    /**
     * Lights LED group 1, then group 2, for 250 ms each, then switches the LEDs off; refused
     * unless the device is idle and powered.
     */
    override suspend fun ledTestSuspend(): DeviceResult {
        if (state != IDLE) return DeviceResult(ERROR_NOT_READY)

        if (!powerState) return DeviceResult(ERROR_LOW_POWER)

        device.setLed(IDeviceTypeA.LED_VALUE_ON_5000K)
        delay(250)

        device.setLed(IDeviceTypeA.LED_VALUE_ON_6500K)
        delay(250)

        device.setLed(IDeviceTypeA.LED_VALUE_OFF)

        return DeviceResult(SUCCESS)
    }

    /**
     * Only ScanMode.M2 is supported, so any other requested mode ends with ERROR_NOT_SUPPORTED
     * before the device is touched.
     */
    override suspend fun measureSuspend(vararg modes: ScanMode): DeviceResult {
        var status = validateParameters(*modes)

        // Early exit if parameters are invalid
        if (status != SUCCESS) return DeviceResult(status)

        // Temperature coefficients are fetched for both whites; calibration coefficients must
        // exist for both or the scan is abandoned as ERROR_INTERNAL.
        val allCoefficientsD50 = TemperatureCoefficients.forDevice(device, ReferenceWhite.D50_2)
        val allCoefficientsD65 = TemperatureCoefficients.forDevice(device, ReferenceWhite.D65_10)

        val calibrationD50 = device.coefficientMap[ReferenceWhite.D50_2]
        if (calibrationD50 == null) {
            Log.e(TAG, "Could not fetch coefficients for D50_2")
            return DeviceResult(ERROR_INTERNAL)
        }
        val calibrationD65 = device.coefficientMap[ReferenceWhite.D65_10]
        if (calibrationD65 == null) {
            Log.e(TAG, "Could not fetch coefficients for D65_10")
            return DeviceResult(ERROR_INTERNAL)
        }

        // Check for ambient light
        status = checkAmbientLight()

        // Unlike field calibration, ambient light does not stop a measurement; it only changes the
        // flag byte below.
        if (status != ERROR_AMBIENT_LIGHT && status != SUCCESS) return DeviceResult(status)

        // Request raw scan data using LED group 1 followed by LED group 2
        val rawData = scanWithLedGroups()
            ?: return DeviceResult(ERROR_INTERNAL)

        // Create a measurement data object and add it to the result map
        val scanFlags = (if (status == ERROR_AMBIENT_LIGHT) 0x11 else 0x01).toByte()
        // The flag byte is 0x11 when ambient light was detected and 0x01 otherwise; the returned
        // status and the completed check both come from IDeviceTypeB reading that byte.
        status = IDeviceTypeB.commandStatus(scanFlags)

        if (!IDeviceTypeB.isScanCompleted(scanFlags)) return DeviceResult(status)

        // Gain and temperature compensation follow the driver's current toggles, and the gain
        // comes from the cached record (or unit gains when none is loaded).
        val qcData = calibrateData(
            scanFlags = scanFlags,
            rawData = rawData,
            applyGain = fieldCalibrationEnabled,
            calibrationRecord = calibrationRecord,
            applyTemperatureCompensation =  temperatureCompensationEnabled,
            scanTemperatures =  Pair(device.fieldTemperature, device.factoryTemperature),
            coefficientsTemperature = Pair(allCoefficientsD50, allCoefficientsD65),
            coefficientsCalibration = Pair(calibrationD50, calibrationD65)
        )

        val resultMap = EnumMap<ScanMode, IMeasurementData>(ScanMode::class.java)
        resultMap.putAll(arrayOf(ScanMode.M2 to qcData))

        return DeviceResult(status, resultMap)
    }

    /**
     * Scans the reference tile, checks the reading against the tile's stored values for every
     * supported white, then derives and saves per-channel gains from the ratio of tile to device
     * readings.
     */
    override suspend fun runFieldCalibrationSuspend(tileString: String): DeviceResult {
        var status = validateParameters(ScanMode.M2)

        // Early exit if parameters are invalid
        if (status != SUCCESS) return DeviceResult(status)

        val allCoefficientsD50 = TemperatureCoefficients.forDevice(device, ReferenceWhite.D50_2)
        val allCoefficientsD65 = TemperatureCoefficients.forDevice(device, ReferenceWhite.D65_10)

        val calibrationD50 = device.coefficientMap[ReferenceWhite.D50_2]
        if (calibrationD50 == null) {
            Log.e(TAG, "Could not fetch coefficients for D50_2")
            return DeviceResult(ERROR_INTERNAL)
        }
        val calibrationD65 = device.coefficientMap[ReferenceWhite.D65_10]
        if (calibrationD65 == null) {
            Log.e(TAG, "Could not fetch coefficients for D65_10")
            return DeviceResult(ERROR_INTERNAL)
        }

        // The tile must parse and carry this device's serial; a null (unparsable) result is
        // rejected the same way as a mismatch.
        if (isTileStringValid(tileString) != true) return DeviceResult(ERROR_INVALID_ARGUMENT)

        status = checkAmbientLight()

        // Here ambient light is fatal: any status other than SUCCESS, including
        // ERROR_AMBIENT_LIGHT, ends calibration before the LED scans.
        if (status != SUCCESS) return DeviceResult(status)

        val rawData = scanWithLedGroups()
            ?: return DeviceResult(ERROR_INTERNAL)

        val coefficientsTemperature = Pair(allCoefficientsD50, allCoefficientsD65)

        // Temperature-compensated device reading with no gain; it is the denominator of the new
        // gain ratios.
        val readingApplyGain = DriverPro2.applyTemperatureCompensation(
            rawData, device.fieldTemperature, device.factoryTemperature, coefficientsTemperature
        )

        // Compensation is forced on and a fresh unit-gain record is passed with gain off, so the
        // old calibration cannot affect the data being compared or the new gains.
        val qcData = calibrateData(
            scanFlags = 0x01,
            rawData = rawData,
            applyGain = false,
            calibrationRecord = CalibrationRecord(),
            applyTemperatureCompensation = true,
            scanTemperatures = Pair(device.fieldTemperature, device.factoryTemperature),
            coefficientsTemperature = coefficientsTemperature,
            coefficientsCalibration = Pair(calibrationD50, calibrationD65)
        )

        val resultMap = EnumMap<ScanMode, IMeasurementData>(ScanMode::class.java)
        resultMap.putAll(arrayOf(ScanMode.M2 to qcData))

        // Parsed a second time to read the tile values; the device data is still returned if
        // parsing fails.
        val tileVerification = ReferenceTile.fromJson(tileString) ?: return DeviceResult(ERROR_INVALID_ARGUMENT, resultMap)

        // The tile reading is compensated from the temperature it was recorded at, scanTemp, to
        // the device's factory temperature.
        val tileReadingApplyGain = DriverPro2.applyTemperatureCompensation(
            tileVerification.rawPair,
            tileVerification.scanTemp,
            device.factoryTemperature,
            coefficientsTemperature
        )

        // Processed exactly like the device reading, but at the tile's own scan temperature, so
        // the two differ only by the underlying raw values.
        val tileQcData = calibrateData(
            scanFlags = 0x01,
            rawData = tileVerification.rawPair,
            applyGain = false,
            calibrationRecord = CalibrationRecord(),
            applyTemperatureCompensation = true,
            scanTemperatures = Pair(tileVerification.scanTemp, device.factoryTemperature),
            coefficientsTemperature = coefficientsTemperature,
            coefficientsCalibration = Pair(calibrationD50, calibrationD65)
        )

        // The device reading must stay close to the reference tile for every supported white
        for (white in supportedReferences) {
            val tileMeasurementDeltaE = tileQcData.toColorData(white)
            val measurementDeltaE = qcData.toColorData(white)

            // A delta is computed only when both readings convert to colour data for this white;
            // otherwise it is NaN.
            val deltaE = if (measurementDeltaE != null) {
                tileMeasurementDeltaE?.compareTo(measurementDeltaE) ?: Double.NaN
            } else Double.NaN

            // Only a delta strictly greater than the limit fails, so with the default 5.0 a delta
            // of exactly 5.0 passes.
            if (deltaE > fieldCalibrationMaxDelta) {
                Log.e(TAG, "Tile measurement dE threshold exceeded (" + white.fullName + ": " + deltaE + ")")

                return DeviceResult(ERROR_SCAN_DELTA, resultMap)
            }
        }

        // A new record replaces the old one entirely: current time, current field temperature and
        // fresh gains.
        val calibrationRecord = CalibrationRecord()

        calibrationRecord.time = System.currentTimeMillis()
        calibrationRecord.scanTemp = device.fieldTemperature
        // The warning flag is saved with the record, so fieldCalibrationDue stays true until a
        // later calibration clears it.
        calibrationRecord.tempWarning = TemperatureCoefficients.isTemperatureOutOfRange(device.fieldTemperature, device.factoryTemperature)

        // Gain per element is tile value over device value after compensation; for example tile
        // 1000 over reading 800 gives 1.25. A zero reading gives a non-finite gain, which
        // applyGain later turns into 0.
        for (offset in calibrationRecord.gainCh1.indices) {
            calibrationRecord.gainCh1[offset] = tileReadingApplyGain.first[offset].toDouble() / readingApplyGain.first[offset]
            calibrationRecord.gainCh2[offset] = tileReadingApplyGain.second[offset].toDouble() / readingApplyGain.second[offset]
        }

        // The cached record changes only when saving succeeds, so a failed save leaves the earlier
        // calibration active.
        return if (calibrationRecord.saveForDevice(device)) {
            _calibrationRecord = calibrationRecord
            status = if (calibrationRecord.tempWarning) WARNING_TEMPERATURE else SUCCESS
            DeviceResult(status, resultMap)

        } else DeviceResult(ERROR_INTERNAL, resultMap)
    }

    override suspend fun setHapticFeedbackSuspend(enabled: Boolean): DeviceResult {
        return DeviceResult(ERROR_NOT_SUPPORTED)
    }

    override suspend fun setRgbFeedbackSuspend(enabled: Boolean): DeviceResult {
        return DeviceResult(ERROR_NOT_SUPPORTED)
    }

    /**
     * Only stores the flag; it takes effect on the next measureSuspend and never touches the saved
     * record.
     */
    override suspend fun setFieldCalibrationSuspend(enabled: Boolean): DeviceResult {
        fieldCalibrationEnabled = enabled

        return DeviceResult(SUCCESS)
    }

    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean): DeviceResult {
        temperatureCompensationEnabled = enabled

        return DeviceResult(SUCCESS)
    }

    /**
     * Checks in a fixed order: idle state, then power, then the requested modes; duplicates are
     * dropped first, and an empty request is ERROR_INVALID_ARGUMENT.
     */
    private fun validateParameters(vararg modes: ScanMode): CommandStatus {
        return if (state != IDLE) ERROR_NOT_READY
        else if (!powerState) ERROR_LOW_POWER
        else {
            val filteredModes: List<ScanMode> = modes.distinct()
            if (filteredModes.isEmpty()) return ERROR_INVALID_ARGUMENT

            // Every requested mode must be supported
            val allSupportedModes = filteredModes.all { next -> this.isModeSupported(next) }

            if (allSupportedModes) SUCCESS else ERROR_NOT_SUPPORTED
        }
    }

    /**
     * Turns all LEDs off and takes one dark scan; if either the LED command or the scan fails, the
     * device is disconnected and ERROR_INTERNAL is returned.
     */
    private suspend fun checkAmbientLight(): CommandStatus {
        if (!device.setLed(IDeviceTypeA.LED_VALUE_OFF)) {
            Log.e(TAG, "Could not set LEDs OFF")
            device.disconnect()

            return ERROR_INTERNAL
        }

        val rawScan = device.requestScan()

        if (rawScan == null) {
            Log.e(TAG, "Could not request raw scan dark")
            device.disconnect()

            return ERROR_INTERNAL
        }

        // Whether the dark scan shows ambient light is decided by IDeviceTypeA.Util.
        return if (IDeviceTypeA.Util.isAmbientLightDetected(rawScan)) ERROR_AMBIENT_LIGHT else SUCCESS
    }

    /**
     * Returns the group 1 scan as first and the group 2 scan as second, and leaves the LEDs off;
     * any failed step disconnects the device and returns null, which callers turn into
     * ERROR_INTERNAL.
     */
    private suspend fun scanWithLedGroups(): Pair<IntArray, IntArray>? {
        // Request raw scan data using LED group 1
        if (!device.setLed(IDeviceTypeA.LED_VALUE_ON_5000K)) {
            Log.e(TAG, "Could not set LED group 1 ON")
            device.disconnect()

            return null
        }

        // Waits 10 ms after switching the LED group before asking for the scan; group 2 waits the
        // same way.
        delay(IDeviceTypeA.LED_WARMUP_MS)

        val rawDataCh1 = device.requestScan()
        if (rawDataCh1 == null) {
            Log.e(TAG, "Could not request raw scan with LED group 1")
            device.disconnect()

            return null
        }

        // Request raw scan data using LED group 2
        if (!device.setLed(IDeviceTypeA.LED_VALUE_ON_6500K)) {
            Log.e(TAG, "Could not set LED group 2 ON")
            device.disconnect()

            return null
        }

        delay(IDeviceTypeA.LED_WARMUP_MS)

        val rawDataCh2 = device.requestScan()
        if (rawDataCh2 == null) {
            Log.e(TAG, "Could not request raw scan with LED group 2")
            device.disconnect()

            return null
        }

        // The LEDs must switch off as well, otherwise the scan data is thrown away and the device
        // disconnected.
        if (!device.setLed(IDeviceTypeA.LED_VALUE_OFF)) {
            Log.e(TAG, "Could not set LEDs OFF")
            device.disconnect()

            return null
        }

        return Pair(rawDataCh1, rawDataCh2)
    }

    /**
     * Reference values for a calibration tile, read from and written to JSON through Gson, with
     * the temperature it was scanned at and the serial of the device it belongs to.
     */
    class ReferenceTile {

        @SerializedName("scanTemp")
        var scanTemp: Int = 0

        @SerializedName("xD50")
        var xD50: Int = 0

        @SerializedName("yD50")
        var yD50: Int = 0

        @SerializedName("zD50")
        var zD50: Int = 0

        @SerializedName("xD65")
        var xD65: Int = 0

        @SerializedName("yD65")
        var yD65: Int = 0

        @SerializedName("zD65")
        var zD65: Int = 0

        @SerializedName("serial")
        var serial: String = ""

        /**
         * D50 x, y, z become the first array and D65 x, y, z the second, matching the first and
         * second channel of scanWithLedGroups, so tile data can run through calibrateData
         * unchanged.
         */
        val rawPair: Pair<IntArray, IntArray>
            get() = Pair(intArrayOf(xD50, yD50, zD50), intArrayOf(xD65, yD65, zD65))

        /**
         * A missing Gson library surfaces as NoClassDefFoundError and is rethrown as a
         * RuntimeException with a setup message.
         */
        fun toJson(): String {
            return try {
                Gson().toJson(this)
            } catch (e: NoClassDefFoundError) {
                throw RuntimeException("Unable to resolve Gson dependency. Make sure to declare this dependency in the app level build.gradle file")
            }
        }

        companion object {
            /**
             * Malformed JSON is logged and yields null; a missing Gson library still throws.
             */
            fun fromJson(json: String): ReferenceTile? {
                try {
                    return Gson().fromJson(json, ReferenceTile::class.java)
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()

                    Log.e(TAG, "Tile string is not valid JSON")
                } catch (e: NoClassDefFoundError) {
                    throw RuntimeException("Unable to resolve Gson dependency. Make sure to declare this dependency in the app level build.gradle file")
                }

                return null
            }
        }
    }

    /**
     * Saved field calibration state: when and at what temperature calibration ran, whether that
     * temperature was out of range, and three gains per LED channel.
     */
    class CalibrationRecord {

        @SerializedName("scanTemp")
        var scanTemp = 0

        @SerializedName("time")
        var time: Long = 0

        @SerializedName("gainCh1")
        var gainCh1 = doubleArrayOf(1.0, 1.0, 1.0)

        @SerializedName("gainCh2")
        var gainCh2 = doubleArrayOf(1.0, 1.0, 1.0)

        /**
         * Defaults to true, so a record that was never calibrated (or JSON lacking this field)
         * counts as needing calibration.
         */
        @SerializedName("tempWarning")
        var tempWarning = true

        /**
         * Applies gainCh1 to the first array and gainCh2 to the second.
         */
        fun applyGain(raw: Pair<IntArray, IntArray>): Pair<IntArray, IntArray> {
            return Pair(applyGain(raw.first, 1), applyGain(raw.second, 2))
        }

        /**
         * A time of 0 always counts as expired, since the present is far more than the window
         * after it.
         */
        fun isExpired(): Boolean {
            val differenceMs = System.currentTimeMillis() - time
            // Expires after 12 hours
            return differenceMs < 0 || differenceMs > 43_200_000L
        }

        fun toDate(): Date = Date(time)

        /**
         * Stored under the MD5 of the serial plus a fixed suffix in a private preferences file; it
         * returns false only when hashing fails, because apply() writes in the background without
         * reporting an outcome.
         */
        fun saveForDevice(device: IDeviceTypeA): Boolean {
            val prefs = (device.context ?: return false).getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            // Uses the same key formula as loadForDevice, so a save is found by a later load for
            // the same serial.
            val key = (AccessUtils.md5(device.serialNumber) ?: return false) + FIELD_CALIBRATION_RECORD_KEY

            prefs.edit().putString(key, try {
                Gson().toJson(this)
            } catch (e: NoClassDefFoundError) {
                throw RuntimeException("Unable to resolve Gson dependency. Make sure to declare this dependency in the app level build.gradle file")
            }).apply()

            return true
        }

        /**
         * Any channel other than 1 or 2 uses unit gains, which only rounds the input.
         */
        fun applyGain(raw: IntArray, channel: Int): IntArray {
            val gainCoefficients: DoubleArray =
                when (channel) {
                    1 -> gainCh1
                    2 -> gainCh2
                    else -> DoubleArray(3) { 1.0 }    //no gain
                }

            val result = IntArray(raw.size)
            // Iterates over the three gains, so only the first three raw values are scaled; the
            // result has raw's size and any further elements stay 0.
            for (i in gainCoefficients.indices) {
                val gain = gainCoefficients[i] * raw[i]
                // A non-finite product, for example from a gain made by dividing by zero, becomes
                // 0; otherwise it is rounded, so 1.5 times 201 = 301.5 gives 302.
                result[i] = if (gain.isInfinite() || gain.isNaN()) 0
                else gain.roundToInt()
            }
            return result
        }

        companion object {
            /**
             * Returns null when hashing fails, no record is stored, or the stored JSON is
             * malformed; callers then fall back to the default record.
             */
            fun loadForDevice(device: IDeviceTypeA): CalibrationRecord? {
                val prefs = (device.context ?: return null).getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
                val key = (AccessUtils.md5(device.serialNumber) ?: return null) + FIELD_CALIBRATION_RECORD_KEY
                val json = prefs.getString(key, null) ?: return null

                return try {
                    Gson().fromJson(json, CalibrationRecord::class.java)
                } catch (e: JsonSyntaxException) {
                    Log.w(TAG, "Calibration record syntax error")
                    null
                } catch (e: NoClassDefFoundError) {
                    throw RuntimeException("Unable to resolve Gson dependency. Make sure to declare this dependency in the app level build.gradle file")
                }
            }
        }
    }

    companion object {
        private const val TAG = "DriverQC"
        private const val PREFS_FILENAME = "com.dalsatra.universalsdk.qcpreferences"
        private const val FIELD_CALIBRATION_RECORD_KEY = "_field_cal"
        private val DEVICE_TYPE: DeviceType = DeviceType.QC

        /**
         * Order matters: temperature compensation first, then gain, then calibration coefficients;
         * the gains from field calibration were computed from compensated data, so they must be
         * applied after compensation.
         */
        private fun calibrateData(
            scanFlags: Byte, rawData: Pair<IntArray, IntArray>,
            applyGain: Boolean, calibrationRecord: CalibrationRecord,
            applyTemperatureCompensation: Boolean, scanTemperatures: Pair<Int, Int>,
            coefficientsTemperature: Pair<TemperatureCoefficients, TemperatureCoefficients>,
            coefficientsCalibration: Pair<CalibrationCoefficients, CalibrationCoefficients>
        ): MeasurementData.QC {
            var reading = rawData
            if (applyTemperatureCompensation) {
                reading = DriverPro2.applyTemperatureCompensation(
                    reading, scanTemperatures.first, scanTemperatures.second, coefficientsTemperature
                )
            }

            if (applyGain) {
                reading = calibrationRecord.applyGain(reading)
            }

            val calibrated = DriverPro2.applyCalibrationCoefficients(reading, coefficientsCalibration)

            // The measurement records the factory temperature (second) and the scan temperature
            // (first) along with whether compensation and gain were applied.
            return MeasurementData.QC(scanFlags, calibrated.first, calibrated.second, scanTemperatures.second, scanTemperatures.first, applyTemperatureCompensation, applyGain)
        }
    }
}
