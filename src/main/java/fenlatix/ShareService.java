/*
 * MainActivity subclass tied to its own managed type: it registers under its own name and, when
 * built directly, activates that type, while MainActivity's exact-class checks skip, so only one
 * managed peer is created.
 */
package fenlatix;

public class ShareService
	extends welmetix.MainActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("PPG.PPGAC.MobileApp.ColorPoc.Services.ShareService, PPG.PPGAC.MobileApp.ColorPoc", ShareService.class, __md_methods);
	}


	public ShareService ()
	{
		super ();
		if (getClass () == ShareService.class) {
			mono.android.TypeManager.Activate ("PPG.PPGAC.MobileApp.ColorPoc.Services.ShareService, PPG.PPGAC.MobileApp.ColorPoc", "", this, new java.lang.Object[] {  });
		}
	}

	public ShareService (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == ShareService.class) {
			// "System.Int32, System.Private.CoreLib" names the managed constructor's parameter
			// type, matched by passing contentLayoutId as the single argument.
			mono.android.TypeManager.Activate ("PPG.PPGAC.MobileApp.ColorPoc.Services.ShareService, PPG.PPGAC.MobileApp.ColorPoc", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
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
