/*
 * Drives USB-attached sensors through listing, permission, authorization, connection, commands and
 * failure paths under Robolectric. setUp lets the scanner start and installs UsbSensor. Each test
 * then attaches sensors and writes approvals with approve where a connection should be allowed.
 * Devices are reached through listed, which gathers one scan's reports, and connected, which also
 * waits for the first connection event. Recorder keeps each connection's events and last command
 * result.
 */
package com.dalsatra.universalsdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.hardware.usb.UsbManager
import com.dalsatra.universalsdk.SensorTestSupport.app
import com.dalsatra.universalsdk.SensorTestSupport.approve
import com.dalsatra.universalsdk.SensorTestSupport.await
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialProber
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import standin.sensor.UsbSensor

@RunWith(RobolectricTestRunner::class)
class UsbTest {
    @Before
    fun setUp() {
        // USB devices are listed by the scanner's start, which runs only with Bluetooth usable.
        SensorTestSupport.grantBluetooth()
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setState(BluetoothAdapter.STATE_ON)
        UsbSensor.install(app)
    }

    /**
     * A new scanner per call with a 1 s period; the list is returned right after start returns, so
     * it holds only what was reported by then.
     */
    private fun listed(): List<IDeviceCompat> {
        val devices = mutableListOf<IDeviceCompat>()
        DeviceScanner(app).start(object : IDeviceScanner.OnDeviceFoundListener {
            override fun onScanResult(sender: IDeviceScanner, device: IDeviceCompat) { devices += device }
        }, 1_000)
        return devices
    }

    /**
     * Takes the first listed device of the sensor's type, so with two attached sensors of one type
     * the listing order decides.
     */
    private fun connected(sensor: UsbSensor, recorder: Recorder = Recorder()): IDeviceCompat {
        val device = listed().first { it.type == sensor.type }
        SensorTestSupport.connectAndAwait(device, recorder)
        return device
    }

    @Test
    fun listsOnlyAttachedSupportedSensors() {
        UsbSensor(DeviceType.MINI2, "0A1B2C3D").attach(app)
        UsbSensor(DeviceType.MINI3, "N300001").attach(app)
        val foreign = UsbSensor(DeviceType.MINI, "0A", "/dev/bus/usb/002/001").device
        // The foreign device borrows a sensor's name and configuration and is given permission,
        // but has vendor 0x1234 and product 2, and the assertions below expect it left out.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(
            android.hardware.usb.UsbDevice.Builder(foreign.deviceName, 0x1234, 2, 2, 0, 0, "other", "other", "1.0",
                arrayOf(foreign.getConfiguration(0)), "x", false, false, false, false, false).build(android.hardware.usb.IUsbSerialReader.Default()), true)

        val devices = listed()
        assertEquals(listOf(DeviceType.MINI2, DeviceType.MINI3), devices.map { it.type }.sorted())
        assertTrue(devices.all { it.interfaceType == IDeviceCompat.InterfaceType.USB_CDC })
        assertEquals("2AF6:0006:0000", devices.first { it.type == DeviceType.MINI2 }.id)

        val table = ProbeTable().addProduct(UsbSensor.VENDOR, 10, CdcAcmSerialDriver::class.java)
        // findAllDrivers gives a driver only to devices whose vendor and product pair is in the
        // table, so exactly one attached device, product 10 under UsbSensor.VENDOR, must match and
        // the foreign vendor gets none.
        assertEquals(listOf(10), UsbSerialProber(table).findAllDrivers(app.getSystemService(UsbManager::class.java)).map { it.device.productId })
    }

    @Test
    fun permissionIsAskedAndItsAnswerFollowed() {
        val sensor = UsbSensor(DeviceType.MINI3, "N300001")
        sensor.attach(app, permission = false)
        approve(app, "N300001")
        val recorder = Recorder()
        val device = listed().single()
        device.connect(recorder)
        // The request is read right after connect without running the looper, so connect must have
        // asked for permission before returning; the !! fails the test otherwise.
        val request = Shadow.extract<UsbSensor.ShadowSensorUsbManager>(app.getSystemService(UsbManager::class.java)).requests[sensor.device.deviceName]!!
        assertEquals(app.packageName, shadowOf(request).savedIntent.`package`)
        sensor.answerPermission(app, granted = true)
        await { recorder.events.isNotEmpty() }
        assertEquals(listOf("connected"), recorder.events.toList())
        // Once the answer is handled, no receiver for the permission action may remain registered.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("com.dalsatra.universalsdk.USB_PERMISSION") })
        device.disconnect()
        await { recorder.disconnectStatus != null }

        val refused = Recorder()
        // Revoking makes the second connect ask again, and a refusal must end it with
        // ERROR_INTERNAL instead of a connection.
        shadowOf(app.getSystemService(UsbManager::class.java)).revokePermission(sensor.device, app.packageName)
        device.connect(refused)
        sensor.answerPermission(app, granted = false)
        await { refused.disconnectStatus != null }
        assertEquals(DeviceStatus.ERROR_INTERNAL, refused.disconnectStatus)
    }

    @Test
    fun typeAConnectsMeasuresAndDisconnects() {
        val sensor = UsbSensor(DeviceType.MINI2, "0A1B2C3D")
        sensor.note = "bench"
        sensor.attach(app)
        // This type's approval is written under the serial followed by 32 zero characters, 8 + 32
        // = 40 in all; the PRO below pads its 4-character serial with 36 to the same 40, while the
        // MINI3 and SPECTRO2 use the bare serial.
        approve(app, "0A1B2C3D" + "00".repeat(16))
        val recorder = Recorder()
        // The bind's callback comes later, from the main looper, as on a device.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false)
        val device = connected(sensor, recorder)
        assertEquals(listOf("connected"), recorder.events.toList())
        assertEquals("bench", device.note)
        assertEquals(4, device.firmwareVersion.major)
        assertArrayEquals(ByteArray(21).also { it[0] = 0x23 }, sensor.frames[0])
        assertEquals("115200 8N1, DTR, RTS", sensor.line)

        // Samples 0 to 9 (400 to 490 nm) reflect 0.2 and samples 10 to 30 (500 to 700 nm) reflect
        // 0.6.
        sensor.sample = FloatArray(31) { if (it < 10) 0.2f else 0.6f }
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.measure(it, ScanMode.M2) })
        val xyz = recorder.measurements!![ScanMode.M2]!!.toColorData(ReferenceWhite.D50_2, IColorData.ColorType.CIEXYZ)!!.value
        // 0.96422 and 0.82521 are the X and Z of the D50 2° white with Y = 1, so X and Y are
        // expected at 0.6 of the white and Z at 0.2.
        assertArrayEquals(doubleArrayOf(0.6 * 0.96422, 0.6, 0.2 * 0.82521), xyz, 1e-4)
        sensor.sample = FloatArray(31) { 0.5f }
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.measure(it, ScanMode.M2) })
        val lab = recorder.measurements!![ScanMode.M2]!!.toColorData(ReferenceWhite.D65_10, IColorData.ColorType.CIELAB)!!.value
        // A flat spectrum gives XYZ proportional to its reference white, so a* and b* must be 0
        // within 0.01 whatever the lightness.
        assertArrayEquals(doubleArrayOf(0.0, 0.0), lab.copyOfRange(1, 3), 0.01)
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.ledTest(it) })
        assertEquals(0.toByte(), sensor.led)

        device.disconnect()
        await { recorder.disconnectStatus != null }
        assertEquals(DeviceStatus.SUCCESS, recorder.disconnectStatus)
    }

    @Test
    fun typeBConnectsMeasuresAndKeepsASetting() {
        val sensor = UsbSensor(DeviceType.SPECTRO2, "N145678")
        sensor.versions = "H1.0.0S1.0.0F2.1.0"
        sensor.attach(app)
        approve(app, "N145678")
        val recorder = Recorder()
        val device = connected(sensor, recorder)
        assertEquals(listOf("connected"), recorder.events.toList())
        assertEquals("N145678", device.serialNumber)
        // The major firmware version is expected from the F part of the version string, 2 from
        // F2.1.0.
        assertEquals(2, device.firmwareVersion.major)

        sensor.sample = FloatArray(31) { 0.4f + it * 0.01f }
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.measure(it, ScanMode.M1, ScanMode.M2) })
        // Sample 30 is 0.4 + 30 × 0.01 = 0.7, and the M2 spectrum must carry it unchanged to 1e-6.
        assertEquals(0.7f, recorder.measurements!![ScanMode.M2]!!.spectralData!!.value[30], 1e-6f)
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.setHapticFeedbackEnabled(it, true) })
        assertArrayEquals(byteArrayOf(1), sensor.parameters[0x210D])
        assertTrue(device.hapticFeedbackEnabled)
        assertEquals(CommandStatus.SUCCESS, recorder.run { device.ledTest(it) })
        assertEquals(0xF1.toByte(), sensor.frames.last()[0])

        device.disconnect()
        await { recorder.disconnectStatus != null }
        assertEquals(DeviceStatus.SUCCESS, recorder.disconnectStatus)

        sensor.versions = "H1.0.0S1.0.0F1.5.0"
        sensor.attach(app)
        val legacy = Recorder()
        SensorTestSupport.connectAndAwait(device, legacy)
        assertEquals(CommandStatus.SUCCESS, legacy.run { device.measure(it, ScanMode.M0, ScanMode.M1) })
        val byMode = legacy.measurements!!
        // The map's keys must keep the order the modes were asked in, and each value's mode must
        // equal its key.
        assertEquals(listOf(ScanMode.M0, ScanMode.M1), byMode.keys.toList())
        assertEquals(byMode.keys.toList(), byMode.values.map { it.mode })
    }

    @Test
    fun unapprovedSerialIsRefused() {
        val sensor = UsbSensor(DeviceType.MINI3, "N300002")
        sensor.attach(app)
        val recorder = Recorder()
        val device = connected(sensor, recorder)
        assertEquals(listOf("disconnected ${DeviceStatus.ERROR_UNAUTHORIZED}"), recorder.events.toList())
        // A refused connection must leave the sensor untouched: measure fails with ERROR_INTERNAL
        // and the sensor's scan count stays 0.
        assertEquals(CommandStatus.ERROR_INTERNAL, recorder.run { device.measure(it) })
        assertEquals(0, sensor.scanCount)
    }

    @Test
    fun shortOrMissingRepliesEndTheConnection() {
        val sensor = UsbSensor(DeviceType.MINI3, "N300003")
        sensor.attach(app)
        approve(app, "N300003")
        val recorder = Recorder()
        val device = connected(sensor, recorder)
        sensor.replyLimit = 0
        assertEquals(CommandStatus.ERROR_TIMEOUT, recorder.run { device.measure(it, ScanMode.M2) })

        val pro = UsbSensor(DeviceType.PRO, "0A1E")
        pro.attach(app)
        approve(app, "0A1E" + "00".repeat(18))
        pro.silent = true
        val dropped = Recorder()
        // connect is called directly, not through connected, whose wait uses await's 20 s default;
        // the 45 s wait leaves room past the read timeout.
        listed().first { it.type == DeviceType.PRO }.connect(dropped)
        // The serial link gives up after its 10 s read timeout.
        await(45_000) { dropped.events.isNotEmpty() }
        assertEquals("disconnected ${DeviceStatus.ERROR_DROPPED_CONNECTION}", dropped.events.first())
    }
}
