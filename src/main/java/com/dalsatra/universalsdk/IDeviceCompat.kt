/*
 * Defines what a connected spectrometer exposes: identity, version, battery and setting state
 * through properties, and actions that report back through OnDeviceResultListener. connect takes
 * an OnDeviceStateChangeListener that receives connection, disconnection, battery and external
 * power callbacks; the battery and power callbacks default to empty. Most actions have empty
 * default bodies, so an implementation that does not override one does nothing and never calls its
 * listener. hasOptions is true when any of the four supports flags is true. Devices sort by rssi
 * through compareTo; the default rssi is Int.MIN_VALUE, and its default setter discards writes.
 */
package com.dalsatra.universalsdk

import java.util.Date

/**
 * Interface used to access device functions.
 *
 */
interface IDeviceCompat : Comparable<IDeviceCompat> {

    /**
     * Device interface type.
     */
    enum class InterfaceType {
        /**
         * Unspecified interface type.
         */
        UNDEFINED,

        /**
         * Connectivity via Bluetooth Low Energy interface.
         */
        BLE,

        /**
         * Connectivity via USB CDC Virtual Com interface.
         */
        USB_CDC
    }

    /**
     * Interface state callbacks.
     *
     */
    interface OnDeviceStateChangeListener {
        /**
         * Callback for connection success.
         *
         * @param sender Device sender
         */
        fun onConnected(sender: IDeviceCompat)

        /**
         * Callback for connectivity disruption or closure.
         *
         * @param sender Device sender
         * @param status Device reason for disconnection
         */
        fun onDisconnected(
            sender: IDeviceCompat,
            status: DeviceStatus
        )

        /**
         * Callback for battery state changes.
         *
         * @param sender Device sender
         * @param newState Battery level
         */
        fun onBatteryStateChanged(
            sender: IDeviceCompat,
            newState: Int
        ) {}

        /**
         * Callback for external power state changes.
         *
         * @param sender Device sender
         * @param newState External power availability
         */
        fun onExtPowerStateChanged(
            sender: IDeviceCompat,
            newState: Boolean
        ) {}
    }

    /**
     * Compares device's RSSI values.
     */
    override fun compareTo(other: IDeviceCompat) = this.rssi - other.rssi

    /**
     * Unique device identifier.
     */
    val id: String
        get() = ""

    /**
     * Specific device SDK identifier. Different method may be required to connect depending on this value.
     */
    val sdkId: String
        get() = ""

    /**
     * Friendly Name, if provided by the device.
     */
    val name: String
        get() = type.fullName

    /**
     * Spectrometer hardware type.
     */
    val type: DeviceType

    /**
     * Serial Number of the device.
     */
    val serialNumber: String

    /**
     * Battery level.
     */
    val batteryLevel: Int?

    /**
     * Gets device power state.
     */
    val powerState: Boolean

    /**
     * Gets external power availability.
     */
    val extPowerState: Boolean

    /**
     * Current device state.
     */
    val state: DeviceState

    /**
     * Scan counter.
     */
    val scanCount: Int?

    /**
     * Temperature sensed during the scan.
     */
    val scanTemperature: Float?

    /**
     * Reference temperature.
     */
    val referenceTemperature: Float?

    /**
     * Firmware version of the device.
     */
    val firmwareVersion: DeviceVersion

    /**
     * Software version of the device.
     */
    val softwareVersion: DeviceVersion

    /**
     * Hardware version of the device.
     */
    val hardwareVersion: DeviceVersion

    /**
     * User provided note for user identification.
     */
    val note: String

    /**
     * Device interface type.
     */
    val interfaceType: InterfaceType
        get() = InterfaceType.UNDEFINED

    /**
     * Valid scanning modes.
     */
    val supportedModes: Array<ScanMode>

    /**
     * Valid illuminant/observer references.
     */
    val supportedReferences: Array<ReferenceWhite>

    /**
     * Whether the device supports field calibration.
     */
    val supportsFieldCalibration: Boolean

    /**
     * Whether the device can adjust temperature compensation.
     */
    val supportsTemperatureCompensation: Boolean

    /**
     * Whether the device can adjust its haptic feedback.
     */
    val supportsHapticFeedback: Boolean

    /**
     * Whether the device can adjust its RGB feedback.
     */
    val supportsRgbFeedback: Boolean

    /**
     * Whether the field calibration is enabled on the device.
     */
    val fieldCalibrationEnabled: Boolean

    /**
     * Field calibration status on the device.
     */
    val fieldCalibrationDue: Boolean

    /**
     * Field calibration maximum delta value on the device.
     */
    var fieldCalibrationMaxDelta: Double

    /**
     * Whether the temperature compensation is enabled on the device.
     */
    val temperatureCompensationEnabled: Boolean

    /**
     * Whether the haptic feedback is enabled on the device.
     */
    val hapticFeedbackEnabled: Boolean

    /**
     * Whether the RGB feedback is enabled on the device.
     */
    val rgbFeedbackEnabled: Boolean

    /**
     * Date when the last sensor calibration was performed.
     */
    val referenceDate: Date?

    /**
     * Signal strength in RSSI units.
     */
    var rssi: Int
        get() = Int.MIN_VALUE
        set(value) {}

    /**
     * Check if the device implementation provides advanced options.
     * Set of features is defined by optional interfaces supported:
     *
     * @see supportsFieldCalibration
     * @see supportsTemperatureCompensation
     * @see supportsHapticFeedback
     * @see supportsRgbFeedback
     *
     * @return `true` if there are special device settings
     */
    val hasOptions
        get() = supportsFieldCalibration || supportsTemperatureCompensation ||
                supportsHapticFeedback || supportsRgbFeedback

    /**
     * Checks whether the device supports density-based color representations.
     *
     * @return `true` if the device has density-based controls
     */
    val providesDensity: Boolean

    /**
     * Checks whether the device supports spectral distribution-based color representations.
     *
     * @return `true` if the device has spectral distribution controls
     */
    val providesSpectral: Boolean

    /**
     * Checks whether the tile string is valid.
     *
     * @return validity of the tile string, or `null` if not supported
     */
    fun isTileStringValid(tileString: String): Boolean? = null

    /**
     * Method used to prepare device for a connection.
     */
    fun connect(listener: OnDeviceStateChangeListener) {}

    /**
     * Method used to close device connection.
     */
    fun disconnect()

    /**
     * Method used to check if the device's color can be observed with illuminant/observer pair.
     *
     * @see ReferenceWhite
     * @see Illuminant
     * @see Observer
     *
     * @param illuminant Selected illuminant
     * @param observer Selected observer
     *
     * @return CIE color observation is possible for combination of provided enums
     */
    fun providesColor(illuminant: Illuminant, observer: Observer): Boolean {
        // The illuminant and observer pair is turned into one ReferenceWhite by
        // ReferenceWhite.select and passed to the reference overload. An implementation that
        // overrides only that overload therefore changes both checks.
        return this.providesColor(ReferenceWhite.select(illuminant, observer))
    }

    /**
     * Method used to check if the device's color can be observed with reference.
     *
     * @see ReferenceWhite
     * @see Illuminant
     * @see Observer
     *
     * @param reference Selected reference
     *
     * @return CIE color observation is possible for combination of provided enums
     */
    fun providesColor(reference: ReferenceWhite): Boolean {
        // This is a membership test on supportedReferences, so an empty array makes every
        // reference unsupported. isModeSupported checks supportedModes in the same way.
        return this.supportedReferences.contains(reference)
    }

    /**
     * Method used to check if the device's mode can be provided.
     *
     * @see ScanMode
     *
     * @param scanMode Selected scan mode
     *
     * @return Provided mode is supported
     */
    fun isModeSupported(scanMode: ScanMode) = this.supportedModes.contains(scanMode)

    /**
     * Method used to perform a LED test.
     */
    fun ledTest(listener: OnDeviceResultListener) {}

    /**
     * General-purpose [ScanMode]-specific measurement request method.
     *
     * @param listener Scanning process and result reply callback
     * @param modes Scan modes to measure
     */
    fun measure(listener: OnDeviceResultListener, vararg modes: ScanMode) {}

    /**
     * Method used to run field calibration of the device.
     *
     * @param listener Progress and result callback implementation
     * @param tileString Field calibration procedure from tile string
     */
    fun runFieldCalibration(
        listener: OnDeviceResultListener,
        tileString: String
    ) {}

    /**
     * Method used to invalidate device's field calibration.
     */
    fun invalidateFieldCalibration(listener: OnDeviceResultListener) {}

    /**
     * Method used to enable or disable field calibration.
     *
     * @param enabled State of field calibration enabled
     */
    fun setFieldCalibrationEnabled(
        listener: OnDeviceResultListener,
        enabled: Boolean
    ) {}

    /**
     * Method used to enable or disable temperature compensation.
     *
     * @param enabled State of temperature compensation enabled
     */
    fun setTemperatureCompensationEnabled(
        listener: OnDeviceResultListener,
        enabled: Boolean
    ) {}

    /**
     * Method used to enable or disable haptic feedback.
     *
     * @param enabled State of haptic feedback enabled
     */
    fun setHapticFeedbackEnabled(
        listener: OnDeviceResultListener,
        enabled: Boolean
    ) {}

    /**
     * Method used to enable or disable RGB feedback.
     *
     * @param enabled State of RGB feedback enabled
     */
    fun setRgbFeedbackEnabled(listener: OnDeviceResultListener, enabled: Boolean) {}
}
