/*
 * Forwards the SDK's device state callbacks from Java to managed code. Loading the class registers
 * its four native methods with the Mono Android runtime. The constructor creates the matching
 * managed object, and each public callback passes its arguments unchanged to its native
 * counterpart. A reference list keeps extra Java objects reachable for as long as this peer holds
 * them.
 */
package mono.com.dalsatra.universalsdk;

public class IDeviceCompat_OnDeviceStateChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dalsatra.universalsdk.IDeviceCompat.OnDeviceStateChangeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry holds four colon-separated parts: a native method name, its JNI
		// signature, the managed handler getter, and the invoker type with its assembly. The
		// trailing empty string only closes the concatenation.
		__md_methods = 
			"n_onBatteryStateChanged:(Lcom/dalsatra/universalsdk/IDeviceCompat;I)V:GetOnBatteryStateChanged_Lcom_dalsatra_universalsdk_IDeviceCompat_IHandler:Com.Dalsatra.Universalsdk.IDeviceCompat/IOnDeviceStateChangeListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"n_onConnected:(Lcom/dalsatra/universalsdk/IDeviceCompat;)V:GetOnConnected_Lcom_dalsatra_universalsdk_IDeviceCompat_Handler:Com.Dalsatra.Universalsdk.IDeviceCompat/IOnDeviceStateChangeListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"n_onDisconnected:(Lcom/dalsatra/universalsdk/IDeviceCompat;Lcom/dalsatra/universalsdk/DeviceStatus;)V:GetOnDisconnected_Lcom_dalsatra_universalsdk_IDeviceCompat_Lcom_dalsatra_universalsdk_DeviceStatus_Handler:Com.Dalsatra.Universalsdk.IDeviceCompat/IOnDeviceStateChangeListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"n_onExtPowerStateChanged:(Lcom/dalsatra/universalsdk/IDeviceCompat;Z)V:GetOnExtPowerStateChanged_Lcom_dalsatra_universalsdk_IDeviceCompat_ZHandler:Com.Dalsatra.Universalsdk.IDeviceCompat/IOnDeviceStateChangeListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"";
		// Runs once, when the class loads and before any instance exists, so the native methods
		// are bound before any callback can reach them.
		mono.android.Runtime.register ("Com.Dalsatra.Universalsdk.IDeviceCompat+IOnDeviceStateChangeListenerImplementor, PPG.PPGAC.Binding.Nix.Android", IDeviceCompat_OnDeviceStateChangeListenerImplementor.class, __md_methods);
	}


	public IDeviceCompat_OnDeviceStateChangeListenerImplementor ()
	{
		super ();
		// Because of the exact-class test, subclasses skip this activation and do not get
		// activated as this managed type. A direct instance gets a managed peer built with no
		// constructor arguments.
		if (getClass () == IDeviceCompat_OnDeviceStateChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dalsatra.Universalsdk.IDeviceCompat+IOnDeviceStateChangeListenerImplementor, PPG.PPGAC.Binding.Nix.Android", "", this, new java.lang.Object[] {  });
	}


	public void onBatteryStateChanged (com.dalsatra.universalsdk.IDeviceCompat p0, int p1)
	{
		// The int and the device come from the SDK's listener and are passed as they are, so any
		// range checks happen on the managed side.
		n_onBatteryStateChanged (p0, p1);
	}

	private native void n_onBatteryStateChanged (com.dalsatra.universalsdk.IDeviceCompat p0, int p1);


	public void onConnected (com.dalsatra.universalsdk.IDeviceCompat p0)
	{
		n_onConnected (p0);
	}

	private native void n_onConnected (com.dalsatra.universalsdk.IDeviceCompat p0);


	public void onDisconnected (com.dalsatra.universalsdk.IDeviceCompat p0, com.dalsatra.universalsdk.DeviceStatus p1)
	{
		n_onDisconnected (p0, p1);
	}

	private native void n_onDisconnected (com.dalsatra.universalsdk.IDeviceCompat p0, com.dalsatra.universalsdk.DeviceStatus p1);


	public void onExtPowerStateChanged (com.dalsatra.universalsdk.IDeviceCompat p0, boolean p1)
	{
		n_onExtPowerStateChanged (p0, p1);
	}

	private native void n_onExtPowerStateChanged (com.dalsatra.universalsdk.IDeviceCompat p0, boolean p1);

	/**
	 * Created on first add and afterwards only cleared, never set back to null. Objects held here
	 * stay reachable from Java until the clear call.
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
