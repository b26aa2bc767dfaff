/*
 * Prints without asserting the application class and host context, then the launcher activity from
 * the launch intent driven to resumed. It then lists what was registered with Runtime and
 * activated in TypeManager along the way.
 */
package welmetix

import android.app.Activity
import mono.MonoPackageManager
import mono.android.Runtime
import mono.android.TypeManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start: the manifest's application and launcher activity, run to resumed under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name} (${app.packageName}), host context: ${MonoPackageManager.context?.javaClass?.name}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        println("launcher activity: ${activity.javaClass.name}, resumed: ${activity.isResumed}")
        Runtime.registered.forEach { println("registered with the host: ${it[0]} -> ${(it[1] as Class<*>).name}") }
        TypeManager.activated.forEach { println("managed peer activated: ${it[0]} (${it[1]}) for ${it[2]?.javaClass?.name}") }
    }
}
