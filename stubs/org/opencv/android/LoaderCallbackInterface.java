/* Stand-in for OpenCV's Android helpers (not in Debian's OpenCV): the loader's status callback. */
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
