/*
 * WebView client whose page and SSL callbacks are handled in .NET code: the static block registers
 * three native methods by name and JNI signature, each override forwards its arguments unchanged
 * to its native counterpart, and refList keeps referenced objects reachable for the runtime's
 * collector.
 */
package norvaro;

public class CustomWebViewClient
	extends android.webkit.WebViewClient
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each entry is the native name, the JNI signature and the managed handler getter,
		// separated by colons and ended by a newline; e.g. n_onPageFinished takes a WebView and a
		// String and returns void, written (Landroid/webkit/WebView;Ljava/lang/String;)V.
		__md_methods = 
			"n_onReceivedSslError:(Landroid/webkit/WebView;Landroid/webkit/SslErrorHandler;Landroid/net/http/SslError;)V:GetOnReceivedSslError_Landroid_webkit_WebView_Landroid_webkit_SslErrorHandler_Landroid_net_http_SslError_Handler\n" +
			"n_onPageStarted:(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V:GetOnPageStarted_Landroid_webkit_WebView_Ljava_lang_String_Landroid_graphics_Bitmap_Handler\n" +
			"n_onPageFinished:(Landroid/webkit/WebView;Ljava/lang/String;)V:GetOnPageFinished_Landroid_webkit_WebView_Ljava_lang_String_Handler\n" +
			"";
		mono.android.Runtime.register ("PPG.PPGAC.MobileApp.ColorPoc.Platforms.Android.Handlers.CustomWebViewClient, PPG.PPGAC.MobileApp.ColorPoc", CustomWebViewClient.class, __md_methods);
	}


	public CustomWebViewClient ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass can activate its own managed
		// type instead.
		if (getClass () == CustomWebViewClient.class) {
			mono.android.TypeManager.Activate ("PPG.PPGAC.MobileApp.ColorPoc.Platforms.Android.Handlers.CustomWebViewClient, PPG.PPGAC.MobileApp.ColorPoc", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onReceivedSslError (android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error)
	{
		// The base WebViewClient implementation is not called here; how the handler is resolved is
		// left entirely to the native side.
		n_onReceivedSslError (view, handler, error);
	}

	private native void n_onReceivedSslError (android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error);


	@Override
	public void onPageStarted (android.webkit.WebView view, java.lang.String url, android.graphics.Bitmap favicon)
	{
		n_onPageStarted (view, url, favicon);
	}

	private native void n_onPageStarted (android.webkit.WebView view, java.lang.String url, android.graphics.Bitmap favicon);


	@Override
	public void onPageFinished (android.webkit.WebView view, java.lang.String url)
	{
		n_onPageFinished (view, url);
	}

	private native void n_onPageFinished (android.webkit.WebView view, java.lang.String url);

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
