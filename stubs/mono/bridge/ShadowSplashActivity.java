/*
 * Stand-in for the .NET MAUI/Mono host's bridge: the managed onResume handler of SplashActivity is
 * the one that calls the base onResume, so this Robolectric shadow makes that call for it.
 */
package mono.bridge;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(valmebex.SplashActivity.class)
public class ShadowSplashActivity extends ShadowActivity {
	@RealObject Activity real;

	@Implementation
	protected void n_onResume ()
	{
		reflector (ActivityReflector.class, real).onResume ();
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct void onResume ();
	}
}
