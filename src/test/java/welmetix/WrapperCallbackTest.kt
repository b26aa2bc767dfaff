/*
 * Checks that two wrappers pass their callbacks on to their native n_ methods with the same
 * arguments. Robolectric shadows replace those methods with recorders that append to reachedHost.
 * A page-finished call on CustomWebViewClient and a DeviceCompat disconnect reported to
 * NixConnector_NixDeviceListener must each arrive exactly once.
 */
package welmetix

import android.webkit.WebView
import com.dalsatra.universalsdk.DeviceCompat
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.IDeviceCompat
import com.dalsatra.universalsdk.SensorTestSupport
import norvaro.CustomWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import valdetia.NixConnector_NixDeviceListener

/** Test-side bindings for two wrappers' native methods, recording what reaches the managed side. */
val reachedHost = mutableListOf<List<Any?>>()

@Implements(CustomWebViewClient::class)
class RecordingWebViewClient {
    // Robolectric runs this in place of the wrapper's n_onPageFinished, matched by name and
    // parameter types.
    @Implementation
    fun n_onPageFinished(view: WebView, url: String) { reachedHost += listOf("n_onPageFinished", view, url) }
}

@Implements(NixConnector_NixDeviceListener::class)
class RecordingDeviceListener {
    @Implementation
    fun n_onDisconnected(device: IDeviceCompat, status: DeviceStatus) { reachedHost += listOf("n_onDisconnected", device, status) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewClient::class, RecordingDeviceListener::class])
class WrapperCallbackTest {
    @Test
    fun callbacksReachTheHostWithTheirArguments() {
        // reachedHost is top-level and shared, so it is cleared before each part.
        reachedHost.clear()
        val view = WebView(RuntimeEnvironment.getApplication())
        CustomWebViewClient().onPageFinished(view, "https://localhost/page")
        assertEquals(listOf("n_onPageFinished", view, "https://localhost/page"), reachedHost.single())

        reachedHost.clear()
        val device = DeviceCompat(RuntimeEnvironment.getApplication(), "00:11:22:33:44:08", "Headphones")
        device.connect(NixConnector_NixDeviceListener())
        // await runs the main looper until the disconnect reaches the recorder, and single() then
        // also asserts that it came only once.
        SensorTestSupport.await { reachedHost.isNotEmpty() }
        assertEquals("n_onDisconnected", reachedHost.single()[0])
        assertSame(device, reachedHost.single()[1])
        assertEquals(DeviceStatus.ERROR_INTERNAL, reachedHost.single()[2])
    }
}
