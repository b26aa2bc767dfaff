/*
 * Hands device-scan callbacks from the scanner SDK to a managed .NET type. The static block
 * registers the two native n_ methods with the Mono runtime. The constructors activate the
 * matching managed peer. Each listener callback passes its arguments unchanged to its native
 * counterpart. refList keeps Java objects reachable for as long as this peer lives.
 */
package valdetia;

public class NixConnector
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dalsatra.universalsdk.IDeviceScanner.OnDeviceFoundListener
{
	public static final String __md_methods;
	static {
		// Each line pairs a native method name and its JNI signature with the managed handler
		// getter and invoker type that register binds it to. Running this in the static
		// initializer ensures binding happens before any callback can reach n_onScanFailed or
		// n_onScanResult.
		__md_methods = 
			"n_onScanFailed:(Lcom/dalsatra/universalsdk/IDeviceScanner;I)V:GetOnScanFailed_Lcom_dalsatra_universalsdk_IDeviceScanner_IHandler:Com.Dalsatra.Universalsdk.IDeviceScanner/IOnDeviceFoundListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"n_onScanResult:(Lcom/dalsatra/universalsdk/IDeviceScanner;Lcom/dalsatra/universalsdk/IDeviceCompat;)V:GetOnScanResult_Lcom_dalsatra_universalsdk_IDeviceScanner_Lcom_dalsatra_universalsdk_IDeviceCompat_Handler:Com.Dalsatra.Universalsdk.IDeviceScanner/IOnDeviceFoundListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"";
		mono.android.Runtime.register ("PPG.PPGAC.MobileApp.ColorPoc.Droid.DependencyServices.NixConnector, PPG.PPGAC.MobileApp.ColorPoc", NixConnector.class, __md_methods);
	}


	public NixConnector ()
	{
		super ();
		// The exact-class check skips activation when a subclass is being built, so that subclass
		// activates its own managed type instead.
		if (getClass () == NixConnector.class)
			mono.android.TypeManager.Activate ("PPG.PPGAC.MobileApp.ColorPoc.Droid.DependencyServices.NixConnector, PPG.PPGAC.MobileApp.ColorPoc", "", this, new java.lang.Object[] {  });
	}


	public NixConnector (android.content.Context p0)
	{
		super ();
		if (getClass () == NixConnector.class)
			mono.android.TypeManager.Activate ("PPG.PPGAC.MobileApp.ColorPoc.Droid.DependencyServices.NixConnector, PPG.PPGAC.MobileApp.ColorPoc", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
	}


	public void onScanFailed (com.dalsatra.universalsdk.IDeviceScanner p0, int p1)
	{
		n_onScanFailed (p0, p1);
	}

	private native void n_onScanFailed (com.dalsatra.universalsdk.IDeviceScanner p0, int p1);


	public void onScanResult (com.dalsatra.universalsdk.IDeviceScanner p0, com.dalsatra.universalsdk.IDeviceCompat p1)
	{
		n_onScanResult (p0, p1);
	}

	private native void n_onScanResult (com.dalsatra.universalsdk.IDeviceScanner p0, com.dalsatra.universalsdk.IDeviceCompat p1);

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily on the first call, and adding the same object twice stores it
	 * twice.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * If no reference was ever added, the list is still null and nothing happens.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
