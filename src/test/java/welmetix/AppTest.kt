/*
 * Checks the app's startup and two wrappers under Robolectric. The first test asserts the
 * application class, host context, authorization flag and the launcher's persistable mode and
 * resume. It then reparses the manifest at two API levels to find the Bluetooth and internet
 * permissions requested. The second builds a ShareService, follows its registration, activation
 * and layout, then checks MainActivity's reference list.
 */
package welmetix

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import com.dalsatra.universalsdk.IDeviceScanner
import fenlatix.ShareService
import mono.MonoPackageManager
import mono.android.Runtime
import mono.android.TypeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPackageParser
import org.robolectric.util.ReflectionHelpers
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun appStartsAndLauncherResumes() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        assertSame(app, MonoPackageManager.context)
        assertTrue(app.resources.getBoolean(com.dalsatra.universalsdk.R.bool.nix_sdk_enforce_authorization))

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals("valmebex.SplashActivity", launch.component!!.className)
        // Its wrapper overrides only onCreate(Bundle, PersistableBundle), which the system calls
        // for a persistable activity.
        val parsed = ShadowPackageParser.callParsePackage(Paths.get(app.applicationInfo.sourceDir))
        assertEquals(ActivityInfo.PERSIST_ACROSS_REBOOTS, parsed.activities.single { it.className == launch.component!!.className }.info.persistableMode)
        val controller = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup()
        assertTrue(controller.get().isResumed)

        // The manifest as the package manager parses it when it installs the app at the running
        // API level: permissions with maxSdkVersion 30 are kept only below 31.
        fun neededAreDeclared() = ShadowPackageParser.callParsePackage(Paths.get(app.applicationInfo.sourceDir)).requestedPermissions
            .containsAll(IDeviceScanner.requiredBluetoothPermissions.toList() + Manifest.permission.INTERNET)
        // Both static fields are written by reflection so that code reading either one sees the
        // same level.
        fun apiLevel(level: Int) = listOf("SDK_INT", "RESOURCES_SDK_INT").forEach { ReflectionHelpers.setStaticField(Build.VERSION::class.java, it, level) }
        assertTrue(neededAreDeclared())
        apiLevel(30)
        try {
            assertTrue(neededAreDeclared())
        } finally {
            // finally restores 35 even when the check at 30 fails, so a failure does not leave the
            // lowered level behind.
            apiLevel(35)
        }
    }

    @Test
    fun wrappersRegisterAndActivateOnlyTheirExactClass() {
        // activated is static and keeps entries from earlier constructions, so it is cleared for
        // the size check to count only this one.
        TypeManager.activated.clear()
        val share = ShareService(android.R.layout.simple_list_item_1)
        assertTrue(Runtime.registered.any { it[1] == ShareService::class.java && (it[0] as String).contains("Services.ShareService") })
        assertEquals(1, TypeManager.activated.size)
        val entry = TypeManager.activated[0]
        assertTrue((entry[0] as String).contains("Services.ShareService"))
        // The second element names the managed type of the constructor's single argument, an
        // Int32, and the fourth element carries the argument itself.
        assertEquals("System.Int32, System.Private.CoreLib", entry[1])
        assertSame(share, entry[2])
        assertEquals(listOf<Any>(android.R.layout.simple_list_item_1), (entry[3] as Array<*>).toList())

        ActivityController.of(share, Intent()).setup()
        // text1 belongs to simple_list_item_1, so finding it shows that the layout id given to the
        // constructor became the content.
        assertTrue(share.findViewById<android.view.View>(android.R.id.text1) != null)

        val refList = MainActivity::class.java.getDeclaredField("refList").apply { isAccessible = true }
        val main = MainActivity()
        main.monodroidAddReference(share)
        assertEquals(listOf(share), refList.get(main))
        // monodroidAddReference appends to the private refList and monodroidClearReferences
        // empties it, read here by reflection.
        main.monodroidClearReferences()
        assertEquals(emptyList<Any>(), refList.get(main))
    }
}
