/*
 * Drives MainActivity's camera screen under Robolectric with fake preview frames and touches,
 * covering permissions, back presses, capture to files, the timer, the controls, a busy camera,
 * orientation and JPEG sizing. MainActivity keeps its camera, flags and settings in statics that
 * outlive each test's activity, so setUp resets the capture flags and the camera before every
 * test. Most tests call launch, which starts the activity and hands the preview a working surface.
 * frame() then pushes one grey NV21 frame through the camera's preview callback and advances the
 * main looper by the capture delay, so each call while capturing adds one saved frame. touch and
 * click idle the looper after the event, so posted work has run before the next assertion.
 */
package com.caltavia.gifcam;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread, so a frame's conversion and save finish inside
        // frame() and the counter and file list are current when asserted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity.isCapturing = false;
        MainActivity.isRecording = false;
        // A new process: no camera left open by an earlier screen
        ReflectionHelpers.setStaticField(MainActivity.class, "camera", null);
    }

    /**
     * Host.device(true) gives a device on which the preview is added at launch (the permission
     * test uses false); startPreview then supplies the surface the camera needs.
     */
    private void launch() throws Exception {
        app = Host.device(true);
        activity = Host.launch(app).get();
        startPreview();
    }

    /**
     * The display surface comes up and the system tells the preview, as the device does;
     * Robolectric's own holder has no surface.
     */
    private void startPreview() {
        CameraPreview preview = (CameraPreview) ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        // The same fake holder is stored in the preview's holder field and passed to both
        // callbacks; each getSurface call returns a new Surface on a fresh texture.
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(false));
            }
        };
        ReflectionHelpers.setField(preview, "holder", holder);
        preview.surfaceCreated(holder);
        // surfaceChanged follows surfaceCreated as it does on a device; 640 by 480 is the reported
        // surface size, not the camera's preview size.
        preview.surfaceChanged(holder, ImageFormat.NV21, 640, 480);
    }

    private static Camera camera() {
        // Reading the private static field gives whichever camera the activity holds now,
        // including after a switch or a reopen.
        return ReflectionHelpers.getStaticField(MainActivity.class, "camera");
    }

    /** The camera hands one preview frame to the app, then the capture delay passes. */
    private static void frame() {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // The buffer matches the current preview size: NV21 needs width*height luma bytes plus
        // half as many for chroma, so 640 by 480 needs 307200 + 153600 = 460800 bytes. Filling it
        // with 128 makes a flat mid-grey frame.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        shadowOf(camera()).invokePreviewCallback(nv21);
        // Advancing by fpsDelay runs whatever the activity posted for that delay after the frame,
        // so the next call starts one capture interval later.
        ShadowLooper.idleMainLooper(MainActivity.fpsDelay, TimeUnit.MILLISECONDS);
    }

    private void touch(int id, int action) {
        View view = activity.findViewById(id);
        // Down and up both carry the current uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling 500 ms runs anything the click posted with a delay of up to that long.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void asksForPermissionThenOpensCameraOrSaysDenied() throws Exception {
        // With device(false) the activity asks for permissions, so no preview exists before an
        // answer arrives.
        app = Host.device(false);
        ActivityController<MainActivity> controller = Host.launch(app);
        activity = controller.get();
        ViewGroup previewFrame = activity.findViewById(R.id.camera_preview);
        assertEquals(0, previewFrame.getChildCount());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));

        // One grant and one denial count as denied: the denied toast appears and still no preview
        // is added.
        activity.onRequestPermissionsResult(26, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.camera_access_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(0, previewFrame.getChildCount());
        // The dialog closing resumes the screen, which does not ask again
        ReflectionHelpers.setField(shadowOf(activity), "lastRequestedPermission", null);
        activity.onPause();
        activity.onResume();
        // The shadow's record was cleared first, so this null proves that onResume made no new
        // request rather than finding the earlier one.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The shadow app is granted the permissions as well as the answer reporting both granted,
        // so any check the activity makes agrees with the answer; the preview then appears.
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(26, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(previewFrame.getChildAt(0) instanceof CameraPreview);
    }

    @Test
    public void secondBackPressWithinTwoSecondsLeaves() throws Exception {
        launch();
        activity.onBackPressed();
        assertEquals(app.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 2.1 s of looper time lets the warning window run out, so the next press warns again
        // instead of leaving, and the press right after it finishes the activity.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void holdingCaptureSavesFramesAndReleaseOpensEditorWithThem() throws Exception {
        launch();
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        // Three frames while the button is held make the counter read 3; releasing then starts the
        // editor.
        for (int i = 0; i < 3; i++) {
            frame();
        }
        assertEquals("3", ((TextView) activity.findViewById(R.id.counter_txt)).getText().toString());
        touch(R.id.button_capture, MotionEvent.ACTION_UP);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConvertToGif.class.getName(), started.getComponent().getClassName());
        List<String> names = new ArrayList<>();
        // Frames are saved as zero-padded numbered JPEGs (001.jpg upward) in a folder named
        // tempData, and frameKeys lists their paths in capture order.
        for (String path : MainActivity.frameKeys) {
            assertEquals("tempData", new File(path).getParentFile().getName());
            names.add(new File(path).getName());
        }
        assertEquals(Arrays.asList("001.jpg", "002.jpg", "003.jpg"), names);
        // Under the launch defaults a saved frame is 1280 pixels wide; the JPEG test at the end
        // shows how the size follows from quality and orientation.
        assertEquals(1280, BitmapFactory.decodeFile(MainActivity.frameKeys.get(0)).getWidth());
    }

    @Test
    public void releaseAfterTwoFramesOpensNothingAndTheCapStopsCapture() throws Exception {
        launch();
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        frame();
        frame();
        // Two frames are too few, so releasing opens no editor.
        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Pause and resume give a fresh preview, which needs a surface again.
        activity.onPause();
        activity.onResume();
        startPreview();
        // With the cap at 3, capture stops by itself on the third frame and the editor opens
        // without a release; the fourth frame adds nothing, so three keys remain.
        MainActivity.maxFrameCount = 3;
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        for (int i = 0; i < 4; i++) {
            frame();
        }
        assertFalse(MainActivity.isCapturing);
        assertEquals(3, MainActivity.frameKeys.size());
        assertEquals(ConvertToGif.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timerCyclesAndCountsDownBeforeCapturingToTheCap() throws Exception {
        launch();
        // Three clicks bring the mode round to off and a fourth to the 3 second timer, whose name
        // shows in infoTxt.
        click(R.id.timerModeBtn);
        click(R.id.timerModeBtn);
        click(R.id.timerModeBtn);
        assertEquals(app.getString(R.string.timer_off), ((TextView) activity.findViewById(R.id.infoTxt)).getText());
        click(R.id.timerModeBtn);
        assertEquals(app.getString(R.string.timer_3sec), ((TextView) activity.findViewById(R.id.infoTxt)).getText());

        MainActivity.maxFrameCount = 3;
        // In timer mode a press and release starts a countdown in infoTxt instead of capturing: 3
        // at once, 2 after one second.
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        assertEquals("3", ((TextView) activity.findViewById(R.id.infoTxt)).getText());
        assertFalse(MainActivity.isCapturing);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("2", ((TextView) activity.findViewById(R.id.infoTxt)).getText());
        // A second press during the countdown starts it over, still one number a second
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        // 1.5 s after the restart the text reads 2 (3 at the restart, 2 at one second) and nothing
        // is captured yet.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("2", ((TextView) activity.findViewById(R.id.infoTxt)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoTxt).getVisibility());
        assertFalse(MainActivity.isCapturing);
        // Another 1.5 s makes 3 s since the restart, so the countdown ends and capture begins;
        // three frames then reach the cap of 3 and the editor opens.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(MainActivity.isCapturing);
        for (int i = 0; i < 3; i++) {
            frame();
        }
        assertEquals(ConvertToGif.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controlsDriveFlashEffectsGifModeCameraAndFocus() throws Exception {
        launch();
        // Flash is forced off on the shared parameters first, so the first effect1 click is known
        // to turn the torch on and the second to turn it off.
        MainActivity.cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        click(R.id.effect1);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        click(R.id.effect1);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

        // The supported colour effects are replaced with three values and copied into the
        // activity's list; two effect2 clicks then leave mono set on the camera.
        MainActivity.cameraParameters.set("effect-values", "none,mono,sepia");
        activity.colorEffects = MainActivity.cameraParameters.getSupportedColorEffects();
        click(R.id.effect2);
        click(R.id.effect2);
        assertEquals("mono", camera().getParameters().getColorEffect());

        boolean mode = MainActivity.isBackNForth;
        click(R.id.effect3gif);
        // The old value is the default passed to getBoolean, so the check fails if effect3gif
        // wrote nothing to the saveddata preferences.
        assertEquals(!mode, app.getSharedPreferences("saveddata", Context.MODE_PRIVATE).getBoolean("isBackNForth", mode));

        View oldPreview = ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        // Switching cameras saves isFrontCam as true and puts a new preview view in place of the
        // old one.
        click(R.id.button_switch);
        assertTrue(app.getSharedPreferences("saveddata", Context.MODE_PRIVATE).getBoolean("isFrontCam", false));
        assertNotSame(oldPreview, ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0));

        MainActivity.cameraParameters.set("focus-mode-values", "auto");
        MainActivity.cameraParameters.set("max-num-metering-areas", "1");
        View previewFrame = activity.findViewById(R.id.camera_preview);
        // The frame is laid out at 640 by 480 so that the tap at its centre, 320 by 240, lands
        // inside it.
        previewFrame.layout(0, 0, 640, 480);
        previewFrame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 320, 240, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.focusimage).getVisibility());
        // With auto focus and one metering area advertised, the tap shows the focus marker and
        // puts exactly one focus area on the camera.
        assertEquals(1, camera().getParameters().getFocusAreas().size());
    }

    @Test
    public void singleCameraDeviceHidesTheSwitchButton() throws Exception {
        app = Host.device(true);
        // Only one camera is registered, so the switch button is gone while the preview still
        // opens.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        activity = Host.launch(app).get();
        assertEquals(View.GONE, activity.findViewById(R.id.button_switch).getVisibility());
        assertTrue(((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void cameraHeldElsewhereOpensOnResumeAndPreviewsAtTheChosenSize() throws Exception {
        app = Host.device(true);
        // Clearing the static parameters ensures nothing left by an earlier test stands in for a
        // camera that never opened.
        MainActivity.cameraParameters = null;
        DeviceCamera.heldByAnotherApp = true;
        try {
            activity = Host.launch(app).get();
            // With no camera open, flash, switch and capture do nothing: capturing stays off and
            // no preview is added.
            click(R.id.effect1);
            click(R.id.button_switch);
            touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
            assertFalse(MainActivity.isCapturing);
            assertEquals(0, ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildCount());
        } finally {
            // Cleared in finally so a failed assertion cannot leave every later open throwing.
            DeviceCamera.heldByAnotherApp = false;
        }
        // Once the camera is free, a pause and resume opens it and capture works.
        activity.onPause();
        activity.onResume();
        assertTrue(((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        assertTrue(MainActivity.isCapturing);

        // Under DeviceCamera a change counts only after setParameters, so the offered preview
        // sizes are written back before a new preview starts; offered 640x480 and 1280x720, it
        // picks the size 720 high.
        Camera.Parameters sizes = camera().getParameters();
        sizes.set("preview-size-values", "640x480,1280x720");
        camera().setParameters(sizes);
        new CameraPreview(activity, camera()).surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder());
        assertEquals(720, camera().getParameters().getPreviewSize().height);
    }

    @Test
    public void orientationSectorsTurnTheUiButNotWhileCapturing() throws Exception {
        // An accelerometer must exist before launch, since OrientationEventListener stays disabled
        // on a device without one.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        launch();
        // The sensor listens only while the screen is shown
        activity.onPause();
        // mEnabled is the listener's own flag, read by reflection: off after pause, on again after
        // resume.
        assertFalse(ReflectionHelpers.<Boolean>getField(activity.orientationListener, "mEnabled"));
        activity.onResume();
        assertTrue(ReflectionHelpers.<Boolean>getField(activity.orientationListener, "mEnabled"));
        // Each pair is a raw angle and the rotation expected from it: 100 gives 90, 200 gives 180,
        // 270 gives 90, and 10 gives 0.
        int[][] sectors = {{100, 90}, {200, 180}, {270, 90}, {10, 0}};
        for (int[] sector : sectors) {
            activity.handleOrientationChange(sector[0]);
            assertEquals(sector[1], MainActivity.rotationDegrees);
        }
        assertFalse(MainActivity.isPortrait);
        MainActivity.isCapturing = true;
        // While capturing a new angle is ignored and the last rotation, 0, stays; once capture
        // stops, 200 maps to 180 again.
        activity.handleOrientationChange(100);
        assertEquals(0, MainActivity.rotationDegrees);
        MainActivity.isCapturing = false;
        activity.handleOrientationChange(200);
        assertEquals(180, MainActivity.rotationDegrees);
    }

    @Test
    public void jpegIsScaledToTheQualityWithEvenSidesTurnedAndMirrored() {
        // No activity is launched; ConvertToJpeg runs directly and takes its settings from the
        // MainActivity statics set for each case.
        Host.device(true);
        MainActivity.tempDataFolder = "tempData";
        int[][] cases = {
                // quality, width, height, portrait, degrees, front, expected width, expected height
                {1, 640, 360, 0, 0, 0, 720, 406},
                {0, 480, 640, 0, 0, 0, 384, 512},
                {3, 320, 240, 1, 90, 0, 1440, 1920},
                {0, 320, 240, 1, 90, 1, 384, 512},
        };
        // Worked case one: quality 1 turns a 640x360 landscape frame 720 wide, so the height is
        // 720*360/640 = 405, raised to the even 406. In the third case portrait at 90 degrees
        // swaps the sides, so a 320x240 frame comes out 1440 wide and 1920 high.
        for (int[] c : cases) {
            MainActivity.quality = c[0];
            MainActivity.previewSize = ReflectionHelpers.callConstructor(Camera.Size.class,
                    ReflectionHelpers.ClassParameter.from(Camera.class, null),
                    ReflectionHelpers.ClassParameter.from(int.class, c[1]),
                    ReflectionHelpers.ClassParameter.from(int.class, c[2]));
            MainActivity.isPortrait = c[3] == 1;
            MainActivity.rotationDegrees = c[4];
            MainActivity.isFrontCam = c[5] == 1;
            byte[] nv21 = new byte[c[1] * c[2] * 3 / 2];
            // Calling doInBackground directly writes the file synchronously and returns its path.
            String path = new ConvertToJpeg().doInBackground(new YuvImage(nv21, ImageFormat.NV21, c[1], c[2], null));
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Only the bounds are decoded, which is enough to read the saved size.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, size);
            assertArrayEquals(new int[]{c[6], c[7]}, new int[]{size.outWidth, size.outHeight});
        }
        // isFrontCam is static, so the front camera from the last case is switched off again for
        // later tests.
        MainActivity.isFrontCam = false;
    }
}
