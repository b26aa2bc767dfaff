/* Stand-in for OpenCV's Android helpers (not in Debian's OpenCV): a loader callback that finishes on failure. */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV loading failed, status " + status);
            finish();
        }
    }

    /** Ends the calling activity when OpenCV cannot be loaded. */
    public void finish() {
        if (mAppContext instanceof android.app.Activity)
            ((android.app.Activity) mAppContext).finish();
    }
}
