/* Stand-in for the .NET MAUI/Mono host: records each wrapper class that registers its managed type. */
package mono.android;

import java.util.ArrayList;
import java.util.List;

public final class Runtime {
	/** One entry per call: { managed type, Java class, method list }. */
	public static final List<Object[]> registered = new ArrayList<> ();

	public static synchronized void register (String managedType, Class<?> cls, String methods)
	{
		registered.add (new Object[] { managedType, cls, methods });
	}
}
