/*
 * Relays the scanner's start and stop notifications to managed code. When the class loads, the two
 * native methods are registered with the runtime. Creating an instance activates the managed peer,
 * and the two callbacks pass the scanner to their native counterparts without any state of their
 * own.
 */
package mono.com.dalsatra.universalsdk;

public class IDeviceScanner_OnScannerStateChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dalsatra.universalsdk.IDeviceScanner.OnScannerStateChangeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Both entries share the same JNI signature, taking one scanner and returning void, and
		// differ only in method and handler names.
		__md_methods = 
			"n_onScannerStarted:(Lcom/dalsatra/universalsdk/IDeviceScanner;)V:GetOnScannerStarted_Lcom_dalsatra_universalsdk_IDeviceScanner_Handler:Com.Dalsatra.Universalsdk.IDeviceScanner/IOnScannerStateChangeListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"n_onScannerStopped:(Lcom/dalsatra/universalsdk/IDeviceScanner;)V:GetOnScannerStopped_Lcom_dalsatra_universalsdk_IDeviceScanner_Handler:Com.Dalsatra.Universalsdk.IDeviceScanner/IOnScannerStateChangeListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"";
		// Registration has to finish before any instance is used, because the native methods have
		// no body until the runtime binds them.
		mono.android.Runtime.register ("Com.Dalsatra.Universalsdk.IDeviceScanner+IOnScannerStateChangeListenerImplementor, PPG.PPGAC.Binding.Nix.Android", IDeviceScanner_OnScannerStateChangeListenerImplementor.class, __md_methods);
	}


	public IDeviceScanner_OnScannerStateChangeListenerImplementor ()
	{
		super ();
		// Skipped for subclasses, which keeps a derived type from being activated as this managed
		// type.
		if (getClass () == IDeviceScanner_OnScannerStateChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dalsatra.Universalsdk.IDeviceScanner+IOnScannerStateChangeListenerImplementor, PPG.PPGAC.Binding.Nix.Android", "", this, new java.lang.Object[] {  });
	}


	public void onScannerStarted (com.dalsatra.universalsdk.IDeviceScanner p0)
	{
		n_onScannerStarted (p0);
	}

	private native void n_onScannerStarted (com.dalsatra.universalsdk.IDeviceScanner p0);


	public void onScannerStopped (com.dalsatra.universalsdk.IDeviceScanner p0)
	{
		n_onScannerStopped (p0);
	}

	private native void n_onScannerStopped (com.dalsatra.universalsdk.IDeviceScanner p0);

	private java.util.ArrayList refList;
	/**
	 * Repeated adds of the same object are all kept, since the list is an ArrayList rather than a
	 * set.
	 */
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
