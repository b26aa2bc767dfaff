/* Stand-in for the .NET MAUI/Mono host: keeps the application context the app hands it. */
package mono;

import android.content.Context;

public final class MonoPackageManager {
	public static Context context;

	public static void setContext (Context context)
	{
		MonoPackageManager.context = context;
	}
}
