/*
 * Stand-in for OpenCV's Android loader: OpenCV 2.4's Android SDK is not served, so this loads
 * the natives of the served OpenCV 2.4 package (org.openpnp:opencv) instead.
 */
package org.opencv.android;

public class OpenCVLoader
{
    /** Loads OpenCV's natives; false where they can't be loaded. */
    public static boolean initDebug()
    {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
