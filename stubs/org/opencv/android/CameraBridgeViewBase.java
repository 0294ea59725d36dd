/*
 * Stand-in for OpenCV's Android camera view and the phone's camera, which a device alone has.
 * Enabled, it delivers frames as a camera would, from its own thread: each frame is the picture
 * file named by the system property camera.image, read anew every time, until it is disabled.
 */
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class CameraBridgeViewBase extends SurfaceView
{
    public interface CvCameraViewListener2
    {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame
    {
        Mat rgba();

        Mat gray();
    }

    private CvCameraViewListener2 mListener;
    private Thread mThread;
    private volatile boolean mStopThread;

    public CameraBridgeViewBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener)
    {
        mListener = listener;
    }

    public synchronized void enableView()
    {
        if (mThread != null)
            return;
        mStopThread = false;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                deliverFrames();
            }
        });
        mThread.start();
    }

    public synchronized void disableView()
    {
        if (mThread == null)
            return;
        mStopThread = true;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
        mListener.onCameraViewStopped();
    }

    private static Mat converted(Mat mat, int code)
    {
        Mat result = new Mat();
        Imgproc.cvtColor(mat, result, code);
        return result;
    }

    private void deliverFrames()
    {
        boolean bStarted = false;
        while (!mStopThread) {
            // A picture that can't be read yet gives no frame, like a camera still starting.
            final Mat matBgr = Highgui.imread(System.getProperty("camera.image", ""));
            if (!matBgr.empty()) {
                if (!bStarted) {
                    mListener.onCameraViewStarted(matBgr.cols(), matBgr.rows());
                    bStarted = true;
                }
                mListener.onCameraFrame(new CvCameraViewFrame() {
                    @Override
                    public Mat rgba() {
                        return converted(matBgr, Imgproc.COLOR_BGR2RGBA);
                    }

                    @Override
                    public Mat gray() {
                        return converted(matBgr, Imgproc.COLOR_BGR2GRAY);
                    }
                });
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
