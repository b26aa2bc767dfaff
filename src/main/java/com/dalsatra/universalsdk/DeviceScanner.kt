/*
 * Discovers supported devices over Bluetooth LE and, when a resource flag allows, over USB serial,
 * and reports each as an IDeviceCompat to a caller-supplied listener. A scan begins in start or
 * startSearchForId. Each of them reads state first, launches a BLE scan through the shared
 * scanCallback and arms a one-shot CountDownTimer that later calls stop. start also reports
 * attached USB devices at once. scanCallback parses each advertisement, builds a DeviceCompat and
 * forwards it through onDeviceFoundListener, which stop clears. The state property gates every
 * entry point, and its getter re-derives idle and recoverable error states on each read.
 */
package com.dalsatra.universalsdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.CountDownTimer
import android.util.Log

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber

import com.dalsatra.universalsdk.IDeviceScanner.DeviceScannerState
import com.dalsatra.universalsdk.IDeviceScanner.OnDeviceFoundListener
import com.dalsatra.universalsdk.IDeviceScanner.OnScannerStateChangeListener

import java.lang.ref.SoftReference
import java.lang.ref.WeakReference

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Scans for Bluetooth devices and, if enabled, attached USB devices
 */
internal class DeviceScanner(context: Context) : IDeviceScanner {

    /**
     * Null when the system has no BluetoothManager or no adapter; computeState then reports
     * ERROR_BLUETOOTH_UNAVAILABLE and no scan can start.
     */
    private val bluetoothAdapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    /**
     * Read from the adapter on each use, as it is null while Bluetooth is off; both scan entry
     * points do nothing unless it is non-null.
     */
    private val leScanner: BluetoothLeScanner? get() = bluetoothAdapter?.bluetoothLeScanner

    /**
     * Target of scanCallback's forwarding, held for the scan, as startSearchForId's wrapper has
     * no other holder, and cleared by stop, so advertisements arriving after a scan ends reach no
     * listener.
     */
    private var onDeviceFoundListener: OnDeviceFoundListener? = null

    /**
     * Receives onScannerStarted and onScannerStopped; held as a SoftReference, so the collector
     * may reclaim it once the caller drops the listener.
     */
    private var stateChangeListenerReference: SoftReference<OnScannerStateChangeListener>? = null

    /**
     * One-shot timer of the current scan; stop cancels it so an earlier period cannot end a later
     * scan.
     */
    private var scanTimer: CountDownTimer? = null

    /**
     * Once this context is collected, computeState returns ERROR_INTERNAL and every scan result is
     * dropped.
     */
    private val contextReference: WeakReference<Context> = WeakReference(context)

    /**
     * Derives the non-scanning state from scratch, checking in order: context alive, Bluetooth
     * permission, adapter present, adapter enabled. The first failure wins, so with permission
     * missing and Bluetooth off the result is ERROR_BLUETOOTH_PERMISSIONS; it never returns
     * SCANNING.
     */
    private fun computeState(): DeviceScannerState {
        val givenContext = contextReference.get()

        if (givenContext == null) {
            return DeviceScannerState.ERROR_INTERNAL
        } else if (!IDeviceScanner.isBluetoothPermissionGranted(givenContext)) {
            return DeviceScannerState.ERROR_BLUETOOTH_PERMISSIONS
        }

        return when (bluetoothAdapter) {
            null -> DeviceScannerState.ERROR_BLUETOOTH_UNAVAILABLE
            else -> when {
                !bluetoothAdapter.isEnabled -> DeviceScannerState.ERROR_BLUETOOTH_DISABLED
                else -> DeviceScannerState.IDLE
            }
        }
    }

    /**
     * One callback object shared by every scan, because stopScan must be given the same instance
     * that started the scan.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // Passes the platform error code on unchanged; nothing is forwarded once stop has
            // cleared the listener.
            onDeviceFoundListener?.onScanFailed(this@DeviceScanner, errorCode)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)

            // Drops null results and any result reporting a positive RSSI.
            if (result?.rssi != null && result.rssi <= 0) {

                // Context, address and advertised name must all be present or the result is
                // silently dropped; the name is parsed from the raw record by deviceName.
                val context = contextReference.get() ?: return
                val address = result.device.address ?: return
                val name = deviceName(result) ?: return

                val device: IDeviceCompat = DeviceCompat(
                    context = context,
                    address = address,
                    name = name,
                    rssi = result.rssi
                )

                // Even after the BLE name filters, only devices whose type is in
                // supportedDeviceTypes are reported.
                if (supportedDeviceTypes.contains(device.type)) {
                    onDeviceFoundListener?.onScanResult(this@DeviceScanner, device)
                }


            }

        }
    }

    /**
     * Initialised by computeState during construction, so contextReference and bluetoothAdapter
     * must stay declared above this property or they are not yet set when it runs.
     */
    override var state: DeviceScannerState = computeState()
        get() {
            // IDLE and the recoverable errors are re-derived on each read, so enabling Bluetooth
            // or granting permission shows on the next read; SCANNING, ERROR_INTERNAL and
            // ERROR_BLUETOOTH_UNAVAILABLE stay until a write replaces them.
            when (field) {
                DeviceScannerState.IDLE,
                DeviceScannerState.ERROR_INVALID_HARDWARE_ID,
                DeviceScannerState.ERROR_BLUETOOTH_PERMISSIONS,
                DeviceScannerState.ERROR_BLUETOOTH_DISABLED -> {
                    // Re-calculate state
                    field = computeState()
                }
                else -> {}
            }
            return field
        }
        /**
         * Only start, startSearchForId and stop write it.
         */
        private set

    /**
     * Suspends until the device with this address is seen and returns it, or returns null if the
     * scan fails, cannot start or finds no match within timeoutMs. The same timeoutMs is the scan
     * period, so the timer stops the BLE scan around when withTimeoutOrNull gives up.
     */
    override suspend fun scanForHardwareId(hardwareId: String, timeoutMs: Long): IDeviceCompat? = withTimeoutOrNull(timeoutMs) {
        suspendCancellableCoroutine { continuation ->
            startSearchForId(object : OnDeviceFoundListener {
                override fun onScanFailed(sender: IDeviceScanner, errorCode: Int) {
                    super.onScanFailed(sender, errorCode)
                    // isActive guards every resume, because a continuation may be resumed only
                    // once and the callbacks and the start check below can race for it.
                    if (continuation.isActive) continuation.resume(null)
                }

                override fun onScanResult(sender: IDeviceScanner, device: IDeviceCompat) {
                    if (continuation.isActive) continuation.resume(device)
                }

            }, hardwareId, timeoutMs)

            // startSearchForId leaves state non-SCANNING when it could not start, including an
            // invalid address, which it returns without storing; resume at once rather than
            // waiting out the timeout.
            if (state != DeviceScannerState.SCANNING) {
                stop()
                if (continuation.isActive) continuation.resume(null)
            }
        }

    }

    override fun setOnScannerStateChangeListener(listener: OnScannerStateChangeListener) {
        stateChangeListenerReference = SoftReference(listener)
    }

    /**
     * Reports attached USB devices synchronously, then starts a BLE scan filtered by supported
     * device names for scanPeriodMs. Does nothing unless state is IDLE, so a second call during a
     * scan just returns SCANNING.
     */
    override fun start(listener: OnDeviceFoundListener, scanPeriodMs: Long): DeviceScannerState {

        this.contextReference.get()?.let {
            // Only asks for Bluetooth to be enabled; scanning still happens only if state reads
            // IDLE below.
            if (state == DeviceScannerState.ERROR_BLUETOOTH_DISABLED) {
                IDeviceScanner.requestBluetoothEnable(it)
            }
        }

        if (state == DeviceScannerState.IDLE && leScanner != null) {
            onDeviceFoundListener = listener

            // USB devices go straight to the given listener, before the BLE scan starts, so they
            // arrive even if startScan then throws.
            for (device in availableUsbDevices) {
                listener.onScanResult(this, device)
            }

            try {
                leScanner?.startScan(allowedDeviceBleFilters, scanSettingsGeneral, scanCallback)

                // Timer with a single tick, only the end of the scan period matters
                scanTimer = object : CountDownTimer(scanPeriodMs, scanPeriodMs) {
                    override fun onTick(millisUntilFinished: Long) {}

                    override fun onFinish() {
                        this@DeviceScanner.stop()
                    }
                }
                scanTimer!!.start()

                // Set only after startScan and the timer both succeed; if startScan throws, state
                // becomes an error and no timer is armed.
                state = DeviceScannerState.SCANNING

                stateChangeListenerReference?.get()?.onScannerStarted(this)
            } catch (_: SecurityException) {
                // startScan throws SecurityException when the needed Bluetooth permission is not
                // held.
                state = DeviceScannerState.ERROR_BLUETOOTH_PERMISSIONS
            } catch (e: Exception) {
                e.printStackTrace()
                state = DeviceScannerState.ERROR_INTERNAL
            }
        }

        return state
    }

    /**
     * Scans for the single device whose Bluetooth address is id, stopping at the first match or
     * when scanPeriodMs ends. Unlike start, it interrupts a running scan instead of refusing, and
     * reports no USB devices.
     */
    override fun startSearchForId(listener: OnDeviceFoundListener, id: String, scanPeriodMs: Long): DeviceScannerState {
        this.contextReference.get()?.let {
            if (state == DeviceScannerState.ERROR_BLUETOOTH_DISABLED) {
                IDeviceScanner.requestBluetoothEnable(it)
            }
        }

        // Stopping first lets the address filter replace a running scan; stop sets state back to
        // IDLE so the check below passes.
        if (state == DeviceScannerState.SCANNING) {
            stop()
        }

        if (state == DeviceScannerState.IDLE && leScanner != null) {
            // checkBluetoothAddress accepts only the form 00:11:22:AA:BB:CC with upper-case hex;
            // anything else returns ERROR_INVALID_HARDWARE_ID without changing state or starting a
            // scan.
            if (!BluetoothAdapter.checkBluetoothAddress(id)) {
                return DeviceScannerState.ERROR_INVALID_HARDWARE_ID
            }

            val scanFilter = listOf(ScanFilter.Builder().setDeviceAddress(id).build())
            // Wraps the caller's listener so the first reported device also ends the scan.
            val overrideListener = object : OnDeviceFoundListener {
                override fun onScanFailed(sender: IDeviceScanner, errorCode: Int) {
                    super.onScanFailed(sender, errorCode)
                    listener.onScanFailed(sender, errorCode)
                }

                override fun onScanResult(sender: IDeviceScanner, device: IDeviceCompat) {
                    // The listener runs before stop, so it still sees SCANNING; stop then clears
                    // the listener and later advertisements are ignored.
                    listener.onScanResult(sender, device)
                    // Stop scanning when the desired device is found
                    this@DeviceScanner.stop()
                }

            }
            onDeviceFoundListener = overrideListener

            try {
                leScanner?.startScan(scanFilter, scanSettingsGeneral, scanCallback)

                // Timer with a single tick, only the end of the scan period matters
                scanTimer = object : CountDownTimer(scanPeriodMs, scanPeriodMs) {
                    override fun onTick(millisUntilFinished: Long) {}

                    override fun onFinish() {
                        this@DeviceScanner.stop()
                    }
                }
                scanTimer!!.start()

                state = DeviceScannerState.SCANNING

                stateChangeListenerReference?.get()?.onScannerStarted(this)
            } catch (_: SecurityException) {
                state = DeviceScannerState.ERROR_BLUETOOTH_PERMISSIONS
            } catch (e: Exception) {
                e.printStackTrace()
                state = DeviceScannerState.ERROR_INTERNAL
            }
        }

        return state
    }

    /**
     * Ends the current scan; a no-op unless SCANNING, so the timer, a found device and callers can
     * all call it safely in any order.
     */
    override fun stop() {
        if (state != DeviceScannerState.SCANNING) return

        // If stopScan throws, state becomes an error rather than IDLE, yet the stop notification
        // and the listener clearing below still happen.
        state = try {
            leScanner?.stopScan(scanCallback)

            scanTimer?.cancel()
            DeviceScannerState.IDLE
        } catch (_: SecurityException) {
            DeviceScannerState.ERROR_BLUETOOTH_PERMISSIONS
        } catch (e: Exception) {
            DeviceScannerState.ERROR_INTERNAL
        }
        stateChangeListenerReference?.get()?.onScannerStopped(this)
        // Any late scanCallback delivery now finds no listener.
        onDeviceFoundListener = null
    }

    // Returns null if the device name could not be retrieved
    private fun deviceName(result: ScanResult): String? {
        // Walks the raw advertisement as length-prefixed fields whose length byte counts the type
        // byte plus the data. For bytes 02 01 06 05 09 a b c d, the first field has length 2 and
        // type 01, so the cursor skips to index 3. The next has length 5 and type 09, so the four
        // bytes from index 5 become the name.
        val record = result.scanRecord ?: return null

        var cursor = 0
        while (cursor < record.bytes.size - 2) {
            // get the length and data type of the current field
            val len = record.bytes[cursor++].toInt() and 0xFF
            // A zero length ends the walk; bytes after it are not examined.
            if (len == 0) break

            // stop if the field extends past the end of the record
            if (cursor + len > record.bytes.size) break

            val fieldType: Byte = record.bytes[cursor++]

            // if this is the device name field extract it
            if (fieldType.toInt() == 0x08 || fieldType.toInt() == 0x09) {
                // len - 1 because the length includes the type byte already consumed.
                val nameBytes = ByteArray(len - 1)
                for (i in nameBytes.indices) nameBytes[i] = record.bytes[cursor++]

                return String(nameBytes)
            }

            // skip to the start of the next field
            cursor += len - 1
        }

        // Reached when no name field exists or a field length runs past the record.
        return null
    }

    /**
     * Recomputed on every read; empty when the context is gone, the experimental USB resource flag
     * is off or there is no UsbManager.
     */
    private val availableUsbDevices: List<IDeviceCompat>
        get() {
            val context: Context? = contextReference.get()

            if (context != null) {

                if (!context.resources.getBoolean(R.bool.nix_sdk_enable_experimental_usb)) {
                    // Experimental USB support is disabled by a resource flag
                    return emptyList()
                }

                val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager?

                if (usbManager != null) {
                    val devices: MutableList<IDeviceCompat> = ArrayList()

                    try {
                        for (availableDriver in availableSerialDrivers(usbManager)) {
                            devices.add(DeviceCompat(context, availableDriver))
                        }
                    } catch (_: NoClassDefFoundError) {
                        Log.e(
                            "BluetoothDeviceScanner",
                            "Could not resolve 'usb-serial-for-android' dependency. USB devices will not be used"
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Devices added before an exception are still returned.
                    return devices
                }
            }

            return emptyList()
        }

    companion object Util {

        /**
         * Drives the BLE name filters, the type check on each scan result and the USB probe table.
         */
        val supportedDeviceTypes: List<DeviceType> = listOf(
            DeviceType.MINI,
            DeviceType.MINI2,
            DeviceType.MINI3,
            DeviceType.PRO,
            DeviceType.PRO2,
            DeviceType.QC,
            DeviceType.SPECTRO2,
            DeviceType.SPECTROL
        )

        /**
         * One name filter per supported type; Android reports an advertisement that matches any
         * filter in the list.
         */
        private val allowedDeviceBleFilters: List<ScanFilter>
            get() {
                val filters: MutableList<ScanFilter> = ArrayList()

                for (deviceType in supportedDeviceTypes) {
                    filters.add(ScanFilter.Builder().setDeviceName(deviceType.fullName).build())
                }

                return filters
            }

        /**
         * Builds a probe table of the USB vendor and product IDs of the supported devices
         * @param usbManager UsbManager used to find the attached devices
         * @return Serial drivers of the attached supported devices
         */
        private fun availableSerialDrivers(usbManager: UsbManager): List<UsbSerialDriver> {
            // Maps each supported type to one vendor and product ID pair handled by the CDC ACM
            // driver, so the prober accepts only those attached devices.
            val probeTable = ProbeTable()

            for (deviceType in supportedDeviceTypes) {
                when (deviceType) {
                    DeviceType.MINI -> probeTable.addProduct(DeviceType.NIX_USBD_VID, DeviceType.NIX_USBD_PID_MINI, CdcAcmSerialDriver::class.java)
                    DeviceType.MINI2 -> probeTable.addProduct(DeviceType.NIX_USBD_VID, DeviceType.NIX_USBD_PID_MINI2, CdcAcmSerialDriver::class.java)
                    DeviceType.MINI3 -> probeTable.addProduct(DeviceType.NIX_USBD_VID, DeviceType.NIX_USBD_PID_MINI3, CdcAcmSerialDriver::class.java)
                    DeviceType.PRO -> probeTable.addProduct(DeviceType.NIX_USBD_VID, DeviceType.NIX_USBD_PID_PRO, CdcAcmSerialDriver::class.java)
                    DeviceType.PRO2 -> probeTable.addProduct(DeviceType.NIX_USBD_VID, DeviceType.NIX_USBD_PID_PRO2, CdcAcmSerialDriver::class.java)
                    DeviceType.QC -> probeTable.addProduct(DeviceType.NIX_USBD_VID, DeviceType.NIX_USBD_PID_QC, CdcAcmSerialDriver::class.java)
                    DeviceType.SPECTRO2 -> probeTable.addProduct(DeviceType.NIX_USBD_VID, DeviceType.NIX_USBD_PID_SPECTRO2, CdcAcmSerialDriver::class.java)
                    DeviceType.SPECTROL -> probeTable.addProduct(DeviceType.NIX_USBD_VID, DeviceType.NIX_USBD_PID_SPECTROL, CdcAcmSerialDriver::class.java)
                    else -> {}
                }
            }

            val prober = UsbSerialProber(probeTable)
            // Falls back to an empty list if the prober returns null.
            return prober.findAllDrivers(usbManager) ?: emptyList()
        }

        private val scanSettingsGeneral: ScanSettings
            get() {
                // Built fresh on each read; low-latency mode with zero report delay delivers each
                // result immediately instead of in batches.
                val builder = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)

                builder.apply {
                    // Every matching advertisement is reported, and aggressive matching on one
                    // advertisement lets a device match after a single, even weak, sighting.
                    setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                }

                return builder.build()
            }

    }

}
