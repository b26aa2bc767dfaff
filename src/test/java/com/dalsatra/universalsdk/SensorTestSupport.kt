package com.dalsatra.universalsdk

import android.Manifest
import android.content.Context
import android.os.Looper
import com.dalsatra.universalsdk.internal.AccessUtils
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

/** Test-side helpers: the cached approval that only tests write, and waiting on the main looper. */
object SensorTestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    fun grantBluetooth() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /** Writes the approval that AccessUtils.canUseDevice reads, as a successful registry check would. */
    fun approve(context: Context, serial: String) {
        val key = AccessUtils.md5(context.getString(R.string.nix_sdk_build_uuid) + serial)
        context.getSharedPreferences("com.dalsatra.universalsdk.devices", Context.MODE_PRIVATE)
            .edit().putLong(key, System.currentTimeMillis() - 1000).commit()
    }

    /** Connects and waits for the outcome, collecting garbage once the service binding is made and before its callback can run. */
    fun connectAndAwait(device: IDeviceCompat, recorder: Recorder) {
        val bound = shadowOf(app).boundServiceConnections.size
        device.connect(recorder)
        val end = System.currentTimeMillis() + 5_000
        while (shadowOf(app).boundServiceConnections.size <= bound && System.currentTimeMillis() < end) Thread.sleep(5)
        // Lets the binding call return first, so no stack frame still holds its connection.
        Thread.sleep(100)
        collectGarbage()
        await { recorder.events.isNotEmpty() }
    }

    /** Runs the collector until a weakly held object is gone, and with it what else was only weakly held. */
    fun collectGarbage() {
        val sentinel = java.lang.ref.WeakReference(Any())
        while (sentinel.get() != null) System.gc()
    }

    /** Runs the main looper until the condition holds, for at most timeoutMs. */
    fun await(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out", condition())
    }
}

/** Records what a device reports, in order. */
class Recorder : IDeviceCompat.OnDeviceStateChangeListener, OnDeviceResultListener {
    val events = java.util.Collections.synchronizedList(mutableListOf<String>())
    var disconnectStatus: DeviceStatus? = null
    var result: CommandStatus? = null
    var measurements: Map<ScanMode, IMeasurementData>? = null

    override fun onConnected(sender: IDeviceCompat) { events += "connected" }
    override fun onDisconnected(sender: IDeviceCompat, status: DeviceStatus) { disconnectStatus = status; events += "disconnected $status" }
    override fun onBatteryStateChanged(sender: IDeviceCompat, newState: Int) { events += "battery $newState" }
    override fun onExtPowerStateChanged(sender: IDeviceCompat, newState: Boolean) { events += "power $newState" }
    override fun onDeviceResult(status: CommandStatus, measurements: Map<ScanMode, IMeasurementData>?) {
        this.measurements = measurements
        result = status
    }

    /** Runs one command and waits for its result. */
    fun run(command: (OnDeviceResultListener) -> Unit): CommandStatus {
        result = null
        command(this)
        SensorTestSupport.await { result != null }
        return result!!
    }
}
