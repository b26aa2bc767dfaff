/*
 * Adapts an IDeviceTypeB for SPECTROL devices to the IDriver interface. Most properties are
 * forwarded to the device, while the feedback flags, scan count, reference temperature and
 * reference date are cached from device parameters. connectSuspend connects and then fills these
 * caches, and each setter updates its cache only after the device confirms the write.
 * measureSuspend runs one scan and collects spectral data for each requested mode.
 * runFieldCalibrationSuspend decodes a Base64 tile, measures it with feedback switched off,
 * compares colours, uploads the tile spectra and version, restores the flags, saves, and reloads
 * the cached parameters.
 */
package com.dalsatra.universalsdk.internal.driver

import android.util.Base64
import android.util.Log
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.IMeasurementData
import com.dalsatra.universalsdk.ISpectralData
import com.dalsatra.universalsdk.MeasurementData
import com.dalsatra.universalsdk.OnDeviceResultListener.DeviceResult
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.SpectralData
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB.DeviceParameter
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB.DeviceTypeBFeedbackEvent
import java.util.Date
import java.util.EnumMap

/**
 * Implements the [IDriver] interface for [DeviceType.SPECTROL].
 *
 * @param device A [IDeviceTypeB] object that performs low-level device operations.
 * @constructor Creates a driver object.
 * @throws IllegalArgumentException if the device type is not [DeviceType.SPECTROL].
 */
internal class DriverSpectroL(private val device: IDeviceTypeB) : IDriver {
    /**
     * Enum values are singletons, so the identity check `!==` behaves the same as an equality
     * check on the type.
     */
    init {
        if (device.type !== requiredType) {
            throw IllegalArgumentException(
                String.format("Class %s only supports %s devices", TAG, requiredType.fullName)
            )
        }
    }

    override suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean {
        // Field calibration, temperature compensation, haptic feedback and RGB feedback flags
        val enabledFlagQueryKeys = shortArrayOf(
            DeviceParameter.SCAN_OPTION_WHITE_TILE_KEY,
            DeviceParameter.SCAN_OPTION_TEMP_COMP_MODE_KEY,
            DeviceParameter.HAPTIC_ENABLED_KEY,
            DeviceParameter.RGB_ENABLED_KEY
        )

        // On a failed connect no flags are queried, so the cached flags stay null and their
        // getters report false.
        if (!device.connect(listener)) return false

        // Get the values of the various flags that might change from the initial value,
        // to synchronise the app and the device
        for (key in enabledFlagQueryKeys) {
            // A null reply leaves that cached flag untouched. The match is on the key returned in
            // the reply, so a flag is only cached when the device echoes the requested key.
            device.getParameter(DeviceParameter(key))?.let {
                val value = it.booleanValue
                when (it.key) {
                    DeviceParameter.SCAN_OPTION_WHITE_TILE_KEY -> _fieldCalibrationEnabled = value
                    DeviceParameter.SCAN_OPTION_TEMP_COMP_MODE_KEY -> _temperatureCompensationEnabled = value
                    DeviceParameter.HAPTIC_ENABLED_KEY -> _hapticFeedbackEnabled = value
                    DeviceParameter.RGB_ENABLED_KEY -> _rgbFeedbackEnabled = value
                }
            }
        }

        // Runs after the flag queries, so a connected driver has both its flag cache and its
        // reference values populated before returning true.
        loadDeviceParameters()

        return true
    }

    override fun disconnect() {
        device.disconnect()
    }

    override val batteryLevel: Int?
        get() = device.batteryLevel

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

    /**
     * True when the battery is above 5 or external power is present. For example, battery 5 with
     * no external power gives false, and an unknown battery level falls back to extPowerState
     * alone.
     */
    override val powerState: Boolean
        get() = (batteryLevel?.let { it > IDriver.BATTERY_LEVEL_LOW } ?: false) || extPowerState

    /**
     * Until loadDeviceParameters has read a reference date, this returns Date(0).
     */
    override val referenceDate: Date
        get() = Date(_referenceDateMillis ?: 0)

    /**
     * The raw short is scaled by 0.0625, so raw 400 gives 25.0. With no reading yet,
     * Short.MIN_VALUE yields -2048.0.
     */
    override val referenceTemperature: Float
        get() = (_referenceTemperatureRaw ?: Short.MIN_VALUE) * 0.0625f
    private var _referenceTemperatureRaw: Short? = null

    override val serialNumber: String
        get() = device.serialNumber

    override val softwareVersion: DeviceVersion
        get() = device.softwareVersion

    override val state: DeviceState
        get() = device.state

    override val type: DeviceType
        get() = device.type

    /**
     * Always false for this driver, whatever the calibration state.
     */
    override val fieldCalibrationDue: Boolean
        get() = false

    override val fieldCalibrationEnabled: Boolean
        get() = _fieldCalibrationEnabled ?: false
    private var _fieldCalibrationEnabled: Boolean? = null
    override val supportsFieldCalibration: Boolean
        get() = true
    /**
     * Ceiling for the largest colour difference in runFieldCalibrationSuspend. With the default
     * 5.0, a tile difference of 6.0 fails with ERROR_SCAN_DELTA.
     */
    override var fieldCalibrationMaxDelta = 5.0

    override val temperatureCompensationEnabled: Boolean
        get() = _temperatureCompensationEnabled ?: false
    private var _temperatureCompensationEnabled: Boolean? = null
    override val supportsTemperatureCompensation: Boolean
        get() = true

    override val hapticFeedbackEnabled: Boolean
        get() = _hapticFeedbackEnabled ?: false
    private var _hapticFeedbackEnabled: Boolean? = null
    override val supportsHapticFeedback: Boolean
        get() = true

    override val rgbFeedbackEnabled: Boolean
        get() = _rgbFeedbackEnabled ?: false
    private var _rgbFeedbackEnabled: Boolean? = null
    override val supportsRgbFeedback: Boolean
        get() = true

    override val scanCount: Int?
        get() = _scanCount
    /**
     * Starts at 0. loadDeviceParameters overwrites it with the device's count, and each completed
     * measureSuspend adds one.
     */
    private var _scanCount = 0

    /**
     * Falls back to referenceTemperature until a measurement has stored a scan temperature.
     */
    override val scanTemperature: Float
        get() = _scanTemperature ?: referenceTemperature
    private var _scanTemperature: Float? = null

    override val providesSpectral: Boolean
        get() = true
    override val providesDensity: Boolean
        get() = true

    /**
     * Because init rejects every other type, only the SPECTROL branch can be reached, giving M0,
     * M1 and M2.
     */
    override val supportedModes: Array<ScanMode>
        get() = when (type) {
            DeviceType.SPECTROL -> listOf(ScanMode.M0, ScanMode.M1, ScanMode.M2)
            else -> listOf()
        }.toTypedArray()

    /**
     * Keeps the ReferenceWhite values for which providesColor returns true, in enum declaration
     * order.
     */
    override val supportedReferences: Array<ReferenceWhite>
        get() = ReferenceWhite.values().filter {
            providesColor(it)
        }.toTypedArray()

    /** Colours are computed from the spectrum, so every reference white but NONE is provided. */
    override fun providesColor(reference: ReferenceWhite) = reference != ReferenceWhite.NONE

    override suspend fun invalidateFieldCalibrationSuspend(): DeviceResult {
        return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    /**
     * Needs an IDLE device and at least one supported mode. Only a completed scan yields
     * measurements and increments the scan count.
     */
    override suspend fun measureSuspend(vararg modes: ScanMode): DeviceResult {
        if (state != DeviceState.IDLE) {
            return DeviceResult(CommandStatus.ERROR_NOT_READY)
        }

        // Duplicates collapse so each mode is fetched once; for example, (M1, M1, M2) becomes [M1,
        // M2].
        val uniqueModes = modes.distinct()

        if (uniqueModes.isEmpty()) {
            return DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        }

        // Every mode is validated before startScan, so one unsupported mode fails the call without
        // triggering a scan.
        for (mode in uniqueModes) {
            if (!isModeSupported(mode))
                return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
        }

        val result = device.startScan()
        val measurements = EnumMap<ScanMode, IMeasurementData>(ScanMode::class.java)

        val status = IDeviceTypeB.commandStatus(result)
        // An incomplete scan returns its status with no measurements and leaves scanCount and
        // scanTemperature unchanged.
        if (!IDeviceTypeB.isScanCompleted(result)) return DeviceResult(status)

        // Scan settings and temperatures are read once per scan and shared by all modes. Null
        // arrays give a NaN temperature and false for both settings flags.
        val scanSettings = device.getScanSettings()
        val temperatures = device.getTemperatureData()

        for (mode in uniqueModes) {
            // A mode whose spectral data comes back null is left out of the map, while the
            // returned status still reflects the scan result.
            device.getSpectralData(mode)?.let {
                measurements[mode] = MeasurementData.SpectroL(
                    result ?: 0,
                    it,
                    mode,
                    referenceTemperature,
                    temperatures?.let { t -> t[1] } ?: Float.NaN,
                    scanSettings?.let { s -> s[2] > 0 } ?: false,
                    scanSettings?.let { s -> s[1] > 0 } ?: false,
                )
            }
        }

        // EnumMap iterates in ScanMode declaration order, so the temperature kept is the one from
        // the last mode present in that order.
        measurements.values.toList().apply {
            if (isNotEmpty()) _scanTemperature = last().tScan
        }

        // Incremented for every completed scan, even if no mode returned spectral data.
        _scanCount++

        return DeviceResult(status, measurements)
    }

    /**
     * Any failure after beginFieldCalibration restores the saved flags through
     * playCalibrationFeedback before returning. A failure in decoding or tile parsing returns
     * earlier, leaving the device untouched.
     */
    override suspend fun runFieldCalibrationSuspend(tileString: String): DeviceResult {
        val tileByteArray = getTileBytes(tileString)

        if (tileByteArray == null) {
            Log.e(TAG, "Tile string is not in a valid format")
            return DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        }

        // Build the referenceTile map from the supplied tile data, for later evaluation
        val referenceTile = EnumMap<ScanMode, ISpectralData>(ScanMode::class.java)
        // The tile must hold valid spectra for every supported mode; otherwise the call fails with
        // ERROR_INVALID_ARGUMENT before any device command is sent.
        for (mode in supportedModes.distinct()) {
            val modeData = getTileSpectralData(tileByteArray, mode) ?: run {
                Log.e(TAG, "Tile string did not contain valid data for ${mode.fullName}")
                return DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
            }
            referenceTile[mode] = modeData
        }

        // Backing up the values of the feedback flags to restore later
        val rgbFeedbackEnabled = rgbFeedbackEnabled
        // These copies must be taken before beginFieldCalibration clears the flags, because they
        // are what later gets written back.
        val hapticFeedbackEnabled = hapticFeedbackEnabled
        var fieldCalibrationEnabled = fieldCalibrationEnabled

        // A failure here may leave some flags already switched off, which is why feedback is still
        // played to restore them.
        val beginResult = beginFieldCalibration()
        if (beginResult.status != CommandStatus.SUCCESS) {
            Log.e(TAG, "Error: Could not prepare for field calibration")
            playCalibrationFeedback(
                beginResult.status,
                rgbFeedbackEnabled,
                hapticFeedbackEnabled,
                fieldCalibrationEnabled,
            )
            return beginResult
        }

        // Take the measurements of the tile
        val measureResult = measureSuspend(*supportedModes)
        if (measureResult.status != CommandStatus.SUCCESS) {
            Log.e(
                TAG,
                "Status ${measureResult.status.name} during reference tile measurement"
            )
            playCalibrationFeedback(
                measureResult.status,
                rgbFeedbackEnabled,
                hapticFeedbackEnabled,
                fieldCalibrationEnabled,
            )
            return measureResult
        }
        val measurements = measureResult.measurements

        // The maximum starts at 0 and is replaced only by a strictly larger difference, so ties
        // keep the earlier mode in ScanMode order.
        var maxDe = 0.0
        var maxDeMode = ScanMode.NA

        // Compare the measurements with the reference tile's data
        for (mode in referenceTile.keys) {
            // The reference and the measurement are both converted under D50_2, so their
            // difference is taken in the same colour frame.
            val referenceColor = referenceTile[mode]?.toColorData(ReferenceWhite.D50_2) ?: run {
                Log.e(TAG, "Could not evaluate tile reference colour for ${mode.fullName}")
                playCalibrationFeedback(
                    CommandStatus.ERROR_INTERNAL,
                    rgbFeedbackEnabled,
                    hapticFeedbackEnabled,
                    fieldCalibrationEnabled,
                )
                return DeviceResult(
                    CommandStatus.ERROR_INTERNAL,
                    measurements,
                )
            }

            // A mode missing from the measurement map, for example because its spectral data came
            // back null, ends calibration with ERROR_INTERNAL.
            val measuredColor = measurements?.get(mode)?.toColorData(ReferenceWhite.D50_2) ?: run {
                Log.e(TAG, "Could not evaluate tile measured colour for ${mode.fullName}")
                playCalibrationFeedback(
                    CommandStatus.ERROR_INTERNAL,
                    rgbFeedbackEnabled,
                    hapticFeedbackEnabled,
                    fieldCalibrationEnabled,
                )
                return DeviceResult(
                    CommandStatus.ERROR_INTERNAL,
                    measurements,
                )
            }
            // Here compareTo yields a Double used as the colour difference between reference and
            // measurement, not an ordering result.
            referenceColor.compareTo(measuredColor).also {
                if (it > maxDe) {
                    maxDe = it
                    maxDeMode = mode
                }
            }
        }

        // Evaluate tile measurement error
        fieldCalibrationEnabled = (maxDe >= 0.4)
        // The restore value was just set from the measured difference: 0.3 disables field
        // calibration, while 2.0 enables it. It is computed before this check, so every later exit
        // path restores with it.
        if (maxDe > fieldCalibrationMaxDelta) {
            Log.e(
                TAG, "Tile ${maxDeMode.fullName} measurement dE threshold exceeded ($maxDe)",
            )
            playCalibrationFeedback(
                CommandStatus.ERROR_SCAN_DELTA,
                rgbFeedbackEnabled,
                hapticFeedbackEnabled,
                fieldCalibrationEnabled,
            )
            return DeviceResult(
                CommandStatus.ERROR_SCAN_DELTA,
                measurements,
            )
        }

        // Upload the tile data in the correct format. This includes breaking up the 31-element
        // array into 8 pieces
        for (mode in referenceTile.keys) {
            // Calibration tile parameter for the mode
            val key: Short = when (mode) {
                // Each mode uploads to its own parameter key: M0 uses 4359, M1 uses 4360, and
                // every other mode (here M2) uses 4356.
                ScanMode.M0 -> DeviceParameter.FIELD_TILE_REFERENCE_M0_KEY
                ScanMode.M1 -> DeviceParameter.FIELD_TILE_REFERENCE_M1_KEY
                else -> DeviceParameter.FIELD_TILE_REFERENCE_M2_KEY
            }
            // Each piece i from DriverMini3.getSubset is sent with i as the batch byte. A failed
            // slice or write stops the upload and restores the flags.
            for (i in 0..7) {
                val valueSubset = referenceTile[mode]?.value?.let { with(DriverMini3) { it.getSubset(i) } }
                    ?: run {
                        Log.e(TAG, "Error slicing tile value for device upload")
                        playCalibrationFeedback(
                            CommandStatus.ERROR_INTERNAL,
                            rgbFeedbackEnabled,
                            hapticFeedbackEnabled,
                            fieldCalibrationEnabled,
                        )
                        return DeviceResult(
                            CommandStatus.ERROR_INTERNAL,
                            measurements,
                        )
                    }

                // The check `!= true` treats both a false reply and a null reply as failure.
                if (device.setParameterBatch(
                        DeviceParameter(
                            key,
                            0,
                            DataUtils.floatArrayToBytes(valueSubset)
                        ),
                        i.toByte(),
                    ) != true
                ) {
                    Log.e(TAG, "Error when sending tile value subset $i for ${mode.fullName}")
                    playCalibrationFeedback(
                        CommandStatus.ERROR_INTERNAL,
                        rgbFeedbackEnabled,
                        hapticFeedbackEnabled,
                        fieldCalibrationEnabled,
                    )
                    return DeviceResult(
                        CommandStatus.ERROR_INTERNAL,
                        measurements,
                    )
                }
            }
        }

        // Send the tile version that was given to us in the tile string
        val version = getTileVersion(tileByteArray)
        // Uses the tile's first 8 bytes. Since the tile was already checked to be 194 bytes, the
        // 0L fallback is not reached here.
        if (device.setParameter(
                DeviceParameter(
                    DeviceParameter.FIELD_TILE_REFERENCE_ID_MINI_KEY,
                    0,
                    DataUtils.longToBytes(version ?: 0L),
                )
            ) != true
        ) {
            Log.e(TAG, "Error when sending tile version")
            playCalibrationFeedback(
                CommandStatus.ERROR_INTERNAL,
                rgbFeedbackEnabled,
                hapticFeedbackEnabled,
                fieldCalibrationEnabled,
            )
            return DeviceResult(
                CommandStatus.ERROR_INTERNAL,
                measurements,
            )
        }

        // Flags are restored and the success event is played before the save. A save failure
        // afterwards returns ERROR_INTERNAL with no further feedback.
        playCalibrationFeedback(
            CommandStatus.SUCCESS,
            rgbFeedbackEnabled,
            hapticFeedbackEnabled,
            fieldCalibrationEnabled,
        )

        // Set the device to save the values just sent to persistent device storage
        if (device.saveFieldCalibration(System.currentTimeMillis()) != true) {
            Log.e(TAG, "Error when saving field calibration data")
            return DeviceResult(
                CommandStatus.ERROR_INTERNAL,
                measurements,
            )
        }

        // Reloads the cached values so scanCount, referenceTemperature and referenceDate match the
        // device after the save.
        loadDeviceParameters()

        // Finally return the tile measurement data
        return DeviceResult(
            CommandStatus.SUCCESS,
            measurements,
        )
    }

    /**
     * Only checks that the string decodes as Base64 to exactly 194 bytes. It does not parse the
     * per-mode spectra, which runFieldCalibrationSuspend does.
     */
    override fun isTileStringValid(tileString: String) = getTileBytes(tileString) != null

    override suspend fun ledTestSuspend(): DeviceResult {
        if (state != DeviceState.IDLE) {
            return DeviceResult(CommandStatus.ERROR_NOT_READY)
        }

        // A power check runs after the state check, so a busy device reports ERROR_NOT_READY even
        // when power is low.
        if (!powerState) {
            return DeviceResult(CommandStatus.ERROR_LOW_POWER)
        }

        val result = device.feedbackTest()

        if (result) {
            return DeviceResult(CommandStatus.SUCCESS)
        }

        return DeviceResult(CommandStatus.ERROR_INTERNAL)
    }

    override suspend fun setFieldCalibrationSuspend(enabled: Boolean): DeviceResult {
        return setFlagParameter(enabled, DeviceParameter.SCAN_OPTION_WHITE_TILE_KEY)
    }

    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean): DeviceResult {
        return setFlagParameter(enabled, DeviceParameter.SCAN_OPTION_TEMP_COMP_MODE_KEY)
    }

    override suspend fun setHapticFeedbackSuspend(enabled: Boolean): DeviceResult {
        return setFlagParameter(enabled, DeviceParameter.HAPTIC_ENABLED_KEY)
    }

    override suspend fun setRgbFeedbackSuspend(enabled: Boolean): DeviceResult {
        return setFlagParameter(enabled, DeviceParameter.RGB_ENABLED_KEY)
    }

    /**
     * Shared by the four flag setters. A null reply maps to ERROR_TIMEOUT and a false reply to
     * ERROR_INTERNAL. Only on success does the matching cached flag change.
     */
    private suspend fun setFlagParameter(
        flag: Boolean,
        key: Short,
    ): DeviceResult {
        // Because of this IDLE check, both beginFieldCalibration and playCalibrationFeedback
        // depend on the device being idle for their flag writes.
        if (state != DeviceState.IDLE) {
            return DeviceResult(CommandStatus.ERROR_NOT_READY)
        }

        return when (
            device.setParameter(
                DeviceParameter(
                    key,
                    0,
                    DataUtils.booleanToBytes(flag)
                )
            )
        ) {
            null -> DeviceResult(CommandStatus.ERROR_TIMEOUT)
            false -> DeviceResult(CommandStatus.ERROR_INTERNAL)
            true -> {
                // Keep the cached flag in line with the device
                when (key) {
                    DeviceParameter.SCAN_OPTION_WHITE_TILE_KEY -> _fieldCalibrationEnabled = flag
                    DeviceParameter.SCAN_OPTION_TEMP_COMP_MODE_KEY -> _temperatureCompensationEnabled = flag
                    DeviceParameter.HAPTIC_ENABLED_KEY -> _hapticFeedbackEnabled = flag
                    DeviceParameter.RGB_ENABLED_KEY -> _rgbFeedbackEnabled = flag
                }
                DeviceResult(CommandStatus.SUCCESS)
            }
        }
    }

    /**
     * Stays null until loadDeviceParameters reads it, so referenceDate reports the epoch until
     * then.
     */
    private var _referenceDateMillis: Long? = null

    private suspend fun loadDeviceParameters() {
        // Query the device for updated values on ScanCount, RefTemp and RefDate, and update
        // fields within the driver to keep the properties up to date
        listOf(
            DeviceParameter(DeviceParameter.SCAN_COUNT_LIFETIME_KEY),
            DeviceParameter(DeviceParameter.FIELD_TEMPERATURE_MINI_KEY),
            DeviceParameter(DeviceParameter.FIELD_TICKS_KEY)
        ).forEach {
            // Each parameter is read independently, so a null reply leaves that field's earlier
            // value in place.
            device.getParameter(it)?.apply {
                when (key) {
                    // Scan count
                    DeviceParameter.SCAN_COUNT_LIFETIME_KEY ->
                        _scanCount = intValue
                    // Reference temperature
                    DeviceParameter.FIELD_TEMPERATURE_MINI_KEY ->
                        _referenceTemperatureRaw = shortValue
                    // Reference date
                    DeviceParameter.FIELD_TICKS_KEY ->
                        _referenceDateMillis = longValue
                }
            }
        }
    }

    /**
     * Prepare the device for field calibration by turning off the haptic feedback and the RGB
     * feedback, as well as field calibration if it is currently turned on. Send a "scan start"
     * feedback command
     *
     * @return The [DeviceResult] of the sequence of operations. If all operations complete without
     * issues, its status is [CommandStatus.SUCCESS]
     */
    private suspend fun beginFieldCalibration(): DeviceResult {
        // Turn off haptic feedback
        setHapticFeedbackSuspend(false).let {
            // Returns at the first failing step. Later steps are skipped, and the caller restores
            // flags from its saved copies.
            if (it.status != CommandStatus.SUCCESS) {
                Log.e(TAG, "Error: Encountered status ${it.status.name} when disabling " +
                        "haptic feedback in onFieldCalibrationStartSuspend()")
                return it
            }
        }

        // Turn off field calibration
        if (fieldCalibrationEnabled) {
            // Only written when currently on, so an already disabled flag costs no device round
            // trip.
            setFieldCalibrationSuspend(false).let {
                if (it.status != CommandStatus.SUCCESS) {
                    Log.e(TAG, "Could not turn field calibration OFF")
                    return it
                }
            }
        }

        // Send scan started feedback command
        if (!device.feedbackTest(DeviceTypeBFeedbackEvent.FEEDBACK_SCAN_STARTED)) {
            Log.e(TAG, "Error: Failed to play feedback event in onFieldCalibrationStartSuspend()")
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Finally, turn off RGB feedback
        return setRgbFeedbackSuspend(false)
    }

    /**
     * Restore the feedback and field calibration flags, then play a success or error feedback
     * event depending on the passed in [CommandStatus]
     *
     * @param status The result [CommandStatus] of the calibration so far
     */
    private suspend fun playCalibrationFeedback(
        status: CommandStatus,
        rgbFeedbackEnabled: Boolean,
        hapticFeedbackEnabled: Boolean,
        fieldCalibrationEnabled: Boolean,
    ) {
        // Any status other than SUCCESS plays the error event, including ERROR_SCAN_DELTA.
        val feedbackType = if (status == CommandStatus.SUCCESS) {
            DeviceTypeBFeedbackEvent.FEEDBACK_SCAN_SUCCESS
        } else {
            DeviceTypeBFeedbackEvent.FEEDBACK_SCAN_ERROR
        }

        // The three setter results are not checked, so a failed restore is not reported. The
        // feedback event is always sent last.
        setFieldCalibrationSuspend(fieldCalibrationEnabled)
        setHapticFeedbackSuspend(hapticFeedbackEnabled)
        setRgbFeedbackSuspend(rgbFeedbackEnabled)
        device.feedbackTest(feedbackType)
    }

    private companion object {
        private const val TAG = "DriverSpectroL"

        private val requiredType = DeviceType.SPECTROL

        /**
         * Decodes standard Base64 without line wrapping. Malformed input raises
         * IllegalArgumentException, which is mapped to null; a successful decode is also rejected
         * unless it is exactly 194 bytes.
         */
        private fun getTileBytes(tileString: String): ByteArray? {
            val decoded = try {
                Base64.decode(tileString, Base64.NO_WRAP)
            } catch (e: IllegalArgumentException) {
                null
            }

            decoded?.let {
                if (it.size == 194) {
                    return it
                }

                Log.e(TAG, "Incorrect tile data length")
            } ?: run {
                Log.e(TAG, "Could not decode tile byte data")
            }

            return null
        }

        /**
         * Layout of the 194-byte tile: bytes 0 to 7 hold the version, then three 62-byte blocks
         * starting at 8 (M2), 70 (M0) and 132 (M1). The last block ends exactly at byte 194.
         */
        private fun getTileSpectralData(tileArray: ByteArray, mode: ScanMode): ISpectralData? {
            if (tileArray.size == 194) {
                // 62 bytes decode to 31 shorts, one per wavelength.
                val processed = ByteArray(62)

                val start = when (mode) {
                    ScanMode.M0 -> 70
                    ScanMode.M1 -> 132
                    ScanMode.M2 -> 8
                    else -> {
                        return null
                    }
                }
                tileArray.copyInto(
                    processed,
                    0,
                    start,
                    start + 62,
                )

                // Byte order is whatever DataUtils.bytesToShortArray applies. A result that is not
                // 31 values returns null.
                val spectralData = DataUtils.bytesToShortArray(processed)

                if (spectralData.size == 31) {
                    // Values are unsigned 16-bit, scaled to 0..1.2
                    val values = FloatArray(spectralData.size) {
                        // Each short is read as unsigned, so -1 becomes 65535 and maps to 1.2,
                        // while 32768 maps to about 0.60.
                        spectralData[it].toUShort().toInt() * 1.2f / 65535
                    }
                    // 400 nm to 700 nm in 10 nm steps
                    val wavelengths = IntArray(31) { it * 10 + 400 }
                    // The wavelengths run from 400 to 700 in steps of 10, giving 31 entries that
                    // match the 31 values.
                    return SpectralData(wavelengths, values, mode)
                }
            }

            return null
        }

        /**
         * Returns null only for a wrong length. Otherwise the first 8 bytes are converted through
         * DataUtils.bytesToLong.
         */
        private fun getTileVersion(tileArray: ByteArray): Long? {
            if (tileArray.size != 194) return null
            val processed = ByteArray(8)

            tileArray.copyInto(
                processed,
                0,
                0,
                8,
            )
            return DataUtils.bytesToLong(processed)
        }
    }
}
