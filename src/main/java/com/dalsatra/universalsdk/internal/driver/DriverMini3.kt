/*
 * Wraps an IDeviceTypeB of type MINI3 and turns its raw parameter, scan and flash calls into the
 * IDriver contract of status results and cached values. connectSuspend reads the feedback flags
 * and the scan count, reference temperature and reference time into private fields, and the
 * property getters then answer from that cache. measureSuspend, the feedback setters and
 * runFieldCalibrationSuspend all update the cache after a device call succeeds. Field calibration
 * runs in a fixed order: decode the tile, turn the feature off, measure, compare colours, set the
 * feature, upload the tile in batches, send its version, save, sync flash and re-read the
 * parameters.
 */
package com.dalsatra.universalsdk.internal.driver

import android.util.Base64
import android.util.Log
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.IMeasurementData
import com.dalsatra.universalsdk.ISpectralData
import com.dalsatra.universalsdk.MeasurementData
import com.dalsatra.universalsdk.OnDeviceResultListener
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.SpectralData
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import java.util.Date
import java.util.EnumMap

/**
 * Device properties such as serial number, versions, state and battery are passed straight through
 * to the wrapped device on every read, while flags, temperatures and scan count come from private
 * fields that only this class updates.
 */
internal class DriverMini3(private val device: IDeviceTypeB) : IDriver {

    /**
     * Rejects any device whose type is not MINI3, so type is always MINI3 for a constructed
     * driver.
     */
    init {
        if (device.type != MODEL)
            throw IllegalArgumentException(String.format("Class %s only supports %s devices",
                    this.javaClass.simpleName, MODEL.fullName))
    }

    // UTILITY VALUES
    private var scanTemperatureValue: Float? = null
    /**
     * Raw reading in quarter-degree steps as stored on the device, and null until
     * readDeviceParameters has read it.
     */
    private var referenceTemperatureRaw: Short? = null
    /**
     * Milliseconds since the epoch, read from the device, and null until readDeviceParameters has
     * run.
     */
    private var referenceTimestamp: Long? = null

    // DEVICE PROPERTIES
    override val serialNumber get() = device.serialNumber
    override val type get() = device.type
    override val softwareVersion get() = device.softwareVersion
    override val hardwareVersion get() = device.hardwareVersion
    override val firmwareVersion get() = device.firmwareVersion
    override val state get() = device.state
    override val permissionGranted get() = device.permissionGranted
    override val batteryLevel get() = device.batteryLevel
    override val extPowerState get() = device.extPowerState
    /**
     * A null battery level counts as 0, so power is reported only when the level is above 5 or
     * external power is present; for example, a level of 5 without external power gives false.
     */
    override val powerState get() = ((batteryLevel ?: 0) > IDriver.BATTERY_LEVEL_LOW) || extPowerState
    override val note get() = device.note
    /**
     * Only checks that the string decodes to exactly 70 bytes; the spectral payload itself is
     * checked later by getTileSpectralData.
     */
    override fun isTileStringValid(tileString: String) = (getTileBytes(tileString) != null)

    /**
     * Returns false without touching the cache if the device connection fails; otherwise it fills
     * the feedback flags and then the scan count and reference values before reporting success.
     */
    override suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean {
        // Initialise underlying device instance
        if (!device.connect(listener)) return false

        // Read and cache device parameters
        val parameters = shortArrayOf(INTERNAL_PARAM_KEY_FIELD,
                INTERNAL_PARAM_KEY_TEMPERATURE_COMPENSATION, INTERNAL_PARAM_KEY_RGB_FEEDBACK)
        // Each reply is matched by the key it carries, and a parameter the device does not return
        // leaves its cached flag unchanged.
        for (key in parameters) {
            device.getParameter(IDeviceTypeB.DeviceParameter(key))?.let {
                val enabled = it.booleanValue
                when (it.key) {
                    INTERNAL_PARAM_KEY_FIELD -> fieldCalibrationEnabledValue = enabled
                    INTERNAL_PARAM_KEY_TEMPERATURE_COMPENSATION -> temperatureCompensationEnabledValue = enabled
                    INTERNAL_PARAM_KEY_RGB_FEEDBACK -> rgbFeedbackEnabledValue = enabled
                }
            }
        }
        // Must run after connect, because the reference and count getters read only the cached
        // fields that this call fills.
        readDeviceParameters()

        return true
    }

    override fun disconnect() = device.disconnect()

    /**
     * With no reference time cached, this returns the epoch, i.e. Date(0).
     */
    override val referenceDate get() = Date(referenceTimestamp ?: 0)

    /**
     * Scales the raw value by 0.25, so a raw value of 100 gives 25.0; with nothing cached it falls
     * back to Short.MIN_VALUE, giving -8192.0.
     */
    override val referenceTemperature get() = ((referenceTemperatureRaw ?: Short.MIN_VALUE) * 0.25f)

    /**
     * Before any successful measurement this falls back to the reference temperature.
     */
    override val scanTemperature get() = scanTemperatureValue ?: referenceTemperature

    override val supportedModes: Array<ScanMode>
        get() {
            // The init check fixes type to MINI3, so in practice this is always the single mode
            // M2.
            return (when (type) {
                DeviceType.MINI3 -> listOf(ScanMode.M2)
                else -> emptyList()
            }).toTypedArray()
        }

    /**
     * Checks run in order: not idle gives ERROR_NOT_READY, then low power gives ERROR_LOW_POWER,
     * and only then is the feedback test sent.
     */
    override suspend fun ledTestSuspend(): OnDeviceResultListener.DeviceResult {
        if (state != DeviceState.IDLE) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        if (!powerState) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)
        return when {
            !device.feedbackTest() -> OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            else -> OnDeviceResultListener.DeviceResult(CommandStatus.SUCCESS)
        }
    }

    /**
     * Unlike ledTestSuspend, this does not check powerState before scanning.
     */
    override suspend fun measureSuspend(vararg modes: ScanMode): OnDeviceResultListener.DeviceResult {
        if (state != DeviceState.IDLE) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        // Duplicate modes collapse to one, so measuring (M2, M2) yields a single M2 entry.
        val filteredModes = modes.distinct()
        if (filteredModes.isEmpty()) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        if (filteredModes.any { !isModeSupported(it) }) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

        // Scan and get status
        val measurements = EnumMap<ScanMode, IMeasurementData>(ScanMode::class.java)
        // One device scan serves every requested mode; the spectral data for each mode is read
        // back afterwards.
        val scanStatus = device.startScan()
        val commandStatus = IDeviceTypeB.commandStatus(scanStatus)
        // An incomplete scan returns its mapped status with no measurements, and the scan count is
        // left unchanged.
        if (!IDeviceTypeB.isScanCompleted(scanStatus)) return OnDeviceResultListener.DeviceResult(commandStatus)

        // Populate measurement data objects
        val scanSettings = device.getScanSettings()
        // The first temperature entry becomes tScan, or NaN if none is available; positive values
        // in scan settings slots 2 and 1 become the two trailing Boolean flags.
        val scanTemperatures = device.getTemperatureData()
        // A mode whose spectral data comes back null is left out of the map, yet the scan status
        // is still returned.
        for (mode in filteredModes) {
            device.getSpectralData(mode)?.let {
                measurements[mode] = MeasurementData.Mini3(
                        scanStatus ?: 0, it,
                        referenceTemperature, scanTemperatures?.get(0) ?: Float.NaN,
                        scanSettings?.let { s-> s[2] > 0 } ?: false,
                        scanSettings?.let { s-> s[1] > 0 } ?: false)
            }
        }
        val list = measurements.values.toList()
        // EnumMap orders values by enum ordinal, so the cached scan temperature comes from the
        // last mode in that order.
        if (list.isNotEmpty()) scanTemperatureValue = list.last().tScan

        // Increment the count and return
        scanCountValue++
        return OnDeviceResultListener.DeviceResult(commandStatus, measurements)
    }

    /**
     * Every failure after the tile scan still returns the scan's measurements, so callers can
     * inspect what was measured.
     */
    override suspend fun runFieldCalibrationSuspend(tileString: String): OnDeviceResultListener.DeviceResult {
        // Validate and extract tile data
        val tileBytes = getTileBytes(tileString) ?: run {
            Log.e(TAG, "Tile string is not in a valid format")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        }
        // A 70-byte tile can still fail here if it does not yield exactly 31 values.
        val tileData = getTileSpectralData(tileBytes)
        if (tileData == null) {
            Log.e(TAG, "Tile string did not contain valid data")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        }

        // Set feature off if enabled
        if (fieldCalibrationEnabled) {
            // The feature is switched off only when the cache says it is on, so the M2 tile scan
            // below is taken with field calibration disabled.
            val offResult = setFieldCalibrationSuspend(false)
            if (offResult.status != CommandStatus.SUCCESS) {
                Log.e(TAG, "Could not turn field calibration OFF")
                return OnDeviceResultListener.DeviceResult(offResult.status)
            }
        }

        // Measure tile
        val result = measureSuspend(ScanMode.M2)
        // A failed scan is returned as-is, leaving field calibration off if it was turned off
        // above.
        if (result.status != CommandStatus.SUCCESS) {
            Log.e(TAG, "Status ${result.status.name} during reference tile measurement")
            return result
        }

        // Get reference and measured colours
        val referenceColor = tileData.toColorData(ReferenceWhite.D50_2) ?: run {
            Log.e(TAG, "Could not evaluate tile reference colour")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL, result.measurements)
        }
        // Both colours use D50_2, so deltaE compares like with like.
        val measuredColor = result.measurements?.get(ScanMode.M2)?.toColorData(ReferenceWhite.D50_2) ?: run {
            Log.e(TAG, "Could not evaluate tile measured colour")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL, result.measurements)
        }

        // Compare colours and enable the feature only if the threshold is met
        val deltaE = referenceColor.compareTo(measuredColor)
        // The feature is enabled only when deltaE is at least 0.40 and at most the maximum delta:
        // a deltaE of 0.3 leaves it off while the upload still proceeds, and 2.0 turns it on.
        val onResult = setFieldCalibrationSuspend(deltaE >= FIELD_CALIBRATION_MIN_THRESHOLD && deltaE <= fieldCalibrationMaxDelta)
        if (onResult.status != CommandStatus.SUCCESS) {
            Log.e(TAG, "Could not turn field calibration ON")
            return OnDeviceResultListener.DeviceResult(onResult.status, result.measurements)
        }

        // With the default maximum of 5.0, a deltaE of 6.0 has written the feature off above, and
        // returns ERROR_SCAN_DELTA and skips the upload.
        if (deltaE > fieldCalibrationMaxDelta) {
            Log.e(TAG, "Tile measurement dE threshold exceeded ($deltaE)")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_SCAN_DELTA, result.measurements)
        }

        // Upload tile data
        for (ii in 0 until BULK_UPLOAD_SETS) {
            // Slice data into smaller chunks
            val subset = tileData.value.getSubset(ii) ?: run {
                Log.e(TAG, "Error slicing tile value for device upload")
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL, result.measurements)
            }

            // Batch upload
            val parameter = IDeviceTypeB.DeviceParameter(INTERNAL_SPECIAL_KEY_SET, 0, DataUtils.floatArrayToBytes(subset))
            // Each batch carries four floats as bytes under the same key, with the batch index 0
            // to 7 telling the device which slice it is.
            if (device.setParameterBatch(parameter, ii.toByte()) != true) {
                Log.e(TAG, "Error when sending tile value subset $ii")
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL, result.measurements)
            }
        }

        // Send tile version
        val versionParameter = IDeviceTypeB.DeviceParameter(INTERNAL_SPECIAL_KEY_VERSION, 0,
                DataUtils.longToBytes(getTileVersion(tileBytes) ?: 0L))
        // A tile that yields no version would send 0, but getTileBytes has already ensured the
        // length that getTileVersion checks.
        if (device.setParameter(versionParameter) != true) {
            Log.e(TAG, "Error when sending tile version")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL, result.measurements)
        }

        // Save calibration and sync key parameters of the device
        if (device.saveFieldCalibration(System.currentTimeMillis()) != true) {
            Log.e(TAG, "Error when saving field calibration data")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL, result.measurements)
        }
        // Masking keeps only the high byte of the field key, so 0x2204 becomes 0x2200.
        device.syncFlash((INTERNAL_PARAM_KEY_FIELD.toUShort() and 0xFF00.toUShort()).toShort())

        // Refresh cached parameters
        readDeviceParameters()

        return OnDeviceResultListener.DeviceResult(CommandStatus.SUCCESS, result.measurements)
    }

    /**
     * Shared by the three setters: a null device reply maps to ERROR_TIMEOUT and false maps to
     * ERROR_INTERNAL; the cached flag changes only on success, so it never gets ahead of the
     * device.
     */
    private suspend fun applyFeedbackSetting(enabled: Boolean, key: Short): OnDeviceResultListener.DeviceResult {
        if (state != DeviceState.IDLE)
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        val parameter = IDeviceTypeB.DeviceParameter(key, 0, DataUtils.booleanToBytes(enabled))
        // The Boolean is sent under the given key with a second argument of 0, the same shape used
        // for the tile uploads.
        val status = device.setParameter(parameter)
        return if (status == null) OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_TIMEOUT)
        else if (!status) OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        else {
            when (key) {
                INTERNAL_PARAM_KEY_FIELD -> fieldCalibrationEnabledValue = enabled
                INTERNAL_PARAM_KEY_TEMPERATURE_COMPENSATION -> temperatureCompensationEnabledValue = enabled
                INTERNAL_PARAM_KEY_RGB_FEEDBACK -> rgbFeedbackEnabledValue = enabled
            }
            OnDeviceResultListener.DeviceResult(CommandStatus.SUCCESS)
        }
    }

    /**
     * Haptic feedback and calibration invalidation always return ERROR_NOT_SUPPORTED, matching the
     * false supportsHapticFeedback flag.
     */
    override suspend fun setHapticFeedbackSuspend(enabled: Boolean) = OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    override suspend fun setRgbFeedbackSuspend(enabled: Boolean) = applyFeedbackSetting(enabled, INTERNAL_PARAM_KEY_RGB_FEEDBACK)
    override suspend fun setFieldCalibrationSuspend(enabled: Boolean) = applyFeedbackSetting(enabled, INTERNAL_PARAM_KEY_FIELD)
    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean) = applyFeedbackSetting(enabled, INTERNAL_PARAM_KEY_TEMPERATURE_COMPENSATION)
    override suspend fun invalidateFieldCalibrationSuspend() = OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    /**
     * Overwrites the locally incremented scan count with the device's own value, so after
     * calibration the count reflects the device.
     */
    private suspend fun readDeviceParameters() {
        // Get parameters
        val parameters = listOf(
                IDeviceTypeB.DeviceParameter(INTERNAL_PARAM_KEY_SCANCOUNT),
                IDeviceTypeB.DeviceParameter(INTERNAL_PARAM_KEY_REFERENCE_TEMPERATURE),
                IDeviceTypeB.DeviceParameter(INTERNAL_PARAM_KEY_TIME))
        for (parameter in parameters) {
            device.getParameter(parameter)?.let {
                when (it.key) {
                    INTERNAL_PARAM_KEY_SCANCOUNT -> scanCountValue = it.intValue
                    INTERNAL_PARAM_KEY_REFERENCE_TEMPERATURE -> referenceTemperatureRaw = it.shortValue
                    INTERNAL_PARAM_KEY_TIME -> referenceTimestamp = it.longValue
                }
            }
        }

    }

    /**
     * Counts up by one locally on each completed measurement and is replaced whenever
     * readDeviceParameters runs.
     */
    override val scanCount get() = scanCountValue
    override val fieldCalibrationDue get() = false

    /**
     * Evaluated on every read by filtering all ReferenceWhite values through providesColor.
     */
    override val supportedReferences: Array<ReferenceWhite> get() =
            ReferenceWhite.values().filter { providesColor(it) }.toTypedArray()

    /** Colours are computed from the spectrum, so every reference white but NONE is provided. */
    override fun providesColor(reference: ReferenceWhite) = reference != ReferenceWhite.NONE

    override val supportsHapticFeedback get() = false
    /**
     * These three are stored once at construction, while the neighbouring flags are getters.
     */
    override val supportsRgbFeedback = true
    override val supportsFieldCalibration = true
    override val supportsTemperatureCompensation = true
    override val providesSpectral get() = false
    override val providesDensity get() = false

    /**
     * These are declared after the init block, which never reads them, so they are already
     * initialised when any method runs.
     */
    private var scanCountValue: Int = 0
    private var fieldCalibrationEnabledValue: Boolean = false
    private var temperatureCompensationEnabledValue: Boolean = false
    private var rgbFeedbackEnabledValue: Boolean = false

    override val hapticFeedbackEnabled get() = false
    override val rgbFeedbackEnabled get() = rgbFeedbackEnabledValue
    override val fieldCalibrationEnabled get() = fieldCalibrationEnabledValue
    override val temperatureCompensationEnabled get() = temperatureCompensationEnabledValue
    /**
     * Callers may change this; it is read only in runFieldCalibrationSuspend, at the moment the
     * scan deltaE is compared.
     */
    override var fieldCalibrationMaxDelta = DEFAULT_FIELD_CALIBRATION_MAX_DELTA

    companion object {
        // REFERENCE DATA
        private val MODEL = DeviceType.MINI3
        /**
         * Eight slices of four floats give 32 slots, enough for the 31 tile values.
         */
        const val BULK_UPLOAD_SETS = 8

        private const val TAG = "DriverMini3"
        /**
         * deltaE values from 0.40 up to the maximum delta enable field calibration, and values
         * above the maximum delta, 5.0 by default, leave it off and fail with ERROR_SCAN_DELTA.
         */
        private const val FIELD_CALIBRATION_MIN_THRESHOLD = 0.40
        private const val DEFAULT_FIELD_CALIBRATION_MAX_DELTA = 5.0

        private const val INTERNAL_PARAM_KEY_SCANCOUNT = 0x2003.toShort()
        private const val INTERNAL_PARAM_KEY_FIELD = 0x2204.toShort()
        private const val INTERNAL_PARAM_KEY_TEMPERATURE_COMPENSATION = 0x2208.toShort()
        private const val INTERNAL_PARAM_KEY_RGB_FEEDBACK = 0x210E.toShort()
        private const val INTERNAL_PARAM_KEY_TIME = 0x2002.toShort()
        private const val INTERNAL_PARAM_KEY_REFERENCE_TEMPERATURE = 0x1102.toShort()
        private const val INTERNAL_SPECIAL_KEY_SET = 0x1104.toShort()
        private const val INTERNAL_SPECIAL_KEY_VERSION = 0x1105.toShort()

        // HELPER FUNCTIONS
        private fun getTileBytes(tileString: String): ByteArray? {
            // NO_WRAP decoding expects the string without line breaks; malformed Base64 throws
            // IllegalArgumentException, which counts as undecodable.
            val tileBytes = try { Base64.decode(tileString, Base64.NO_WRAP) } catch (e: IllegalArgumentException) { null }
            if (tileBytes == null) {
                Log.e(TAG, "Could not decode tile byte data")
                return null
            }
            // A tile is 35 little groups of two bytes: four for the version, then 31 spectral
            // values.
            if (tileBytes.size != 35 * 2) {
                Log.e(TAG, "Incorrect tile data length")
                return null
            }
            return tileBytes
        }

        /**
         * Bytes 8 up to 70 give 62 bytes, which must convert to exactly 31 shorts.
         */
        private fun getTileSpectralData(tileBytes: ByteArray): ISpectralData? {
            // Tile data validation - length
            if (tileBytes.size != 35 * 2) return null

            // Actual data
            val bytes: ByteArray = tileBytes.copyOfRange(4 * 2, 35 * 2)
            val values = DataUtils.bytesToShortArray(bytes)
            if (values.size != 31) return null

            // Convert to float array (values are unsigned 16-bit)
            val floatValues = FloatArray(values.size)
            // Reads each short as unsigned and scales it to 0..1, so -1 becomes 65535 and then
            // 1.0, and 0x8000 becomes about 0.5.
            for (ii in values.indices)
                floatValues[ii] = values[ii].toUShort().toFloat() / 65535f

            // Wavelengths step by 10 from index 0, giving 400 at index 0 and 700 at index 30.
            return SpectralData(IntArray(31) { 400 + it * 10 }, floatValues, ScanMode.M2)
        }

        /**
         * Converts the first eight bytes into one Long and returns null only when the length is
         * wrong.
         */
        private fun getTileVersion(tileBytes: ByteArray): Long? {
            // Tile data validation - length
            if (tileBytes.size != 35 * 2) return null

            // Version bytes are the first 4 uint16
            return DataUtils.bytesToLong(tileBytes.copyOfRange(0, 4 * 2))
        }

        /**
         * Returns four floats for each index, so index 2 covers elements 8 to 11.
         */
        internal fun FloatArray.getSubset(index: Int): FloatArray? {
            // The source array must hold exactly 31 values, and indexes from 8 upward return null.
            if (this.size != 31 || index >= BULK_UPLOAD_SETS) return null
            val elements = 4
            val start = index * elements
            // The end is clamped to the array size, so index 7 starts at 28 and ends at 31 rather
            // than 32.
            val end = (start + elements).let {
                if (it >= this.size) this.size else it
            }

            // The output is always four long, so the last slice holds three values followed by a
            // trailing 0.
            val output = FloatArray(elements)
            for (ii in output.indices) output[ii] = 0f
            this.sliceArray(start until end).copyInto(output)
            return output
        }
    }
}
