/*
 * Activity whose onCreate(Bundle, PersistableBundle) and onResume bodies run in a managed type
 * registered in the static block. The Java methods only forward each call to its native
 * counterpart.
 */
package valmebex;

public class SplashActivity
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;Landroid/os/PersistableBundle;)V:GetOnCreate_Landroid_os_Bundle_Landroid_os_PersistableBundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"";
		mono.android.Runtime.register ("PPG.PPGAC.MobileApp.ColorPoc.AndroidMaui.SplashActivity, PPG.PPGAC.MobileApp.ColorPoc", SplashActivity.class, __md_methods);
	}


	public SplashActivity ()
	{
		super ();
		if (getClass () == SplashActivity.class)
			mono.android.TypeManager.Activate ("PPG.PPGAC.MobileApp.ColorPoc.AndroidMaui.SplashActivity, PPG.PPGAC.MobileApp.ColorPoc", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Only the overload taking a PersistableBundle is overridden, so the one-argument onCreate
	 * stays Activity's own; the manifest declares the activity persistable, so the system calls
	 * this one.
	 */
	public void onCreate (android.os.Bundle p0, android.os.PersistableBundle p1)
	{
		n_onCreate (p0, p1);
	}

	private native void n_onCreate (android.os.Bundle p0, android.os.PersistableBundle p1);


	/**
	 * Calling super.onResume is left to the managed handler, and Android requires that call to
	 * happen during onResume.
	 */
	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();

	private java.util.ArrayList refList;
	/**
	 * The runtime uses this to keep objects reachable from the activity, and the list is allocated
	 * only on first use.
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
