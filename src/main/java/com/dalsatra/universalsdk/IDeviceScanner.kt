/*
 * Defines a device scanner that finds devices through start, startSearchForId or the suspending
 * scanForHardwareId, reports progress through state and its two listener types, and ends a session
 * with stop. The companion holds static Bluetooth helpers that need no scanner instance. They work
 * in sequence: isBluetoothPermissionGranted checks the permission set, requestBluetoothPermissions
 * asks for that same set from an activity or fragment, and requestBluetoothEnable launches the
 * system enable prompt only once permissions are granted. Default scan periods are 20000 ms for a
 * general scan and 10000 ms when looking for one device.
 */
package com.dalsatra.universalsdk

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Interface of the basic device scanner class.
 *
 */
interface IDeviceScanner {

    /**
     * Device scanner state enum.
     *
     * @property value State enum constant
     */
    enum class DeviceScannerState(val value: Int) {
        /**
         * Scanner is ready for operations and is not active.
         */
        IDLE(0),

        /**
         * Device scanner is active and registered.
         */
        SCANNING(1),

        /**
         * Scanning for Bluetooth devices involves wireless and location permissions.
         */
        ERROR_BLUETOOTH_PERMISSIONS(2),

        /**
         * Bluetooth interface is disabled on this device.
         * @see IDeviceScanner.requestBluetoothEnable()
         */
        ERROR_BLUETOOTH_DISABLED(3),

        /**
         * Bluetooth is not present on this device.
         */
        ERROR_BLUETOOTH_UNAVAILABLE(4),

        /**
         * Entered hardware ID is not valid or is malformed.
         */
        ERROR_INVALID_HARDWARE_ID(5),

        /**
         * Device scanner has come across an unspecified error, please restart it.
         */
        ERROR_INTERNAL(6)
    }

    /**
     * Scan state change listener.
     *
     */
    interface OnScannerStateChangeListener {

        /**
         * Callback implementation for starting scanning.
         *
         * @param sender Device scanner sender
         */
        fun onScannerStarted(sender: IDeviceScanner)

        /**
         * Callback implementation for stopping scanning.
         *
         * @param sender Device scanner sender
         */
        fun onScannerStopped(sender: IDeviceScanner)

    }

    /**
     * Scan result callback.
     *
     */
    interface OnDeviceFoundListener {

        /**
         * Callback implementation for a found device.
         *
         * @param sender Device scanner interface
         * @param device Spectrometer compat reference
         */
        fun onScanResult(
            sender: IDeviceScanner,
            device: IDeviceCompat
        )

        /**
         * Callback for scan failure.
         *
         * @param sender Device scanner interface
         * @param errorCode Code for the failure
         */
        fun onScanFailed(
            sender: IDeviceScanner,
            errorCode: Int
        ) {}

    }

    /**
     * These members are static, so permission and enable checks can run before any scanner is
     * created.
     */
    companion object {
        /**
         * Default scan period for general device scanning.
         */
        const val DEFAULT_GENERAL_SCAN_PERIOD_MS: Long = 20 * 1000 // milliseconds

        /**
         * Default scan period for a specific device ID scanning.
         */
        const val DEFAULT_SINGLE_DEVICE_PERIOD_MS: Long = 10 * 1000 // milliseconds

        /**
         * Gets required permissions depending on current Android API level.
         *
         * @return List of permission strings required
         */
        val requiredBluetoothPermissions: Array<String>
            get() {
                // A new list is built on every read, so a caller that changes the returned array
                // does not affect later reads.
                val permissions = mutableListOf<String>()

                // SDK_INT is read at runtime on the phone. The same app therefore asks for
                // location permissions below API level 31 and for the Bluetooth scan and connect
                // permissions from API level 31 on.
                if (Build.VERSION.SDK_INT < 31) { // Android 11 and older
                    // Below API level 31, Bluetooth scanning is granted through location access,
                    // so both the coarse and fine forms are requested.
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                } else { // Android 12 and newer
                    // From API level 31 on, location is no longer requested here; scanning and
                    // connecting each need their own permission.
                    permissions.add(Manifest.permission.BLUETOOTH_SCAN)
                    permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
                }

                // The array always holds exactly two entries, in the order they were added.
                return permissions.toTypedArray()
            }

        /**
         * Check for all the wireless and location permissions for current Android API level.
         *
         * @param context Context to process the permissions on
         *
         * @return Permissions are granted
         */
        fun isBluetoothPermissionGranted(context: Context?): Boolean {
            // We cannot check permissions without a context.
            if (context == null)
                // A missing context reports false, exactly like a denied permission, so callers
                // cannot tell the two cases apart.
                return false

            // Denied permission names are collected, and the final result depends only on whether
            // this list stays empty.
            val denied = mutableListOf<String>()

            // Check for every permission that is required.
            for (permission in requiredBluetoothPermissions) {
                // Check permission authorization state.
                val result = ContextCompat.checkSelfPermission(context, permission)

                // We want all the permissions to work.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // One denied entry is enough to fail the check, but the loop still checks the
                    // remaining permissions.
                    denied.add(permission)
                }
            }

            // The check is true only when every required permission is granted. For example, on
            // API level 33 with scan granted but connect denied, the result is false.
            return denied.isEmpty()
        }

        /**
         * Attempts to request Bluetooth interface activation on the device.
         *
         * @param context Activity context
         *
         * @return Permissions are granted for interface access
         */
        fun requestBluetoothEnable(context: Context?): Boolean {
            // Check if we can access the interface.
            if (context == null || !isBluetoothPermissionGranted(context)) {
                // False means the prompt was not launched at all. It does not mean that Bluetooth
                // is off.
                return false
            }

            // Request interface activation.
            context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).apply {
                // The context may not be an Activity, and starting an activity from a non-Activity
                // context without FLAG_ACTIVITY_NEW_TASK throws an exception.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })

            // True only means the system prompt was started. It is launched with startActivity, so
            // the user's choice is never reported back here.
            return true
        }

        /**
         * Reactive request for wireless and location permissions for current Android API level.
         *
         * @param activity Context to process the permissions on
         * @param requestCode Request code for identification on the result
         */
        fun requestBluetoothPermissions(
            activity: Activity?,
            requestCode: Int
        ) {
            // A null activity makes the request a silent no-op.
            if (activity != null)
                // The answer arrives in the activity's permission result callback with the same
                // requestCode. The permission array is the one isBluetoothPermissionGranted
                // checks, so granting all of it makes that check pass.
                ActivityCompat.requestPermissions(
                    activity,
                    requiredBluetoothPermissions,
                    requestCode
                )
        }

        /**
         * Reactive request for wireless and location permissions for current Android API level.
         *
         * @param fragment Context to process the permissions on
         * @param requestCode Request code for identification on the result
         */
        fun requestBluetoothPermissions(
            fragment: Fragment?,
            requestCode: Int
        ) {
            // A null fragment skips the call. Otherwise the answer arrives in the fragment's own
            // permission result callback, tagged with requestCode.
            fragment?.requestPermissions(
                requiredBluetoothPermissions,
                requestCode
            )
        }
    }

    /**
     * Current scanner state.
     */
    val state: DeviceScannerState

    /**
     * Scan state change listener setter.
     *
     * @param listener Scan state change listener instance
     */
    fun setOnScannerStateChangeListener(
        listener: OnScannerStateChangeListener
    )

    /**
     * Start scanning for any supported device.
     *
     * @param listener Device found callback implementation
     * @param scanPeriodMs Scan period in milliseconds
     *
     * @return Resulting scanner state
     */
    fun start(
        listener: OnDeviceFoundListener,
        scanPeriodMs: Long = DEFAULT_GENERAL_SCAN_PERIOD_MS
    ): DeviceScannerState

    /**
     * Start scanning for a specific device ID.
     *
     * @param listener Device found callback implementation
     * @param id Provided device identifier string
     * @param scanPeriodMs Scan period in milliseconds
     *
     * @return Resulting scanner state
     */
    fun startSearchForId(
        listener: OnDeviceFoundListener,
        id: String,
        scanPeriodMs: Long = DEFAULT_SINGLE_DEVICE_PERIOD_MS
    ): DeviceScannerState

    /**
     * Async method that starts scanning for a device with the specified hardware ID.
     *
     * @param id Provided device identifier string
     * @param scanPeriodMs Scan period in milliseconds
     *
     * @return Found device instance OR null
     */
    suspend fun scanForHardwareId(
        id: String,
        scanPeriodMs: Long = DEFAULT_SINGLE_DEVICE_PERIOD_MS
    ): IDeviceCompat?

    /**
     * Stop the current scan session.
     */
    fun stop()

}
