/*
 * Exposes a Spectro2 colour sensor, reached through an IDeviceTypeB link, as an IDriver by turning
 * parameter reads and writes, scans and feedback events into CommandStatus results. connectSuspend
 * must run first: it fills nullable private caches with the four boolean flags, then the scan
 * count, reference temperature and reference date. Most getters read those caches and fall back to
 * false, zero or a default when a value was never loaded. The flag setters write one parameter and
 * update its cache only on success. measureSuspend runs either one legacy scan per mode or one
 * scan for all modes, and runFieldCalibrationSuspend chains feedback changes, a tile scan, two M1
 * scans and a colour-difference check, then always finishes through playScanFeedbackSuspend, which
 * writes the reference date that fieldCalibrationDue compares against.
 */
package com.dalsatra.universalsdk.internal.driver

import android.util.Log
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.IColorData
import com.dalsatra.universalsdk.IMeasurementData
import com.dalsatra.universalsdk.MeasurementData
import com.dalsatra.universalsdk.OnDeviceResultListener
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.ScanModeLegacy
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB.DeviceTypeBFeedbackEvent
import java.util.Date
import java.util.EnumMap
import kotlin.math.abs

/**
 * Implements [IDriver] for Spectro2 devices.
 */
internal class DriverSpectro2(private val device: IDeviceTypeB) : IDriver {
    /**
     * Every response is matched back to its cache by comparing res.key against these keys, so each
     * key must stay distinct.
     */
    companion object {
        /**
         * The init block accepts only this type, so every instance wraps a device that reported
         * SPECTRO2 when it was built.
         */
        val DEVICE_TYPE = DeviceType.SPECTRO2

        private const val TAG = "DriverSpectro2"

        // Device parameter keys
        private const val SCAN_COUNT: Short = IDeviceTypeB.DeviceParameter.SCAN_COUNT_LIFETIME_KEY
        /**
         * The device stores this value as a raw short, and referenceTemperature multiplies it by
         * 0.0625, so a raw 400 reads as 25.0.
         */
        private const val REFERENCE_TEMPERATURE: Short = IDeviceTypeB.DeviceParameter.FIELD_TEMPERATURE_SPECTRO_KEY
        /**
         * writeTimestamp writes this value in milliseconds and loadParameters reads it back as a
         * long. Zero is written on invalidation and after any failed calibration.
         */
        private const val REFERENCE_DATE: Short = IDeviceTypeB.DeviceParameter.FIELD_TICKS_KEY
        /**
         * This key and the three below it are read as booleans at connect and written by
         * setFlagSuspend, which maps each one back to its cached field.
         */
        private const val FIELD_CALIBRATION_MODE: Short = IDeviceTypeB.DeviceParameter.SCAN_OPTION_WHITE_TILE_KEY
        private const val TEMPERATURE_COMPENSATION: Short = IDeviceTypeB.DeviceParameter.SCAN_OPTION_TEMP_COMP_MODE_KEY
        private const val HAPTIC_FEEDBACK: Short = IDeviceTypeB.DeviceParameter.HAPTIC_ENABLED_KEY
        private const val RGB_FEEDBACK: Short = IDeviceTypeB.DeviceParameter.RGB_ENABLED_KEY

        /**
         * Helper function to parse string provided by user, and extract tile serial string.
         * Returns NULL if string is corrupted.
         * @param string the input tile string/ID to parse/extract
         * @return the processed tile ID string, or NULL if it could not be extracted/parsed
         */
        private fun parseTileKey(string: String): String? {
            // Three input shapes are accepted. A five-character string such as "12345" is returned
            // unchanged, an eight-character string such as "AB-12345" is cut to its last five
            // characters "12345", and any other length is parsed as JSON.
            val length = string.length
            return when {
                length == 5 -> string
                length == 8 -> string.substring(string.length - 5)
                else -> {
                    try {
                        // Only a JSON object is used. "p_serial" wins over "serial" and the last
                        // five characters are kept, so {"serial":"XY-98765"} yields "98765". If
                        // the object has neither key, or its value is shorter than five, the
                        // result is null, and input that is not an object also gives null.
                        JsonParser.parseString(string).takeIf { it.isJsonObject }?.asJsonObject?.let { json ->
                            json["p_serial"]?.asString ?: json["serial"]?.asString
                        }
                    } catch (e: JsonSyntaxException) {
                        // Malformed JSON is printed and becomes null, which callers treat as an
                        // unparseable tile string.
                        e.printStackTrace()
                        null
                    } catch (e: NoClassDefFoundError) {
                        // A missing Gson class at runtime shows up as NoClassDefFoundError and is
                        // rethrown as a RuntimeException that names the missing dependency.
                        throw RuntimeException("Unable to resolve Gson dependency. Make sure to declare this dependency in the app level build.gradle file")
                    }?.takeIf { it.length >= 5 }?.let { tileKey ->
                        tileKey.substring(tileKey.length - 5)
                    }
                }
            }
        }
    }

    init {
        // The check runs at construction, so an unsupported device fails here with
        // IllegalArgumentException rather than later with parameter keys it may not know.
        if (device.type != DEVICE_TYPE) {
            throw IllegalArgumentException(
                String.format("Class %s only supports %s devices", "DriverSpectro2", DEVICE_TYPE.fullName)
            )
        }
    }

    /** @suppress get the current date/time when the device state is saved */
    private var referenceDateValue: Long? = null

    /** @suppress get the current sensor temperature when the device state is saved */
    private var referenceTemperatureRaw: Short? = null

    /** @suppress get the current sensor temperature when the last scan was performed */
    private var scanTemperatureValue: Float? = null

    /** store local copy of temperature compensation mode flag */
    private var temperatureCompensationEnabledValue: Boolean? = null

    /** @suppress store local copy of field calibration mode flag */
    private var fieldCalibrationEnabledValue: Boolean? = null

    /** @suppress store local copy of haptic feedback flag */
    private var hapticFeedbackEnabledValue: Boolean? = null

    /** @suppress store local copy of RGB feedback flag */
    private var rgbFeedbackEnabledValue: Boolean? = null

    /** [IDriver.batteryLevel] */
    override val batteryLevel get() = device.batteryLevel

    /** [IDriver.type] */
    override val type: DeviceType get() = device.type

    /** [IDriver.extPowerState] */
    override val extPowerState get() = device.extPowerState

    /** [IDriver.state] */
    override val state get() = device.state

    /** [IDriver.fieldCalibrationDue] */
    override val fieldCalibrationDue: Boolean
        get() = System.currentTimeMillis().let { millis ->
            val deltaDate = millis - (referenceDateValue ?: 0L)
            // The calibration is due when the clock is earlier than the stored reference date
            // (negative delta), when more than 604800000 ms have passed, or when the temperatures
            // differ by more than 10. A reference date that was never loaded counts as 0, so the
            // delta equals the current time and the result is true. Example: a raw reference of
            // 400 gives 25.0, a last scan at 36.5 gives a difference of 11.5, so the result is
            // true. Before any scan, scanTemperature falls back to referenceTemperature and the
            // temperature test is false.
            deltaDate < 0 || deltaDate > 604800000L || abs(scanTemperature - referenceTemperature) > 10f
        }

    /** [IDriver.fieldCalibrationEnabled] */
    override val fieldCalibrationEnabled get() = fieldCalibrationEnabledValue ?: false

    /** [IDriver.firmwareVersion] */
    override val firmwareVersion get() = device.firmwareVersion

    /** [IDriver.hapticFeedbackEnabled] */
    override val hapticFeedbackEnabled get() = hapticFeedbackEnabledValue ?: false

    /** [IDriver.hardwareVersion] */
    override val hardwareVersion get() = device.hardwareVersion

    /** [IDriver.note] */
    override val note get() = device.note

    /** [IDriver.permissionGranted] */
    override val permissionGranted get() = device.permissionGranted

    /** [IDriver.powerState] */
    override val powerState get() = (batteryLevel ?: 0).let { it > IDriver.BATTERY_LEVEL_LOW } || extPowerState

    /** [IDriver.referenceDate] */
    override val referenceDate: Date get() = Date(referenceDateValue ?: 0L)

    /** [IDriver.referenceTemperature] */
    override val referenceTemperature get() = (referenceTemperatureRaw ?: Short.MIN_VALUE) * 0.0625f

    /** [IDriver.rgbFeedbackEnabled] */
    override val rgbFeedbackEnabled get() = rgbFeedbackEnabledValue ?: false

    /** [IDriver.scanTemperature] */
    override val scanTemperature get() = scanTemperatureValue ?: referenceTemperature

    /** [IDriver.serialNumber] */
    override val serialNumber get() = device.serialNumber

    /** [IDriver.softwareVersion] */
    override val softwareVersion get() = device.softwareVersion

    /** [IDriver.scanCount] */
    override var scanCount = 0
        /**
         * loadParameters overwrites this count with the device's value, and measureSuspend adds
         * one per call. Because writeTimestamp reloads parameters, the local increments are
         * replaced by whatever the device reports after each timestamp write.
         */
        private set

    /** [IDriver.supportedModes] */
    override val supportedModes: Array<ScanMode> get() = when (type) {
        // Legacy-mode units offer only M0 and M1, and other Spectro2 units add M2. measureSuspend
        // checks each requested mode with isModeSupported before it touches the device.
        DeviceType.SPECTRO2 -> when {
            device.usesLegacyMode -> arrayOf(ScanMode.M0, ScanMode.M1)
            else                  -> arrayOf(ScanMode.M0, ScanMode.M1, ScanMode.M2)
        }

        else                -> arrayOf()
    }

    /** [IDriver.supportedReferences] */
    override val supportedReferences get() = ReferenceWhite.values().filter { providesColor(it) }.toTypedArray()

    /** Colours are computed from the spectrum, so every reference white but NONE is provided. */
    override fun providesColor(reference: ReferenceWhite) = reference != ReferenceWhite.NONE

    /** [IDriver.temperatureCompensationEnabled] */
    override val temperatureCompensationEnabled get() = temperatureCompensationEnabledValue ?: false

    /** [IDriver.supportsFieldCalibration] */
    override val supportsFieldCalibration = true

    /** [IDriver.supportsTemperatureCompensation] */
    override val supportsTemperatureCompensation = true

    /** [IDriver.supportsHapticFeedback] */
    override val supportsHapticFeedback = true

    /** [IDriver.supportsRgbFeedback] */
    override val supportsRgbFeedback = true

    /** [IDriver.providesSpectral] */
    override val providesSpectral = true

    /** [IDriver.providesDensity] */
    override val providesDensity = true

    /** [IDriver.fieldCalibrationMaxDelta] */
    override var fieldCalibrationMaxDelta = 5.0

    /** [IDriver.disconnect] */
    override fun disconnect() {
        // Disconnecting leaves every cached flag and parameter as it is, so the getters keep
        // returning the last loaded values until connectSuspend refills them.
        device.disconnect()
    }

    /**
     * Set or clear a boolean flag (and update cached values as needed).
     * This function requires the device to be ready to accept commands.
     * @param enabled the new state of the flag
     * @param key the key to set
     * @return a [OnDeviceResultListener.DeviceResult] with a [CommandStatus] result code indicating if the flag was set
     */
    private suspend fun setFlagSuspend(enabled: Boolean, key: Short): OnDeviceResultListener.DeviceResult {
        // Check the device state to ensure it is ready to accept commands
        if (device.state != DeviceState.IDLE) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)

        // Send the command to the device
        val param = IDeviceTypeB.DeviceParameter(key, 0, DataUtils.booleanToBytes(enabled))
        // setParameter gives a nullable Boolean. Null maps to ERROR_TIMEOUT, false maps to
        // ERROR_INTERNAL, and true maps to SUCCESS.
        val res = device.setParameter(param)

        // Check the result of the set command and update cached values as needed
        return when (res) {
            null  -> OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_TIMEOUT)
            false -> OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            else  -> {
                // The cache changes only after the device confirms the write. A key not listed
                // here still returns SUCCESS but leaves every cache untouched.
                when (key) {
                    FIELD_CALIBRATION_MODE -> fieldCalibrationEnabledValue = enabled
                    TEMPERATURE_COMPENSATION -> temperatureCompensationEnabledValue = enabled
                    HAPTIC_FEEDBACK -> hapticFeedbackEnabledValue = enabled
                    RGB_FEEDBACK -> rgbFeedbackEnabledValue = enabled
                }
                OnDeviceResultListener.DeviceResult(CommandStatus.SUCCESS)
            }
        }
    }

    /**
     * Load and cache values from the device
     */
    private suspend fun loadParameters() {
        // Each query is independent: a null response leaves that field's previous cached value in
        // place. This runs at connect and after every timestamp write, so the reference date, the
        // reference temperature and the scan count follow the device after those calls.
        listOf(
            IDeviceTypeB.DeviceParameter(SCAN_COUNT),
            IDeviceTypeB.DeviceParameter(REFERENCE_TEMPERATURE),
            IDeviceTypeB.DeviceParameter(REFERENCE_DATE)
        ).forEach { query ->
            device.getParameter(query)?.also { res ->
                when (res.key) {
                    SCAN_COUNT -> scanCount = res.intValue
                    REFERENCE_TEMPERATURE -> referenceTemperatureRaw = res.shortValue
                    REFERENCE_DATE -> referenceDateValue = res.longValue
                }
            }
        }
    }

    /**
     * See [IDriver.connectSuspend]
     * @param listener See [IDriver.connectSuspend]
     */
    override suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean {
        // Connect to the device
        if (device.connect(listener)) {
            // Query boolean flags to be cached
            val keys = shortArrayOf(FIELD_CALIBRATION_MODE, TEMPERATURE_COMPENSATION, HAPTIC_FEEDBACK, RGB_FEEDBACK)
            // Each flag is queried on its own. A missing response leaves the cache null, and its
            // getter then reports false. The method still returns true once device.connect
            // succeeded, even if every query failed.
            keys.forEach { key ->
                device.getParameter(IDeviceTypeB.DeviceParameter(key))?.also { result ->
                    val boolValue = result.booleanValue
                    when (result.key) {
                        FIELD_CALIBRATION_MODE -> fieldCalibrationEnabledValue = boolValue
                        TEMPERATURE_COMPENSATION -> temperatureCompensationEnabledValue = boolValue
                        HAPTIC_FEEDBACK -> hapticFeedbackEnabledValue = boolValue
                        RGB_FEEDBACK -> rgbFeedbackEnabledValue = boolValue
                    }
                }
            }

            // Load cached values from the device
            loadParameters()

            // Device is ready
            return true
        }

        // Device failed to connect
        return false
    }

    /**
     * See [IDriver.invalidateFieldCalibrationSuspend]
     * @return See [IDriver.invalidateFieldCalibrationSuspend]
     */
    override suspend fun invalidateFieldCalibrationSuspend(): OnDeviceResultListener.DeviceResult {
        // Writing 0 makes fieldCalibrationDue true, because the delta becomes the whole current
        // time. syncFlash runs after the write, and only the write's status is returned.
        val res = writeTimestamp(0)
        device.syncFlash()
        return res
    }

    /**
     * See [IDriver.isTileStringValid]
     * @param tileString See [IDriver.isTileStringValid]
     * @return See [IDriver.isTileStringValid]
     */
    override fun isTileStringValid(tileString: String): Boolean? {
        // The result has three states. It is null when the tile string cannot be parsed or the
        // device serial is shorter than five characters. Otherwise the last five characters are
        // compared, so the tile "AB-45678" against serial "N145678" compares "45678" with "45678"
        // and gives true.
        val tileSerial = parseTileKey(tileString) ?: return null

        val deviceSerial = device.serialNumber
        if (deviceSerial.length >= 5) {
            return tileSerial.contentEquals(deviceSerial.substring(deviceSerial.length - 5))
        }
        return null
    }

    /**
     * See [IDriver.ledTestSuspend]
     * @return See [IDriver.ledTestSuspend]
     */
    override suspend fun ledTestSuspend(): OnDeviceResultListener.DeviceResult {
        // The checks run in order: state first, then power, then the feedback test. powerState is
        // true when the battery is above 5 or external power is present, and a null battery level
        // counts as 0.
        val state = device.state
        // Check the device and state to ensure it is able to run the command
        return when {
            state != DeviceState.IDLE -> OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
            !powerState -> OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)
            device.feedbackTest() -> OnDeviceResultListener.DeviceResult(CommandStatus.SUCCESS)
            else                  -> OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
    }

    /**
     * See [IDriver.measureSuspend]
     * @param modes See [IDriver.measureSuspend]
     * @return See [IDriver.measureSuspend]
     */
    override suspend fun measureSuspend(vararg modes: ScanMode): OnDeviceResultListener.DeviceResult {
        // Verify the device is ready and the modes are valid
        if (device.state != DeviceState.IDLE) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)

        // distinct() removes repeats, so (M1, M1) scans and stores M1 once. An empty list is
        // rejected as an invalid argument and any unsupported mode as not supported, both before
        // any device command is sent.
        val modes = modes.distinct()
        if (modes.isEmpty()) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        if (!modes.all { isModeSupported(it) }) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

        // Each scan's status overwrites this value. In legacy mode the returned status is
        // therefore that of the last mode scanned.
        var res = CommandStatus.ERROR_INTERNAL

        // Start the scan process and get the data
        val data = EnumMap<ScanMode, IMeasurementData>(ScanMode::class.java)

        // After either branch, data is an EnumMap that iterates in ScanMode declaration order, so
        // scanTemperatureValue takes the tScan of the last stored mode in that order. If nothing
        // was stored, it stays unchanged. scanCount then rises by exactly one per call, even when
        // several legacy scans ran or no spectral data came back.
        when {
            // Legacy devices scan one mode at a time in ascending byteValue, so a request of (M1,
            // M0) runs M0 and then M1.
            device.usesLegacyMode -> {
                // Fill in wells for each requested scan mode
                modes.sortedBy { it.byteValue }.forEach { mode ->
                    // Use the legacy command to run this scan
                    val sm = ScanModeLegacy.fromMode(mode)
                    // The returned misc value drives both the CommandStatus mapping and the
                    // completion check. Its raw value, or 0 when it is null, is also kept as
                    // status.
                    val readMisc = device.startScanLegacy(sm)

                    // Save the status of this reading
                    res = IDeviceTypeB.commandStatus(readMisc)

                    // Check if the scan was successful and complete
                    if (IDeviceTypeB.isScanCompleted(readMisc)) {
                        val settings = device.getScanSettingsLegacy()
                        val temps = device.getTemperatureDataLegacy()
                        // The stored mode comes from the device's own settings byte at index 1,
                        // not from the requested mode, and becomes NA when no settings are
                        // returned. In legacy settings, index 3 flags temperature compensation and
                        // index 2 the tile. temps[1] is the scan temperature, or NaN
                        // when it is absent.
                        val scannedMode = ScanModeLegacy.fromByte(settings?.get(1) ?: ScanModeLegacy.NA.byteValue)

                        // Skip the mode if no spectral data was returned
                        device.getSpectralDataLegacy()?.let { spectral ->
                            data[mode] = MeasurementData.Spectro2(
                                status = readMisc ?: 0,
                                scanBytes = spectral,
                                mode = ScanMode.fromLegacy(scannedMode),
                                tRef = referenceTemperature,
                                tScan = temps?.get(1) ?: Float.NaN,
                                tCompEnabled = settings != null && settings[3] > 0,
                                tileEnabled = settings != null && settings[2] > 0
                            )
                        }
                    } else {
                        // An incomplete legacy scan returns only its status. Data gathered for
                        // earlier modes in the same call is dropped, and scanCount and
                        // scanTemperatureValue are not touched.
                        return OnDeviceResultListener.DeviceResult(res)
                    }
                }
            }

            else -> {
                // Start the scan and wait for completion
                val readMisc = device.startScan()

                // Save the status of the reading
                res = IDeviceTypeB.commandStatus(readMisc)

                // Check if the scan was successful and complete
                if (IDeviceTypeB.isScanCompleted(readMisc)) {
                    // Process data associated with this reading
                    val settings = device.getScanSettings()
                    // One scan serves every requested mode, and spectral data is then fetched per
                    // mode. These settings use index 2 for temperature compensation and index 1
                    // for the tile, one lower than the legacy layout.
                    val temps = device.getTemperatureData()

                    // Fill in wells for each mode, skipping modes without spectral data
                    modes.forEach { mode ->
                        device.getSpectralData(mode)?.let { spectral ->
                            data[mode] = MeasurementData.Spectro2(
                                status = readMisc ?: 0,
                                scanBytes = spectral,
                                mode = mode,
                                tRef = referenceTemperature,
                                tScan = temps?.get(1) ?: Float.NaN,
                                tCompEnabled = settings != null && settings[2] > 0,
                                tileEnabled = settings != null && settings[1] > 0
                            )
                        }
                    }
                } else {
                    // As in the legacy branch, an incomplete scan returns its status with no
                    // measurements and leaves the count and temperature cache unchanged.
                    return OnDeviceResultListener.DeviceResult(res)
                }
            }
        }

        // Set the scan temperature as the last read value
        data.values.lastOrNull()?.let { scanTemperatureValue = it.tScan }

        // Remember to increment scan count
        scanCount++

        return OnDeviceResultListener.DeviceResult(res, data)
    }

    /**
     * See [IDriver.runFieldCalibrationSuspend]
     * @param tileString See [IDriver.runFieldCalibrationSuspend]
     * @return See [IDriver.runFieldCalibrationSuspend]
     */
    override suspend fun runFieldCalibrationSuspend(tileString: String): OnDeviceResultListener.DeviceResult {
        // Both invalid outcomes return ERROR_INVALID_ARGUMENT before any device command, so the
        // feedback flags and the reference date are untouched.
        val validTileString = isTileStringValid(tileString)
        when (validTileString) {
            null -> {
                Log.e(TAG, "Invalid format for tileString")
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
            }
            false -> {
                Log.e(TAG, "Invalid value for tileString, or tileString does not correspond to this unit. Provide one of: tile serial number, last five digits of tile serial number, or string data decoded from tile QR code")
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
            }
            else -> {}
        }
        // parseTileKey is deterministic and already succeeded inside isTileStringValid, so it
        // yields the same five-character id here.
        val calibrationTileId = parseTileKey(tileString) ?: ""

        // Check the device state and ensure it is ready to accept the command
        if (state != DeviceState.IDLE) {
            Log.e(TAG, "Device is not ready to accept commands")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        }

        // This one variable holds the tile-scan status first and the final outcome later.
        var tempFailure: CommandStatus

        // Remember initial states for haptic/RGB feedback
        val initialHapticFeedback = hapticFeedbackEnabled
        // Both feedback flags are read from the cache before anything disables them, so
        // playScanFeedbackSuspend can restore them afterwards. A flag whose cache is still null is
        // recorded as false and restored as false.
        val initialRgbFeedback = rgbFeedbackEnabled

        // Disable haptic/RGB feedback for correct field calibration
        val initData = onFieldCalibrationStartSuspend()
        // onFieldCalibrationStartSuspend stops at its first failing step. Even then
        // playScanFeedbackSuspend runs, which clears the reference date, leaves field calibration
        // off and restores both flags.
        if (initData.status != CommandStatus.SUCCESS) {
            Log.e(TAG, "Error: Could not prepare for field calibration")

            // Play final feedback
            playScanFeedbackSuspend(initData.status, initialRgbFeedback, initialHapticFeedback)

            // Return early to prevent field calibration mode from being enabled
            return initData
        }

        // Perform full-tile scan
        tempFailure = IDeviceTypeB.commandStatus(device.spectroFieldCalibrationLegacy(calibrationTileId))
        // The five-character tile id goes to the device with the tile scan. A non-SUCCESS status
        // from here on goes through the same cleanup before returning.
        if (tempFailure != CommandStatus.SUCCESS) {
            Log.e(TAG, "Encountered status ${tempFailure.name} when running tile scan")

            // Play final feedback
            playScanFeedbackSuspend(tempFailure, initialRgbFeedback, initialHapticFeedback)

            return OnDeviceResultListener.DeviceResult(tempFailure)
        }

        // Disable field calibration option in order to run a bypass scan
        var tempResult = setFieldCalibrationSuspend(false)
        // setFlagSuspend needs the device IDLE. The first M1 scan runs with the flag off and the
        // second with it on, so their difference reflects the calibration data just written.
        if (tempResult.status != CommandStatus.SUCCESS) {
            Log.e(TAG, "Encountered status ${tempResult.status.name} when disabling field calibration option")

            // Play final feedback
            playScanFeedbackSuspend(tempResult.status, initialRgbFeedback, initialHapticFeedback)

            return tempResult
        }

        // Scan with field calibration option disabled
        val initialScanData = measureSuspend(ScanMode.M1)
        // measureSuspend also increments scanCount and sets scanTemperatureValue, so this bypass
        // scan changes the temperature that fieldCalibrationDue later checks.
        if (initialScanData.status != CommandStatus.SUCCESS) {
            Log.e(TAG, "Encountered status ${initialScanData.status.name} when running tile bypass measurement")

            // Play final feedback
            playScanFeedbackSuspend(initialScanData.status, initialRgbFeedback, initialHapticFeedback)

            return initialScanData
        }

        // Enable field calibration option
        tempResult = setFieldCalibrationSuspend(true)
        if (tempResult.status != CommandStatus.SUCCESS) {
            Log.e(TAG, "Encountered status ${tempResult.status.name} when enabling field calibration option")

            // Play final feedback
            playScanFeedbackSuspend(tempResult.status, initialRgbFeedback, initialHapticFeedback)

            // From this point on, failures return the bypass scan's measurements together with the
            // failure status.
            return OnDeviceResultListener.DeviceResult(tempResult.status, initialScanData.measurements)
        }

        // Scan with field calibration option enabled
        val modifiedScanData = measureSuspend(ScanMode.M1)
        if (modifiedScanData.status != CommandStatus.SUCCESS) {
            Log.e(TAG, "Encountered status ${modifiedScanData.status.name} when running tile applied measurement")

            // Play final feedback
            playScanFeedbackSuspend(modifiedScanData.status, initialRgbFeedback, initialHapticFeedback)

            return OnDeviceResultListener.DeviceResult(modifiedScanData.status, initialScanData.measurements)
        }

        // Check delta value between initial measurement data and modified measurement data
        // and return error if above threshold
        var dValue = Double.POSITIVE_INFINITY
        // Both scans are converted to CIELAB under D50_2. A missing M1 entry in either scan makes
        // that value null.
        val scanData1 = initialScanData.measurements?.get(ScanMode.M1)?.toColorData(ReferenceWhite.D50_2, IColorData.ColorType.CIELAB)
        val scanData2 = modifiedScanData.measurements?.get(ScanMode.M1)?.toColorData(ReferenceWhite.D50_2, IColorData.ColorType.CIELAB)

        if (scanData1 != null) {
            // dValue is the CIE2000 difference of the modified scan against the bypass scan. If
            // either value is null it stays infinite, which always exceeds the threshold and
            // yields ERROR_SCAN_DELTA.
            dValue = scanData2?.compareTo(scanData1, IColorData.ColorDifferenceType.CIE2000) ?: Double.POSITIVE_INFINITY
        }

        tempFailure = CommandStatus.SUCCESS

        // With the default limit of 5.0, a difference of 3.2 passes and 6.1 fails. Exactly 5.0
        // passes because the comparison is strict.
        if (dValue > fieldCalibrationMaxDelta) {
            Log.d(TAG, "Error: Tile correction dE threshold exceeded ($dValue)")
            tempFailure = CommandStatus.ERROR_SCAN_DELTA
        }

        // Play final feedback
        playScanFeedbackSuspend(tempFailure, initialRgbFeedback, initialHapticFeedback)

        // Even on success the bypass scan's measurements are returned, and the modified scan's
        // data is not passed on.
        return OnDeviceResultListener.DeviceResult(tempFailure, initialScanData.measurements)
    }

    /**
     * See [IDriver.setFieldCalibrationSuspend]
     * @param enabled See [IDriver.setFieldCalibrationSuspend]
     * @return See [IDriver.setFieldCalibrationSuspend]
     */
    override suspend fun setFieldCalibrationSuspend(enabled: Boolean) =
        setFlagSuspend(enabled, FIELD_CALIBRATION_MODE)

    /**
     * See [IDriver.setHapticFeedbackSuspend]
     * @param enabled See [IDriver.setHapticFeedbackSuspend]
     * @return See [IDriver.setHapticFeedbackSuspend]
     */
    override suspend fun setHapticFeedbackSuspend(enabled: Boolean) =
        setFlagSuspend(enabled, HAPTIC_FEEDBACK)

    /**
     * See [IDriver.setRgbFeedbackSuspend]
     * @param enabled See [IDriver.setRgbFeedbackSuspend]
     * @return See [IDriver.setRgbFeedbackSuspend]
     */
    override suspend fun setRgbFeedbackSuspend(enabled: Boolean) =
        setFlagSuspend(enabled, RGB_FEEDBACK)

    /**
     * See [IDriver.setTemperatureCompensationSuspend]
     * @param enabled See [IDriver.setTemperatureCompensationSuspend]
     * @return See [IDriver.setTemperatureCompensationSuspend]
     */
    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean) =
        setFlagSuspend(enabled, TEMPERATURE_COMPENSATION)

    /**
     * Format and write the given timestamp to the reference date on the connected device.
     *
     * The timestamp is converted to bytes before it is sent.
     *
     * @param millis timestamp in milliseconds
     * @return [OnDeviceResultListener.DeviceResult] with the CommandStatus of the write operation
     */
    private suspend fun writeTimestamp(millis: Long): OnDeviceResultListener.DeviceResult {
        val param = IDeviceTypeB.DeviceParameter(REFERENCE_DATE, 0, DataUtils.longToBytes(millis))
        val res = device.setParameter(param)

        // The mapping matches setFlagSuspend (true, false, null), but each failure is also logged.
        val status: CommandStatus = when (res) {
            true -> CommandStatus.SUCCESS
            false -> {
                Log.e(TAG, "Status was FALSE when writing timestamp to device")
                CommandStatus.ERROR_INTERNAL
            }

            else -> {
                Log.e(TAG, "Timeout when writing timestamp to device")
                CommandStatus.ERROR_TIMEOUT
            }
        }

        // Refresh cached parameter values
        loadParameters()

        // loadParameters has already run regardless of the status, so the cached date, temperature
        // and scan count reflect what the device holds even after a failed write.
        return OnDeviceResultListener.DeviceResult(status)
    }

    /**
     * On field calibration start, disable haptic and RGB feedback
     * @return [OnDeviceResultListener.DeviceResult] object containing CommandStatus code
     */
    private suspend fun onFieldCalibrationStartSuspend(): OnDeviceResultListener.DeviceResult {
        // Disable the haptic feedback option before starting procedure
        val tempResult = setHapticFeedbackSuspend(false)
        // Haptic feedback is turned off first. If that fails, its result is returned unchanged and
        // RGB feedback is left alone.
        if (tempResult.status != CommandStatus.SUCCESS) {
            Log.e(TAG, "Error: Encountered status ${tempResult.status.name} when disabling haptic feedback in onFieldCalibrationStartSuspend()")
            return tempResult
        }

        // Play scan started feedback
        if (!device.feedbackTest(DeviceTypeBFeedbackEvent.FEEDBACK_SCAN_STARTED)) {
            // The start event plays after haptics are off but while RGB feedback is still on. If
            // it does not play, the result is ERROR_INTERNAL and the RGB flag is not touched.
            Log.e(TAG, "Error: Failed to play feedback event in onFieldCalibrationStartSuspend()")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Disable the RGB feedback option
        return setRgbFeedbackSuspend(false)
    }

    /**
     * Upon field calibration success or error, make appropriate changes to device config parameters
     * @param status command status from device communication operations
     * @param initialRgbFeedback saved RGB feedback state prior to field calibration procedure
     * @param initialHapticFeedback saved haptic feedback state prior to field calibration procedure
     */
    private suspend fun playScanFeedbackSuspend(status: CommandStatus, initialRgbFeedback: Boolean, initialHapticFeedback: Boolean) {
        // Whatever the status, the steps run in a fixed order: write the timestamp (which also
        // reloads the parameters), set field calibration mode, restore haptic and then RGB
        // feedback, sync flash, and play the final event. No step's result is checked, so each one
        // runs even if an earlier step failed.
        val finalTimestamp: Long
        val finalFieldCalibrationMode: Boolean
        // Only an exact SUCCESS plays the success event. WARNING_TEMPERATURE therefore stamps the
        // time and enables field calibration, yet still plays the error event.
        val finalFeedbackEvent = if (status == CommandStatus.SUCCESS) {
            DeviceTypeBFeedbackEvent.FEEDBACK_SCAN_SUCCESS
        } else {
            DeviceTypeBFeedbackEvent.FEEDBACK_SCAN_ERROR
        }

        // Reset relevant flag values to account for field calibration success or failure
        when (status) {
            // Stamping the current time makes fieldCalibrationDue false until the 604800000 ms
            // window passes or the scan and reference temperatures drift more than 10 apart.
            CommandStatus.SUCCESS,
            CommandStatus.WARNING_TEMPERATURE -> {
                // Stamp the current timestamp in order to delay future field calibration trigger
                finalTimestamp = System.currentTimeMillis()

                // Enable field calibration mode in order to automatically apply calibration tile configuration
                finalFieldCalibrationMode = true
            }

            // Any error clears the date to 0, which makes fieldCalibrationDue true. Because the
            // two vals are assigned only inside this when, its branches must cover every
            // CommandStatus value, so a new status needs a branch here.
            CommandStatus.ERROR_NOT_READY,
            CommandStatus.ERROR_NOT_SUPPORTED,
            CommandStatus.ERROR_LOW_POWER,
            CommandStatus.ERROR_TIMEOUT,
            CommandStatus.ERROR_AMBIENT_LIGHT,
            CommandStatus.ERROR_SCAN_DELTA,
            CommandStatus.ERROR_INTERNAL,
            CommandStatus.ERROR_INVALID_ARGUMENT -> {
                // Clear the reference timestamp
                finalTimestamp = 0L

                // Leave field calibration mode disabled
                finalFieldCalibrationMode = false
            }
        }

        // Write the reference timestamp
        writeTimestamp(finalTimestamp)

        // Set field calibration mode based on the result
        setFieldCalibrationSuspend(finalFieldCalibrationMode)

        // Restore initial feedback states
        setHapticFeedbackSuspend(initialHapticFeedback)
        setRgbFeedbackSuspend(initialRgbFeedback)

        // Sync flash parameters
        device.syncFlash()

        // Play final feedback
        device.feedbackTest(finalFeedbackEvent)
    }
}
