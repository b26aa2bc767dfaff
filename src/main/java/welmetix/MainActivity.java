/*
 * Activity tied to a managed .NET type: the static block registers the class with
 * mono.android.Runtime, each constructor has TypeManager create the paired managed object, and
 * refList keeps added Java objects reachable for the runtime's collector.
 */
package welmetix;

public class MainActivity
	extends crc6488302ad6e9e4df1a.MauiAppCompatActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("PPG.PPGAC.MobileApp.ColorPoc.MainActivity, PPG.PPGAC.MobileApp.ColorPoc", MainActivity.class, __md_methods);
	}


	public MainActivity ()
	{
		super ();
		// When a subclass such as ShareService is being built, this check fails and the subclass
		// activates its own managed type instead, so one Java object never gets two managed peers.
		if (getClass () == MainActivity.class) {
			mono.android.TypeManager.Activate ("PPG.PPGAC.MobileApp.ColorPoc.MainActivity, PPG.PPGAC.MobileApp.ColorPoc", "", this, new java.lang.Object[] {  });
		}
	}

	public MainActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == MainActivity.class) {
			mono.android.TypeManager.Activate ("PPG.PPGAC.MobileApp.ColorPoc.MainActivity, PPG.PPGAC.MobileApp.ColorPoc", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
		}
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
