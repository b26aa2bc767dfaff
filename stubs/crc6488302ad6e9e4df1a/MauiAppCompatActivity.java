/* Stand-in for the .NET MAUI host's activity base class: a plain Activity that shows the layout it is given. */
package crc6488302ad6e9e4df1a;

import android.os.Bundle;

public class MauiAppCompatActivity extends android.app.Activity {
	private final int contentLayoutId;

	public MauiAppCompatActivity ()
	{
		this (0);
	}

	public MauiAppCompatActivity (int contentLayoutId)
	{
		this.contentLayoutId = contentLayoutId;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		if (contentLayoutId != 0)
			setContentView (contentLayoutId);
	}
}
