/*
 * Prints rather than asserts one pass through the SDK under Robolectric. Two sensors are
 * advertised and a scan collects them. The SPECTRO2 is connected while the main looper runs until
 * either connection callback fires. A step-shaped spectrum is then converted to Lab and sRGB.
 */
package com.dalsatra.universalsdk

import com.dalsatra.universalsdk.SensorTestSupport.app
import com.dalsatra.universalsdk.SensorTestSupport.await
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.sensor.BleSensor

/** Example: scan for the stand-in sensors, connect one (the authorization check refuses it), then turn a spectrum into colour. */
@RunWith(RobolectricTestRunner::class)
class SensorExample {
    @Test
    fun run() {
        SensorTestSupport.grantBluetooth()
        BleSensor.install(app)
        BleSensor(DeviceType.MINI2, "00:11:22:33:44:01", "0A1B2C3D").advertise(app)
        BleSensor(DeviceType.SPECTRO2, "00:11:22:33:44:02", "N145678").advertise(app)

        val found = mutableListOf<IDeviceCompat>()
        DeviceScanner(app).start(object : IDeviceScanner.OnDeviceFoundListener {
            override fun onScanResult(sender: IDeviceScanner, device: IDeviceCompat) { found += device }
        }, IDeviceScanner.DEFAULT_GENERAL_SCAN_PERIOD_MS)
        // The list is read as soon as start returns, without running the looper, so it holds what
        // was reported by then; sorting by id keeps the printed order fixed.
        found.sortedBy { it.id }.forEach { println("found ${it.type.shortName} at ${it.id}, rssi ${it.rssi}") }

        val device = found.first { it.type == DeviceType.SPECTRO2 }
        var outcome: String? = null
        device.connect(object : IDeviceCompat.OnDeviceStateChangeListener {
            override fun onConnected(sender: IDeviceCompat) { outcome = "connected" }
            override fun onDisconnected(sender: IDeviceCompat, status: DeviceStatus) { outcome = "disconnected: $status" }
        })
        await { outcome != null }
        println("connect ${device.type.shortName} (serial ${device.serialNumber}): $outcome")

        // 31 wavelengths from 400 to 700 nm in 10 nm steps, since 400 + 10 × 30 = 700.
        val lambda = IntArray(31) { 400 + 10 * it }
        // Reflectance is 0.8 for the 11 samples from 600 nm up and 0.1 for the 20 below, a step
        // weighted toward red.
        val spectrum = SpectralData(lambda, FloatArray(31) { if (lambda[it] >= 600) 0.8f else 0.1f })
        val lab = spectrum.toColorData(ReferenceWhite.D50_2, IColorData.ColorType.CIELAB)!!.value
        println("a red-like spectrum: Lab D50/2 = %.2f, %.2f, %.2f; sRGB = %s".format(lab[0], lab[1], lab[2], spectrum.toRgbValue(ReferenceWhite.D50_2)!!.joinToString()))
    }
}
