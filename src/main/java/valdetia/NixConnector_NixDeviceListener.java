/*
 * Receives command results and device state changes (connection, disconnection, battery level,
 * external power) and passes each one to a native method backed by a managed listener type. The
 * static block binds five n_ methods before any instance exists. Instances are activated as
 * managed peers, and the second constructor passes the owning NixConnector through as its
 * argument. None of the callbacks does any work in Java: every argument, including the result Map,
 * reaches managed code as received. refList holds Java objects the runtime asks this peer to keep
 * alive.
 */
package valdetia;

public class NixConnector_NixDeviceListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dalsatra.universalsdk.OnDeviceResultListener,
		com.dalsatra.universalsdk.IDeviceCompat.OnDeviceStateChangeListener
{
	public static final String __md_methods;
	static {
		// The "+" in the registered type name below marks the managed listener as nested inside
		// NixConnector's managed type. Every line here must match a native declaration further
		// down by name and JNI signature, because that pair is what the runtime binds.
		__md_methods = 
			"n_onDeviceResult:(Lcom/dalsatra/universalsdk/CommandStatus;Ljava/util/Map;)V:GetOnDeviceResult_Lcom_dalsatra_universalsdk_CommandStatus_Ljava_util_Map_Handler:Com.Dalsatra.Universalsdk.IOnDeviceResultListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"n_onBatteryStateChanged:(Lcom/dalsatra/universalsdk/IDeviceCompat;I)V:GetOnBatteryStateChanged_Lcom_dalsatra_universalsdk_IDeviceCompat_IHandler:Com.Dalsatra.Universalsdk.IDeviceCompat/IOnDeviceStateChangeListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"n_onConnected:(Lcom/dalsatra/universalsdk/IDeviceCompat;)V:GetOnConnected_Lcom_dalsatra_universalsdk_IDeviceCompat_Handler:Com.Dalsatra.Universalsdk.IDeviceCompat/IOnDeviceStateChangeListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"n_onDisconnected:(Lcom/dalsatra/universalsdk/IDeviceCompat;Lcom/dalsatra/universalsdk/DeviceStatus;)V:GetOnDisconnected_Lcom_dalsatra_universalsdk_IDeviceCompat_Lcom_dalsatra_universalsdk_DeviceStatus_Handler:Com.Dalsatra.Universalsdk.IDeviceCompat/IOnDeviceStateChangeListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"n_onExtPowerStateChanged:(Lcom/dalsatra/universalsdk/IDeviceCompat;Z)V:GetOnExtPowerStateChanged_Lcom_dalsatra_universalsdk_IDeviceCompat_ZHandler:Com.Dalsatra.Universalsdk.IDeviceCompat/IOnDeviceStateChangeListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"";
		mono.android.Runtime.register ("PPG.PPGAC.MobileApp.ColorPoc.Droid.DependencyServices.NixConnector+NixDeviceListener, PPG.PPGAC.MobileApp.ColorPoc", NixConnector_NixDeviceListener.class, __md_methods);
	}


	public NixConnector_NixDeviceListener ()
	{
		super ();
		// Activation happens only when the object is exactly this class, which leaves subclasses
		// free to activate their own managed type.
		if (getClass () == NixConnector_NixDeviceListener.class)
			mono.android.TypeManager.Activate ("PPG.PPGAC.MobileApp.ColorPoc.Droid.DependencyServices.NixConnector+NixDeviceListener, PPG.PPGAC.MobileApp.ColorPoc", "", this, new java.lang.Object[] {  });
	}


	public NixConnector_NixDeviceListener (valdetia.NixConnector p0)
	{
		super ();
		// The second Activate argument names the managed constructor's parameter type, so p0
		// crosses over as the managed NixConnector peer. The empty string in the no-argument
		// constructor selects the parameterless constructor instead.
		if (getClass () == NixConnector_NixDeviceListener.class)
			mono.android.TypeManager.Activate ("PPG.PPGAC.MobileApp.ColorPoc.Droid.DependencyServices.NixConnector+NixDeviceListener, PPG.PPGAC.MobileApp.ColorPoc", "PPG.PPGAC.MobileApp.ColorPoc.Droid.DependencyServices.NixConnector, PPG.PPGAC.MobileApp.ColorPoc", this, new java.lang.Object[] { p0 });
	}


	/**
	 * The Map is raw and untyped, so its keys and value types are whatever the SDK supplies. This
	 * method neither checks nor copies it.
	 */
	public void onDeviceResult (com.dalsatra.universalsdk.CommandStatus p0, java.util.Map p1)
	{
		n_onDeviceResult (p0, p1);
	}

	private native void n_onDeviceResult (com.dalsatra.universalsdk.CommandStatus p0, java.util.Map p1);


	public void onBatteryStateChanged (com.dalsatra.universalsdk.IDeviceCompat p0, int p1)
	{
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

	private java.util.ArrayList refList;
	/**
	 * The list is built on first use, keeps duplicates, and holds each object until
	 * monodroidClearReferences empties it.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// The null check makes clearing before any add a no-op.
		if (refList != null)
			refList.clear ();
	}
}
