/* Stand-in for OpenCV's Android helpers (not in Debian's OpenCV): loads Debian's OpenCV Java library. */
package org.opencv.android;

import android.content.Context;
import org.opencv.core.Core;

public final class OpenCVLoader {
    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /** There is no OpenCV Manager here: the library is loaded directly and the callback hears the result. */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        boolean loaded = initDebug();
        callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
