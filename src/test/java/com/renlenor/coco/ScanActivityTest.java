/*
 * Drives AppActivity and ScanActivity under Robolectric, with the camera view delivering, from its
 * own thread, the picture file named by the camera.image property. Each test sets that property
 * and launches the app through start(). It then taps the button or the zoom controls and waits,
 * idling the main looper, for the screen's answer. That answer is a red box over the preview, a
 * crop saved to the public pictures folder, the board copied into AppActivity.m_recoRenlenor, or
 * m_bScanFinished once the screen is left.
 */
package com.renlenor.coco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * Opaque red, in the RGBA order of preview frames.
     */
    private static final double[] RED = {255, 0, 0, 255};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppActivity app;
    private ActivityController<ScanActivity> scan;

    /** Launches the app as its launcher does, the camera showing the picture file. */
    private ScanActivity start(String picture) {
        // Set before the launch, so that the camera's first frames already read this file.
        System.setProperty("camera.image", picture);
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // ScanActivity is built from the intent that AppActivity.onCreate started, as on a device.
        scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return scan.get();
    }

    @After
    public void stopCamera() {
        if (scan != null)
            scan.destroy();
    }

    private String picture(Mat mat) throws Exception {
        // Numbering by the folder's file count gives each picture in a test its own name.
        String path = folder.newFile("picture" + folder.getRoot().list().length + ".png").getPath();
        Highgui.imwrite(path, mat);
        return path;
    }

    /** Turns the camera to another picture, between a pause and a resume of the screen. */
    private void showPicture(Mat mat) throws Exception {
        // The camera view reports a picture's size only when it starts delivering frames, so a
        // picture of another size is swapped in while the screen is paused.
        scan.pause();
        System.setProperty("camera.image", picture(mat));
        scan.resume();
    }

    private static Mat plain(int cols, int rows) {
        return new Mat(rows, cols, CvType.CV_8UC3, new Scalar(170, 170, 170));
    }

    private static File savedCrop() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "scanweiqi.png");
    }

    private void click(int zoomControls, String button, int times) {
        // ZoomControls holds its buttons under the platform's own ids, which are looked up here by
        // name.
        int id = Resources.getSystem().getIdentifier(button, "id", "android");
        for (int i = 0; i < times; i++)
            scan.get().findViewById(zoomControls).findViewById(id).performClick();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds; idling the main looper runs whatever the
        // screen has posted to the main thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The next frame the camera view shows, as ScanActivity returns it. */
    private static Mat nextPreview(final ScanActivity activity) throws InterruptedException {
        // Wraps the activity's own listener so that every frame it returns is also queued here;
        // the poll waits up to 10 seconds for the camera thread.
        final BlockingQueue<Mat> frames = new LinkedBlockingQueue<>();
        CameraBridgeViewBase camera = activity.findViewById(R.id.tutorial1_activity_java_surface_view);
        camera.setCvCameraViewListener(new CvCameraViewListener2() {
            public void onCameraViewStarted(int width, int height) {
                activity.onCameraViewStarted(width, height);
            }

            public void onCameraViewStopped() {
                activity.onCameraViewStopped();
            }

            public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
                Mat frame = activity.onCameraFrame(inputFrame);
                frames.add(frame);
                return frame;
            }
        });
        Mat frame = frames.poll(10, TimeUnit.SECONDS);
        assertNotNull(frame);
        return frame;
    }

    /** Red at the middle of each side of the box (left,top)-(right,bottom). */
    private static void assertRedBox(Mat frame, int left, int top, int right, int bottom) {
        assertArrayEquals(RED, frame.get(top, (left + right) / 2), 0);
        assertArrayEquals(RED, frame.get(bottom, (left + right) / 2), 0);
        assertArrayEquals(RED, frame.get((top + bottom) / 2, left), 0);
        assertArrayEquals(RED, frame.get((top + bottom) / 2, right), 0);
    }

    private static void assertPictureIn(Mat frame, Mat picture, Rect rect) {
        // A norm of 0 means the region matches the camera picture pixel for pixel.
        assertEquals(0, Core.norm(frame.submat(rect), picture.submat(rect)), 0);
    }

    @Test
    public void launchingTheAppOpensTheScanScreen() {
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        // onCreate both publishes the activity as the shared context and creates the board that
        // ScanActivity fills.
        assertSame(app, AppActivity.getContext());
        assertNotNull(app.m_recoRenlenor);
    }

    @Test
    public void previewShowsARedBoxAroundTheSquareOfTheFrame() throws Exception {
        assumeTrue(OpenCVLoader.initDebug());
        Mat landscape = new Mat(480, 640, CvType.CV_8UC3);
        Core.randu(landscape, 0, 200);
        ScanActivity activity = start(picture(landscape));
        Mat frame = nextPreview(activity);
        // The frame comes back in RGBA, so the picture is converted the same way before pixels are
        // compared.
        Imgproc.cvtColor(landscape, landscape, Imgproc.COLOR_BGR2RGBA);
        // For 640 x 480 the square's side is 480 - 2 * 10 = 460, centred: left (640 - 460) / 2 =
        // 90, right 550, top 10, bottom 470.
        assertRedBox(frame, 90, 10, 550, 470);
        // Strips a few pixels clear of the box's lines, both outside and inside it, must be
        // untouched.
        assertPictureIn(frame, landscape, new Rect(0, 0, 88, 480));
        assertPictureIn(frame, landscape, new Rect(93, 13, 455, 455));
        assertPictureIn(frame, landscape, new Rect(553, 0, 87, 480));

        // A portrait frame: the square at the top.
        showPicture(plain(480, 640));
        frame = nextPreview(activity);
        // For 480 x 640 the same 460 square keeps 10 pixels from the left, right and top edges.
        assertRedBox(frame, 10, 10, 470, 470);
    }

    @Test
    public void zoomControlsShrinkTheCropWithinLimitsUntilRecognising() throws Exception {
        assumeTrue(OpenCVLoader.initDebug());
        // The file doesn't exist, so no frame arrives until the property is set after the tap.
        ScanActivity activity = start(folder.getRoot() + "/none.png");
        click(R.id.zoomControls1, "zoomIn", 1);
        // The controls get more clicks than they should take; the clicks after the tap come while
        // the read is still waiting for a frame.
        click(R.id.zoomControls1, "zoomOut", 10);
        click(R.id.zoomControls2, "zoomOut", 60);
        Button button = activity.findViewById(R.id.button1);
        button.performClick();
        click(R.id.zoomControls1, "zoomOut", 10);
        click(R.id.zoomControls2, "zoomIn", 10);

        System.setProperty("camera.image", picture(plain(640, 480)));
        waitFor(() -> "开始识别".equals(button.getText().toString()));
        Mat crop = Highgui.imread(savedCrop().getPath());
        // From a 640 x 480 frame, the crop these clicks should leave is 414 x 230.
        assertEquals(414, crop.cols());
        assertEquals(230, crop.rows());
    }

    @Test
    public void tapReadsTheBoardInTheBoxOrLetsTheUserTryAgain() throws Exception {
        assumeTrue(OpenCVLoader.initDebug());
        ScanActivity activity = start(picture(plain(1280, 720)));
        Button button = activity.findViewById(R.id.button1);
        assertEquals("开始识别", button.getText().toString());
        button.performClick();
        // The label changes at once on the tap and goes back when the read ends.
        assertEquals("识别中...", button.getText().toString());
        waitFor(() -> "开始识别".equals(button.getText().toString()));
        // A plain picture has no board, so the screen stays open for another try.
        assertFalse(activity.isFinishing());

        // The board in the centred square of a 1280 x 720 frame, (290,10)-(990,710).
        showPicture(Boards.draw(1280, 720, 9, 76, 290 + 46, 10 + 46, RecoRenlenorTest.STONES));
        // The board is drawn offset by (290, 10), the corner of the 700 square centred in 1280 x
        // 720, so the crop matches RecoRenlenorTest's 700 x 700 picture and must read the same
        // stones.
        button.performClick();
        waitFor(activity::isFinishing);
        // The screen closes as the system closes it, which stops the camera.
        scan.pause().stop();
        assertEquals(700, Highgui.imread(savedCrop().getPath()).cols());
        assertEquals(RecoRenlenorTest.STONES_READ, RecoRenlenorTest.stones(app.m_recoRenlenor));
        assertTrue(app.m_recoRenlenor.m_bScanSuccess);
        assertTrue(app.m_bScanFinished);
    }

    @Test
    public void leavingTheScanScreenByBackMarksTheScanFinished() throws Exception {
        ScanActivity activity = start(folder.getRoot() + "/none.png");
        assertFalse(app.m_bScanFinished);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // With a missing picture the camera stays silent; the flag is checked only after pause and
        // stop, once the screen has been left.
        scan.pause().stop();
        assertTrue(app.m_bScanFinished);
    }
}
