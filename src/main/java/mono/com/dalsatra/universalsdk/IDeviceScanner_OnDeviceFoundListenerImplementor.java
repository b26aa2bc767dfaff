/*
 * Bridges the SDK scanner's device-found callbacks into managed code. Class loading registers the
 * two native methods. Construction activates a managed peer, and both scan callbacks forward
 * straight to native methods that the runtime binds to managed handlers.
 */
package mono.com.dalsatra.universalsdk;

public class IDeviceScanner_OnDeviceFoundListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dalsatra.universalsdk.IDeviceScanner.OnDeviceFoundListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Lists onScanFailed with its int argument and onScanResult carrying the discovered
		// device, in the same colon-separated entry format the runtime reads.
		__md_methods = 
			"n_onScanFailed:(Lcom/dalsatra/universalsdk/IDeviceScanner;I)V:GetOnScanFailed_Lcom_dalsatra_universalsdk_IDeviceScanner_IHandler:Com.Dalsatra.Universalsdk.IDeviceScanner/IOnDeviceFoundListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"n_onScanResult:(Lcom/dalsatra/universalsdk/IDeviceScanner;Lcom/dalsatra/universalsdk/IDeviceCompat;)V:GetOnScanResult_Lcom_dalsatra_universalsdk_IDeviceScanner_Lcom_dalsatra_universalsdk_IDeviceCompat_Handler:Com.Dalsatra.Universalsdk.IDeviceScanner/IOnDeviceFoundListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Dalsatra.Universalsdk.IDeviceScanner+IOnDeviceFoundListenerImplementor, PPG.PPGAC.Binding.Nix.Android", IDeviceScanner_OnDeviceFoundListenerImplementor.class, __md_methods);
	}


	public IDeviceScanner_OnDeviceFoundListenerImplementor ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass instance does not also create
		// this managed type.
		if (getClass () == IDeviceScanner_OnDeviceFoundListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dalsatra.Universalsdk.IDeviceScanner+IOnDeviceFoundListenerImplementor, PPG.PPGAC.Binding.Nix.Android", "", this, new java.lang.Object[] {  });
	}


	public void onScanFailed (com.dalsatra.universalsdk.IDeviceScanner p0, int p1)
	{
		n_onScanFailed (p0, p1);
	}

	private native void n_onScanFailed (com.dalsatra.universalsdk.IDeviceScanner p0, int p1);


	public void onScanResult (com.dalsatra.universalsdk.IDeviceScanner p0, com.dalsatra.universalsdk.IDeviceCompat p1)
	{
		// Each discovered device arrives here one call at a time. Nothing is collected or filtered
		// before the native call.
		n_onScanResult (p0, p1);
	}

	private native void n_onScanResult (com.dalsatra.universalsdk.IDeviceScanner p0, com.dalsatra.universalsdk.IDeviceCompat p1);

	/**
	 * Lazily created, so peers that never receive references allocate no list.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
