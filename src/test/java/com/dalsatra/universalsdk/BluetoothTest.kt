package com.dalsatra.universalsdk

import com.dalsatra.universalsdk.SensorTestSupport.app
import com.dalsatra.universalsdk.SensorTestSupport.approve
import com.dalsatra.universalsdk.SensorTestSupport.await
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.sensor.BleSensor

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    @Before
    fun setUp() {
        SensorTestSupport.grantBluetooth()
        BleSensor.install(app)
    }

    private fun found(vararg sensors: BleSensor): List<IDeviceCompat> {
        sensors.forEach { it.advertise(app) }
        val devices = mutableListOf<IDeviceCompat>()
        DeviceScanner(app).start(object : IDeviceScanner.OnDeviceFoundListener {
            override fun onScanResult(sender: IDeviceScanner, device: IDeviceCompat) { devices += device }
        }, 10_000)
        return devices
    }

    @Test
    fun typeAConnectsMeasuresAndDisconnects() {
        val sensor = BleSensor(DeviceType.MINI, "00:11:22:33:44:01", "0A1B2C3D")
        sensor.note = "demo"
        approve(app, "0A1B2C3D")
        val device = found(sensor).single()
        val recorder = Recorder()
        device.connect(recorder)
        await { recorder.events.isNotEmpty() }
        assertEquals(listOf("connected"), recorder.events.toList())
        assertEquals("0A1B2C3D", device.serialNumber)
        assertEquals("demo", device.note)
        assertEquals(4, device.firmwareVersion.major)

        assertEquals(CommandStatus.SUCCESS, recorder.run { device.measure(it, ScanMode.M2) })
        val lab = recorder.measurements!![ScanMode.M2]!!.toColorData(ReferenceWhite.D50_2, IColorData.ColorType.CIELAB)!!.value
        assertEquals(76.07, lab[0], 0.05)

        device.disconnect()
        await { recorder.disconnectStatus != null }
        assertEquals(DeviceStatus.SUCCESS, recorder.disconnectStatus)
    }
}
