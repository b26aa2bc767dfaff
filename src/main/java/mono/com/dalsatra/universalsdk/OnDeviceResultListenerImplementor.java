/*
 * Passes command results from the SDK's result listener to managed code. The static block
 * registers the single native method, the constructor activates the managed peer, and
 * onDeviceResult forwards the status and the result map as they arrive.
 */
package mono.com.dalsatra.universalsdk;

public class OnDeviceResultListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dalsatra.universalsdk.OnDeviceResultListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// One entry only: the native result method, with a status and a raw Map, and its handler
		// on the result listener invoker.
		__md_methods = 
			"n_onDeviceResult:(Lcom/dalsatra/universalsdk/CommandStatus;Ljava/util/Map;)V:GetOnDeviceResult_Lcom_dalsatra_universalsdk_CommandStatus_Ljava_util_Map_Handler:Com.Dalsatra.Universalsdk.IOnDeviceResultListenerInvoker, PPG.PPGAC.Binding.Nix.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Dalsatra.Universalsdk.IOnDeviceResultListenerImplementor, PPG.PPGAC.Binding.Nix.Android", OnDeviceResultListenerImplementor.class, __md_methods);
	}


	public OnDeviceResultListenerImplementor ()
	{
		super ();
		// Only a direct instance of this class triggers activation here.
		if (getClass () == OnDeviceResultListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dalsatra.Universalsdk.IOnDeviceResultListenerImplementor, PPG.PPGAC.Binding.Nix.Android", "", this, new java.lang.Object[] {  });
	}


	public void onDeviceResult (com.dalsatra.universalsdk.CommandStatus p0, java.util.Map p1)
	{
		// The Map is passed untyped, and no copy is made before the native call.
		n_onDeviceResult (p0, p1);
	}

	private native void n_onDeviceResult (com.dalsatra.universalsdk.CommandStatus p0, java.util.Map p1);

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
