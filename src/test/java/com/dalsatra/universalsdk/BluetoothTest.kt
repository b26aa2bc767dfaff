/*
 * Drives the scanner and device classes against simulated BLE sensors under Robolectric. It checks
 * permission handling, scan results and timing, connection and authorization outcomes,
 * measurements, settings, field calibration and disconnect statuses. Each test advertises
 * BleSensor instances and finds them through DeviceScanner by way of the found and connected
 * helpers. It then issues commands through a Recorder and asserts on the recorder's events,
 * measurements and disconnect status. Background work is waited on by polling with await or by
 * idling the main looper for a set time, and sensors whose serial was never passed to approve are
 * refused at connect.
 */
package com.dalsatra.universalsdk

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.util.Base64
import androidx.fragment.app.Fragment
import com.dalsatra.universalsdk.IDeviceScanner.DeviceScannerState
import com.dalsatra.universalsdk.SensorTestSupport.app
import com.dalsatra.universalsdk.SensorTestSupport.approve
import com.dalsatra.universalsdk.SensorTestSupport.await
import com.google.android.gms.analytics.Tracker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.sensor.BleSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    @Before
    fun setUp() {
        // Runs before every test: grants the Bluetooth permissions, which some tests then partly
        // revoke, and installs the simulated sensor support on the application.
        SensorTestSupport.grantBluetooth()
        BleSensor.install(app)
    }

    /**
     * Appends every reported device to the caller's list, so a test can assert on what a scan
     * found.
     */
    private fun listener(devices: MutableList<IDeviceCompat>) = object : IDeviceScanner.OnDeviceFoundListener {
        override fun onScanResult(sender: IDeviceScanner, device: IDeviceCompat) { devices += device }
    }

    private fun found(vararg sensors: BleSensor): List<IDeviceCompat> {
        sensors.forEach { it.advertise(app) }
        val devices = mutableListOf<IDeviceCompat>()
        // The list is returned as soon as start returns, without idling the looper, so the helper
        // depends on already advertising sensors being reported during start, which
        // scanReportsSupportedSensorsUntilItsPeriodEnds also asserts.
        DeviceScanner(app).start(listener(devices), 10_000)
        return devices
    }

    /** Scans, connects and waits for the outcome. */
    private fun connected(sensor: BleSensor, recorder: Recorder = Recorder()): IDeviceCompat {
        // first throws if no found device carries the sensor's address, so the test fails before
        // any connect is tried.
        val device = found(sensor).first { it.id == sensor.address }
        // The outcome may be a refusal rather than a connection, as unapprovedSensorsAreRefused
        // shows, so callers check the recorder's events.
        SensorTestSupport.connectAndAwait(device, recorder)
        return device
    }

    @Test
    fun permissionsFollowTheApiLevelAndTheGrants() {
        // On the runner's default API level, the scan and connect permissions are required.
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), IDeviceScanner.requiredBluetoothPermissions)
        // Lowering SDK_INT to 30 switches the list to the two location permissions; the finally
        // puts 35 back so the remaining assertions see the newer list.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            assertArrayEquals(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), IDeviceScanner.requiredBluetoothPermissions)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertTrue(IDeviceScanner.isBluetoothPermissionGranted(app))
        // A null context counts as not granted.
        assertFalse(IDeviceScanner.isBluetoothPermissionGranted(null))
        // With only the connect permission denied, the grant check fails and
        // requestBluetoothEnable returns false without starting anything.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertFalse(IDeviceScanner.isBluetoothPermissionGranted(app))
        assertFalse(IDeviceScanner.requestBluetoothEnable(app))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // From an activity, the request goes through the activity's own permission request and
        // keeps request code 7.
        IDeviceScanner.requestBluetoothPermissions(activity, 7)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(7, request.requestCode)
        assertArrayEquals(IDeviceScanner.requiredBluetoothPermissions, request.requestedPermissions)

        val fragment = Fragment()
        @Suppress("DEPRECATION")
        activity.fragmentManager.beginTransaction().add(fragment, "f").commitNow()
        // From a fragment, the request shows up as an activity started for result, carrying the
        // platform's permission request action and the same permission names.
        IDeviceScanner.requestBluetoothPermissions(fragment, 8)
        val fromFragment = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, fromFragment.action)
        assertArrayEquals(IDeviceScanner.requiredBluetoothPermissions, fromFragment.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))

        // Once the permissions are granted again, requestBluetoothEnable returns true and starts
        // the system's enable request.
        SensorTestSupport.grantBluetooth()
        assertTrue(IDeviceScanner.requestBluetoothEnable(app))
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun scanReportsSupportedSensorsUntilItsPeriodEnds() {
        // Three sensors advertise, but the third uses the name Headphones and must not appear in
        // the results.
        BleSensor(DeviceType.MINI, "00:11:22:33:44:01", "0A1B").advertise(app)
        BleSensor(DeviceType.SPECTRO2, "00:11:22:33:44:02", "N145678").advertise(app)
        BleSensor(DeviceType.MINI, "00:11:22:33:44:03", "0A1C").advertise(app, "Headphones")
        val scanner = DeviceScanner(app)
        val heard = mutableListOf<String>()
        scanner.setOnScannerStateChangeListener(object : IDeviceScanner.OnScannerStateChangeListener {
            override fun onScannerStarted(sender: IDeviceScanner) { heard += "started" }
            override fun onScannerStopped(sender: IDeviceScanner) { heard += "stopped" }
        })
        assertEquals(DeviceScannerState.IDLE, scanner.state)
        val devices = mutableListOf<IDeviceCompat>()
        // start answers SCANNING, and the two supported sensors are already listed when it
        // returns; sorting keeps the check independent of report order.
        assertEquals(DeviceScannerState.SCANNING, scanner.start(listener(devices), 5_000))
        assertEquals(listOf(DeviceType.MINI, DeviceType.SPECTRO2), devices.map { it.type }.sorted())
        val mini = devices.first { it.type == DeviceType.MINI }
        assertEquals(IDeviceCompat.InterfaceType.BLE, mini.interfaceType)
        assertEquals("00:11:22:33:44:01", mini.id)
        assertEquals(-50, mini.rssi)

        // Advancing the main looper six seconds passes the five second period, so the scan stops
        // on its own and the listener hears exactly one start and one stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(DeviceScannerState.IDLE, scanner.state)
        assertEquals(listOf("started", "stopped"), heard)

        // Stopping by hand before the period ends also returns to IDLE and fires onScannerStopped
        // once more.
        scanner.start(listener(devices), 5_000)
        scanner.stop()
        assertEquals(DeviceScannerState.IDLE, scanner.state)
        assertEquals(listOf("started", "stopped", "started", "stopped"), heard)
    }

    @Test
    fun scannerReportsMissingPermissionAndBluetoothOff() {
        val adapter = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter)
        adapter.setState(BluetoothAdapter.STATE_OFF)
        // Without background BLE scanning, the adapter has no LE scanner while Bluetooth is off.
        adapter.setBleScanAlwaysAvailable(false)
        val scanner = DeviceScanner(app)
        // With the adapter off and no LE scanner available, start answers ERROR_BLUETOOTH_DISABLED
        // instead of SCANNING.
        assertEquals(DeviceScannerState.ERROR_BLUETOOTH_DISABLED, scanner.start(listener(mutableListOf()), 1_000))
        // Turning the adapter back on lets the same scanner instance start.
        adapter.setState(BluetoothAdapter.STATE_ON)
        assertEquals(DeviceScannerState.SCANNING, scanner.start(listener(mutableListOf()), 1_000))
        scanner.stop()
        // Denying only the scan permission makes a fresh scanner answer
        // ERROR_BLUETOOTH_PERMISSIONS.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        assertEquals(DeviceScannerState.ERROR_BLUETOOTH_PERMISSIONS, DeviceScanner(app).start(listener(mutableListOf()), 1_000))
    }

    @Test
    fun searchByHardwareId() {
        val scanner = DeviceScanner(app)
        val devices = mutableListOf<IDeviceCompat>()
        // The search starts before any sensor advertises, and garbage is collected in between, so
        // the running search must still deliver the later match.
        assertEquals(DeviceScannerState.SCANNING, scanner.startSearchForId(listener(devices), "00:11:22:33:44:05", 5_000))
        SensorTestSupport.collectGarbage()
        BleSensor(DeviceType.MINI, "00:11:22:33:44:01", "0A1B").advertise(app)
        BleSensor(DeviceType.QC, "00:11:22:33:44:05", "0A1D").advertise(app)
        // Of the two sensors, only the one whose address matches is reported, and the scanner is
        // IDLE again after the match.
        assertEquals(listOf(DeviceType.QC), devices.map { it.type })
        assertEquals(DeviceScannerState.IDLE, scanner.state)

        // An argument that is not a Bluetooth address is refused at once with its own status.
        assertEquals(DeviceScannerState.ERROR_INVALID_HARDWARE_ID, scanner.startSearchForId(listener(devices), "not-an-address", 5_000))
        runBlocking {
            // scanForHardwareId suspends until the address is found or the timeout passes; it
            // gives null for an address nobody advertises and also null for a malformed one.
            assertEquals(DeviceType.MINI, scanner.scanForHardwareId("00:11:22:33:44:01", 2_000)?.type)
            assertNull(scanner.scanForHardwareId("00:11:22:33:44:09", 200))
            assertNull(scanner.scanForHardwareId("bad", 60_000))
        }
    }

    @Test
    fun typeAConnectsMeasuresReportsPowerAndDisconnects() {
        // Clears hits left from earlier tests so that the first two hits seen here come from this
        // connection and this scan.
        Tracker.sent.clear()
        val sensor = BleSensor(DeviceType.MINI, "00:11:22:33:44:01", "0A1B2C3D")
        sensor.note = "demo"
        // approve lets this serial pass authorization at connect.
        approve(app, "0A1B2C3D")
        val recorder = Recorder()
        // The bind's callback comes later, from the main looper, as on a device.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false)
        val device = connected(sensor, recorder)
        // By the time connectAndAwait returns, exactly one event has been recorded, and it is
        // connected.
        assertEquals(listOf("connected"), recorder.events.toList())
        assertEquals("0A1B2C3D", device.serialNumber)
        assertEquals("demo", device.note)
        assertEquals(4, device.firmwareVersion.major)
        assertEquals(1, device.hardwareVersion.minor)
        assertEquals(100, device.batteryLevel)

        // Bands 0 to 9 read 0.2 and the remaining 21 bands read 0.6.
        sensor.sample = FloatArray(31) { if (it < 10) 0.2f else 0.6f }
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.measure(it, ScanMode.M2) })
        val xyz = recorder.measurements!![ScanMode.M2]!!.toColorData(ReferenceWhite.D50_2, IColorData.ColorType.CIEXYZ)!!.value
        // The expected values put Y at 0.6 and scale the two degree D50 white's X by 0.6 and its Z
        // by 0.2.
        assertArrayEquals(doubleArrayOf(0.6 * 0.96422, 0.6, 0.2 * 0.82521), xyz, 1e-4)
        // One M2 measurement makes the sensor count two scans.
        assertEquals(2, sensor.scanCount)
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.ledTest(it) })
        assertEquals(0.toByte(), sensor.led)
        // This model answers ERROR_NOT_SUPPORTED to temperature compensation, while the type B
        // sensor below answers SUCCESS.
        assertEquals(CommandStatus.ERROR_NOT_SUPPORTED, recorder.run { device.setTemperatureCompensationEnabled(it, true) })

        // Hits arrive in the background, so the test polls until two exist; the first must be the
        // connection and the second the scan.
        await { Tracker.sent.size >= 2 }
        val (connectHit, scanHit) = Tracker.sent
        assertEquals("device_connected", connectHit["&ec"])
        assertEquals(app.getString(R.string.nix_sdk_build_uuid), connectHit["&ea"])
        // The connection label is the short name, the firmware version string and the note, joined
        // by commas.
        assertEquals("${DeviceType.MINI.shortName},v4.2.0,demo", connectHit["&el"])
        assertEquals("color_scanned", scanHit["&ec"])
        // Only the end of the scan label is fixed: a 0004 field, the short name and the mode's
        // full name.
        assertTrue(scanHit["&el"]!!.endsWith(",0004,${DeviceType.MINI.shortName},${ScanMode.M2.fullName}"))

        // Changing the battery level and external power on the sensor side must produce power and
        // battery events without any command.
        sensor.battery = 30
        sensor.externalPower = true
        await { recorder.events.contains("power true") && recorder.events.any { it.startsWith("battery") } }

        // A disconnect that the client asks for ends with SUCCESS, unlike the dropped link in the
        // next test.
        device.disconnect()
        await { recorder.disconnectStatus != null }
        assertEquals(DeviceStatus.SUCCESS, recorder.disconnectStatus)
    }

    @Test
    fun typeBConnectsMeasuresEveryModeAndKeepsItsSettings() {
        val sensor = BleSensor(DeviceType.SPECTRO2, "00:11:22:33:44:02", "N145678")
        sensor.note = "lab"
        sensor.firmware = "v2.1.0"
        approve(app, "N145678")
        val recorder = Recorder()
        val device = connected(sensor, recorder)
        assertEquals(listOf("connected"), recorder.events.toList())
        assertEquals("N145678", device.serialNumber)
        assertEquals("lab", device.note)
        assertEquals(2, device.firmwareVersion.major)

        // Band i reads 0.4 + 0.01 i, so band 0 is 0.4 and band 30 is 0.7, and the M1 spectrum must
        // return these values unchanged.
        sensor.sample = FloatArray(31) { 0.4f + it * 0.01f }
        // One measure call with three modes yields one measurement for each mode.
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.measure(it, ScanMode.M0, ScanMode.M1, ScanMode.M2) })
        assertEquals(setOf(ScanMode.M0, ScanMode.M1, ScanMode.M2), recorder.measurements!!.keys)
        val spectrum = recorder.measurements!![ScanMode.M1]!!.spectralData!!
        assertEquals(0.4f, spectrum.value[0], 1e-6f)
        assertEquals(0.7f, spectrum.value[30], 1e-6f)

        assertEquals(CommandStatus.SUCCESS, recorder.run { device.setTemperatureCompensationEnabled(it, true) })
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.setHapticFeedbackEnabled(it, true) })
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.setRgbFeedbackEnabled(it, true) })
        // After the three settings are turned on, two sensor parameters hold 1, and the device
        // reports all three settings as enabled.
        assertArrayEquals(byteArrayOf(1), sensor.parameters[0x2208])
        assertArrayEquals(byteArrayOf(1), sensor.parameters[0x210D])
        assertTrue(device.temperatureCompensationEnabled && device.hapticFeedbackEnabled && device.rgbFeedbackEnabled)
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.ledTest(it) })

        // isTileStringValid has three answers: true for AB-45678, false for 12345, and null for a
        // JSON tile string.
        assertEquals(true, device.isTileStringValid("AB-45678"))
        assertEquals(false, device.isTileStringValid("12345"))
        assertNull(device.isTileStringValid("{\"serial\":\"X1\"}"))
        // A rejected tile string gives ERROR_INVALID_ARGUMENT; a JSON tile with a serial
        // calibrates and clears fieldCalibrationDue.
        assertEquals(CommandStatus.ERROR_INVALID_ARGUMENT, recorder.run { device.runFieldCalibration(it, "12345") })
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.runFieldCalibration(it, "{\"serial\":\"XY-45678\"}") })
        assertFalse(device.fieldCalibrationDue)
        // Invalidating makes calibration due again, and disabling it is reflected in
        // fieldCalibrationEnabled.
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.invalidateFieldCalibration(it) })
        assertTrue(device.fieldCalibrationDue)
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.setFieldCalibrationEnabled(it, false) })
        assertFalse(device.fieldCalibrationEnabled)

        // A link dropped from the sensor side is reported as ERROR_DROPPED_CONNECTION rather than
        // SUCCESS.
        sensor.dropLink()
        await { recorder.disconnectStatus != null }
        assertEquals(DeviceStatus.ERROR_DROPPED_CONNECTION, recorder.disconnectStatus)
    }

    @Test
    fun spectralSensorsProvideEveryReferenceButNoneAndReadTheirReferenceTemperature() {
        // Both spectral models are checked in one test, each one approved and connected in turn.
        for (sensor in listOf(BleSensor(DeviceType.MINI3, "00:11:22:33:44:06", "N300001"), BleSensor(DeviceType.SPECTROL, "00:11:22:33:44:07", "N700001"))) {
            approve(app, sensor.serial)
            val device = connected(sensor)
            // Every reference white except NONE is supported, and D65 with the 1964 observer is
            // among the whites provided.
            assertEquals(ReferenceWhite.values().filter { it != ReferenceWhite.NONE }, device.supportedReferences.toList())
            assertFalse(device.providesColor(ReferenceWhite.NONE))
            assertTrue(device.providesColor(Illuminant.D65, Observer.CIE1964))
            // The reference temperature is the raw value divided by 16, so a raw value of 400
            // would give 25.0.
            assertEquals(sensor.temperatureRaw / 16f, device.referenceTemperature)
        }
    }

    @Test
    fun mini3FieldCalibrationRefusesMalformedAndDistantTiles() {
        val sensor = BleSensor(DeviceType.MINI3, "00:11:22:33:44:06", "N300001")
        approve(app, sensor.serial)
        val recorder = Recorder()
        val device = connected(sensor, recorder)
        // For this model, a string that is not base64 is judged false, not null.
        assertEquals(false, device.isTileStringValid("not base64!"))
        // A white tile, while the sensor reads mid grey: far past the maximum delta.
        val white = Base64.encodeToString(ByteArray(70) { if (it < 8) 0 else -1 }, Base64.NO_WRAP)
        assertEquals(CommandStatus.ERROR_SCAN_DELTA, recorder.run { device.runFieldCalibration(it, white) })
        // The refused calibration leaves parameter 0x2204 at 0.
        assertArrayEquals(byteArrayOf(0), sensor.parameters[0x2204])
    }

    @Test
    fun typeATemperatureCompensationFollowsTheFieldTemperature() {
        val sensor = BleSensor(DeviceType.PRO2, "00:11:22:33:44:04", "0A1E")
        approve(app, "0A1E")
        val recorder = Recorder()
        val device = connected(sensor, recorder)
        // Each call runs one M2 measurement and returns its D50 XYZ, so readings taken before and
        // after a change can be compared.
        fun xyz(): List<Double> {
            assertEquals(CommandStatus.SUCCESS, recorder.run { device.measure(it, ScanMode.M2) })
            return recorder.measurements!![ScanMode.M2]!!.toColorData(ReferenceWhite.D50_2, IColorData.ColorType.CIEXYZ)!!.value.toList()
        }
        // This model starts with compensation already on.
        assertTrue(device.temperatureCompensationEnabled)
        val asMade = xyz()
        // Raising the present raw temperature 160 counts above the stored one must lift Y by more
        // than 2% while compensation is on.
        sensor.presentTemperatureRaw = (sensor.temperatureRaw + 160).toShort()
        assertTrue(xyz()[1] > asMade[1] * 1.02)
        // With compensation off, the warmer reading equals the first reading exactly, so the
        // earlier rise came from compensation alone.
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.setTemperatureCompensationEnabled(it, false) })
        assertEquals(asMade, xyz())
    }

    @Test
    fun legacyTypeBMeasuresThroughTheLegacyCommands() {
        val sensor = BleSensor(DeviceType.SPECTRO2, "00:11:22:33:44:02", "N145678")
        sensor.legacy = true
        approve(app, "N145678")
        val recorder = Recorder()
        val device = connected(sensor, recorder)
        // In legacy mode only M0 and M1 are offered, and asking for M2 is refused as not
        // supported.
        assertEquals(listOf(ScanMode.M0, ScanMode.M1), device.supportedModes.toList())
        assertEquals(CommandStatus.ERROR_NOT_SUPPORTED, recorder.run { device.measure(it, ScanMode.M2) })
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.measure(it, ScanMode.M0, ScanMode.M1) })
        // No sample is set in this test, and band 15 of the M1 result reads 0.5.
        assertEquals(0.5f, recorder.measurements!![ScanMode.M1]!!.spectralData!!.value[15], 1e-6f)
    }

    @Test
    fun ambientLightAndLowPowerGiveTheirStatus() {
        val mini = BleSensor(DeviceType.MINI, "00:11:22:33:44:01", "0A1B")
        approve(app, "0A1B")
        val recorder = Recorder()
        val device = connected(mini, recorder)
        // An ambient count of 120 makes the measure answer ERROR_AMBIENT_LIGHT, yet the M2 result
        // is still recorded.
        mini.ambientCounts = 120
        assertEquals(CommandStatus.ERROR_AMBIENT_LIGHT, recorder.run { device.measure(it, ScanMode.M2) })
        assertTrue(recorder.measurements!!.containsKey(ScanMode.M2))
        // The first device is disconnected before the second sensor is connected.
        device.disconnect()

        val flat = BleSensor(DeviceType.MINI3, "00:11:22:33:44:06", "N300001")
        // A battery level of 2 makes the MINI3 refuse to measure with ERROR_LOW_POWER.
        flat.battery = 2
        approve(app, "N300001")
        val device3 = connected(flat)
        assertEquals(CommandStatus.ERROR_LOW_POWER, recorder.run { device3.measure(it, ScanMode.M2) })
    }

    @Test
    fun unapprovedSensorsAreRefused() {
        // Neither sensor is approved in this test, so both must be refused when they connect.
        for (sensor in listOf(BleSensor(DeviceType.PRO2, "00:11:22:33:44:04", "0A1E"), BleSensor(DeviceType.SPECTROL, "00:11:22:33:44:07", "N700001"))) {
            val recorder = Recorder()
            val device = connected(sensor, recorder)
            // The only recorded event is the refusal, and no scan is taken, either during connect
            // or for the later measure, which answers ERROR_INTERNAL.
            assertEquals(listOf("disconnected ${DeviceStatus.ERROR_UNAUTHORIZED}"), recorder.events.toList())
            assertEquals(0, sensor.scanCount)
            assertEquals(CommandStatus.ERROR_INTERNAL, recorder.run { device.measure(it) })
            assertEquals(0, sensor.scanCount)
        }
    }

    @Test
    fun unknownDeviceAndEarlyCommandsAnswerInternalError() {
        // An advertised name that matches no model gives DeviceType.UNKNOWN, and connecting such a
        // device ends with ERROR_INTERNAL.
        val device = DeviceCompat(app, "00:11:22:33:44:08", "Headphones", -40)
        assertSame(DeviceType.UNKNOWN, device.type)
        val recorder = Recorder()
        device.connect(recorder)
        await { recorder.disconnectStatus != null }
        assertEquals(DeviceStatus.ERROR_INTERNAL, recorder.disconnectStatus)

        // A device built from a known model name but never connected answers ERROR_INTERNAL to
        // commands.
        val mini = DeviceCompat(app, "00:11:22:33:44:01", DeviceType.MINI.fullName)
        assertEquals(CommandStatus.ERROR_INTERNAL, recorder.run { mini.measure(it) })
        assertEquals(CommandStatus.ERROR_INTERNAL, recorder.run { mini.ledTest(it) })
    }
}
