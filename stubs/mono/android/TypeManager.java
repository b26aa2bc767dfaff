/* Stand-in for the .NET MAUI/Mono host: records each managed peer a wrapper asks to activate. */
package mono.android;

import java.util.ArrayList;
import java.util.List;

public final class TypeManager {
	/** One entry per call: { managed type, constructor signature, Java instance, arguments }. */
	public static final List<Object[]> activated = new ArrayList<> ();

	public static synchronized void Activate (String type, String ctorSig, Object instance, Object[] args)
	{
		activated.add (new Object[] { type, ctorSig, instance, args });
	}
}
