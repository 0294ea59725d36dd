/*
 * Shows an OpenCV camera preview in landscape full screen and draws a red guide rectangle over
 * each frame, and the rectangle's width and height can each be shrunk to between half and all of a
 * centred square using two zoom controls. Pressing the button sets m_bRecognizing, which the
 * camera callback reads on the next frame. That frame's grayscale crop is written to the public
 * pictures directory and passed to the recogniser held by AppActivity. Success finishes the
 * activity; failure clears the flag and posts a button-label refresh to the UI thread. onStop then
 * marks the scan as finished on AppActivity.
 */
package com.renlenor.coco;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ZoomControls;

import java.io.File;

import org.cocos2dx.cpp.AppActivity;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.highgui.Highgui;

public class ScanActivity extends Activity implements CvCameraViewListener2
{
    private static final String TAG = "OCVSample::Activity";

    private CameraBridgeViewBase mOpenCvCameraView;
    /**
     * Set by the button on the UI thread and cleared in onCameraFrame on the camera thread; while
     * true, the zoom controls are ignored.
     */
    private boolean m_bRecognizing = false;
    /**
     * Percent of the guide square's width kept, held between 50 and 100 by the zoom handlers;
     * m_iScaleY does the same for height.
     */
    private int m_iScaleX = 100;
    private int m_iScaleY = 100;

    /**
     * Bound to the looper of the thread that constructs the activity, so posted runnables run
     * where views may be touched.
     */
    final Handler cwjHandler = new Handler();
    final Runnable mUpdateResults = new Runnable() {
        @Override
        public void run() {
            ShowButtonText();
        }
    };    
    
    public ScanActivity() 
    {
        Log.i(TAG, "Instantiated new " + this.getClass());
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "called onCreate");
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.activity_scan);
  
        mOpenCvCameraView = (CameraBridgeViewBase) findViewById(R.id.tutorial1_activity_java_surface_view);
        mOpenCvCameraView.setVisibility(SurfaceView.VISIBLE);
        mOpenCvCameraView.setCvCameraViewListener(this);
        
        Button	Btn1 = (Button) findViewById( R.id.button1 );
    	Btn1.setOnClickListener( new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				if (!m_bRecognizing)
				{
					// Ignoring repeat presses while a recognition is pending keeps a single
					// attempt active at a time.
					m_bRecognizing = true;
					ShowButtonText();
				}
			}
		} );
     
    	ZoomControls zoom1 = (ZoomControls) findViewById(R.id.zoomControls1);
    	zoom1.setOnZoomInClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				if (!m_bRecognizing)
					if (m_iScaleX < 100)
						m_iScaleX++;
			}
		});
    	zoom1.setOnZoomOutClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				if (!m_bRecognizing)
					if (m_iScaleX > 50)
						m_iScaleX--;
			}
		});
    	
    	ZoomControls zoom2 = (ZoomControls) findViewById(R.id.zoomControls2); 
    	zoom2.setOnZoomInClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				if (!m_bRecognizing)
					if (m_iScaleY < 100)
						m_iScaleY++;
			}
		});
    	zoom2.setOnZoomOutClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				if (!m_bRecognizing)
					if (m_iScaleY > 50)
						m_iScaleY--;
			}
		});
    }
    
    private void ShowButtonText()
    {
    	Button	Btn1 = (Button) findViewById( R.id.button1 );    	
    	Btn1.setText(m_bRecognizing ? "识别中..." : "开始识别");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The camera view is only enabled once the OpenCV native libraries load; on failure the
        // preview stays blank.
        if (OpenCVLoader.initDebug()) {
			Log.e("haha", "OpenCVLoader.initDebug success");
	        mOpenCvCameraView.enableView();
		}
		else {
			Log.e("haha", "OpenCVLoader.initDebug fail");
		}
    }    
    
    public void onDestroy()
    {
        super.onDestroy();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    public void onCameraViewStarted(int width, int height)
    {
    }

    public void onCameraViewStopped()
    {
    }

    public Mat onCameraFrame(CvCameraViewFrame inputFrame)
    {
    	Mat matColor = inputFrame.rgba();
    	int iSpace = 10;
    	Point pt1, pt2;
    	// In portrait-shaped frames the square is the frame width minus the margin, anchored at
    	// the top-left.
    	if (matColor.rows() >= matColor.cols()) {
    		pt1 = new Point(iSpace, iSpace);
    		pt2 = new Point(matColor.cols() - iSpace, matColor.cols() - iSpace);
    	}
    	else {
    		// 取画面中央的正方形区域
    		pt1 = new Point((matColor.cols() - matColor.rows()) / 2 + iSpace, iSpace);
    		// For a 640x480 frame: pt1 = (80+10, 10) = (90, 10) and pt2 = (320+240-10, 470) =
    		// (550, 470).
    		pt2 = new Point((matColor.cols() + matColor.rows()) / 2 - iSpace, matColor.rows() - iSpace);
    	}
    	
    	double X = pt2.x - pt1.x;
    	double Y = pt2.y - pt1.y;
    	// Each side moves inward by half the trimmed share, keeping the box centred: with X = 460
    	// and m_iScaleX = 80, the offset is 20*460/200 = 46, so x runs from 136 to 504.
    	pt1.x += (100 - m_iScaleX) * X / 200;
    	pt1.y += (100 - m_iScaleY) * Y / 200;
    	pt2.x -= (100 - m_iScaleX) * X / 200;
    	pt2.y -= (100 - m_iScaleY) * Y / 200;
    	
    	Rect rect = new Rect(pt1, pt2);
    	
    	if (m_bRecognizing) {
	        // The crop uses the same rectangle that is drawn, so the saved image matches what the
	        // user framed.
	        Mat matGray = inputFrame.gray().submat(rect);
	        
	    	File path = Environment.getExternalStoragePublicDirectory(
	    			Environment.DIRECTORY_PICTURES);
	    	String filename = "scanweiqi.png";
	    	// Each attempt overwrites the same file.
	    	filename = new File(path, filename).toString();
	    	Boolean bSave = Highgui.imwrite(filename, matGray);
	    	Log.i(TAG, "imwrite:" + bSave.toString());
	    	if (((AppActivity) AppActivity.getContext()).m_recoRenlenor.RecoMat(matGray)) {
	    		
	    		finish();
	    	}
	    	else {
	    		m_bRecognizing = false;
	    		// This callback runs on the camera thread, so the button text is refreshed through
	    		// the handler rather than directly.
	    		cwjHandler.post(mUpdateResults);
	    	}		    	
	    } 
    	// The outline is drawn after cropping, so it appears only in the preview and never in the
    	// grayscale image passed on.
    	Core.rectangle(matColor, pt1, pt2, new Scalar(255, 0, 0, 255), 3);
    	return matColor;    	
    }
    
    protected void onStop() {
    	Log.i(TAG, "onStop");
    	super.onStop();
    	((AppActivity) AppActivity.getContext()).m_bScanFinished = true;
    }
}
