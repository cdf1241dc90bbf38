/*
 * Runs a camera preview and records a burst of preview frames that later become an animated GIF.
 * Each preview buffer reaching the static capturePreviewFrame is throttled by fpsDelay, wrapped as
 * a YuvImage, passed to ConvertToJpeg and counted. onFrameSaved gathers the saved keys and, once
 * every captured frame is saved and capture has stopped, dismisses the progress dialog and starts
 * ConvertToGif. The camera, its shared Parameters object, the counters and the capture flags are
 * static, so the static callbacks can reach them. Settings sit in the "saveddata" preferences, and
 * the camera must be open before the orientation, focus, flash or colour-effect calls do anything.
 */
package com.caltavia.gifcam;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements Camera.AutoFocusCallback {


    boolean backPressedOnce = false;
    /**
     * toggleTimerMode cycles this 0, 1, 2, 0; only mode 0 lets releasing the capture button stop
     * recording.
     */
    int timerMode = 0;//0 = off, 1 = 3sec, 2 = 10 sec
    Handler timerHandler;  //timer mode
    Runnable timerRunnable;
    /**
     * timerSeconds is copied into countdown on each capture press, and timerRunnable counts
     * countdown down once a second.
     */
    int timerSeconds = 5, countdown = 5;
    List<String> colorEffects;
    OrientationEventListener orientationListener;
    /**
     * Holds the code passed to setOrientation: 1 portrait, 2 reverse portrait, 3 landscape, 4
     * reverse landscape, or -1 before any code is chosen.
     */
    private int currentOrientation = -1;

    /**
     * Both rotation animations use fill-after (set in onCreate), so the buttons stay in their
     * rotated pose once the animation ends.
     */
    Animation rotateAnimation, rotateReverseAnimation, infoTextAnimation;//animation
    FrameLayout.LayoutParams previewLayoutParams;

    Runnable hideInfoRunnable;
    Handler infoHandler;
    AspectFrameLayout previewFrame;

    /**
     * Measured in the camera's -1000..1000 focus space, so 300 is 15% of the 2000-unit span.
     */
    int focusRectSize = 150 * 2;//size of the focus area

    ImageView focusImage;
    static String TAG = "MainActivity";
    /**
     * Gets one entry per frame reported to onFrameSaved, and its size is the saved-frame count;
     * onCreate recreates it and onResume clears it.
     */
    public static List<String> frameKeys;
    /**
     * Refreshed from the camera parameters on every captured frame.
     */
    public static Camera.Size previewSize;



    /**
     * These views are static so the static onFrameSaved and capturePreviewFrame can update them;
     * they are bound in initCamera or initButtons.
     */
    static ImageView captureButton;
    static ImageView switchButton;
    static ImageView settingButton;
    static ImageView galleryButton;
    /**
     * Set to the activity in onCreate; the static methods use it to load drawables and start
     * activities.
     */
    static Context context;
    static TextView counterText, infoText;

    static boolean isFrontCam = false;  //is using front Cam ? true = front cam, false = back cam (Default)


    /**
     * One Parameters object shared by every setter; each change is made here and then pushed with
     * camera.setParameters. It stays null until getCameraInstance succeeds.
     */
    static Camera.Parameters cameraParameters;

    public static int rotationDegrees = 90;  //preview rotation in degrees

    /**
     * True while the shutter is held, or from the end of a timer countdown until the frame limit
     * is reached.
     */
    public static boolean isCapturing = false; //is MainBtn being pressed?


    /**
     * 1000 / 15 is integer division, giving 66 ms; loadPreferences may replace both values.
     */
    public static int fpsDelay = 1000 / 15, gifFpsDelay = 1000 / 15;   //frame delay in ms for capture and GIF (15 FPS Default)

    public static int cinemagraphFormat = 0;
    /**
     * Gate shared by capturePreviewFrame and delayNextFrame: false for fpsDelay ms after each
     * accepted frame.
     */
    static boolean isFrameReady = true;
    static boolean isFullVersion = false;

    public static int launchCount = 0;//launch count
    public static boolean isPortrait = true; //isPortrait? true = portrait (default), false = landscape
    /**
     * Set by capturePreviewFrame after the first accepted frame and cleared when GIF conversion
     * starts or the activity resumes; it also blocks orientation changes.
     */
    public static boolean isRecording = false;

    public static int quality = 2; //Quality, default 2

    public static boolean isBackNForth = true; //true = back n forth, false = forward only


    private CameraPreview preview;







    static int savedFrameCount = 0; //number of frames saved so far


    /**
     * capturedFrameCount counts frames handed to ConvertToJpeg, and tempDataIndex is reset to 0
     * whenever the temp folder is deleted.
     */
    public static int capturedFrameCount = 0, tempDataIndex = 0;
    public static String tempDataFolder="tempData";
    public static boolean watermark = true; //watermark






    /**
     * Replaced in loadPreferences by getFrameCount of the stored index.
     */
    static int maxFrameCount = 50; //frame count, default = 50

    /**
     * Non-cancelable spinner shown while captured frames are still being saved.
     */
    static ProgressDialog progressDialog;
    private static Camera camera;


    ImageView flashButton, colorEffectButton, gifModeButton, timerButton;

    /**
     * Maps the stored settings index to a frame limit: 0 gives 50, 1 gives 100, 2 gives 200, and
     * any other value, including a negative one, gives 300.
     */
    public static int getFrameCount(int index) {
        if (index == 0) return 50;
        else if (index == 1) return 100;
        else if (index == 2) return 200;
        else return 300;
    }

    /**
     * Plays the forward animation on the buttons for portrait and the reverse one for landscape,
     * while the two text views are turned directly with setRotation. Any exception is logged and
     * the buttons are bound again through initButtons.
     */
    private void rotateUi()//rotate UI
    {
        try {

            if (isPortrait)//Portrait
            {
                flashButton.startAnimation(rotateAnimation);
                colorEffectButton.startAnimation(rotateAnimation);
                gifModeButton.startAnimation(rotateAnimation);
                timerButton.startAnimation(rotateAnimation);
                counterText.setRotation(-90);
                infoText.setRotation(-90);
                settingButton.startAnimation(rotateAnimation);
                switchButton.startAnimation(rotateAnimation);
                galleryButton.startAnimation(rotateAnimation);
            } else {
                flashButton.startAnimation(rotateReverseAnimation);
                colorEffectButton.startAnimation(rotateReverseAnimation);
                gifModeButton.startAnimation(rotateReverseAnimation);
                timerButton.startAnimation(rotateReverseAnimation);
                counterText.setRotation(0);
                infoText.setRotation(0);
                settingButton.startAnimation(rotateReverseAnimation);
                switchButton.startAnimation(rotateReverseAnimation);
                galleryButton.startAnimation(rotateReverseAnimation);
            }
        } catch (Exception e)
        {
            Log.d(TAG, e.toString());
            initButtons();
        }

    }

    /**
     * Points tempDataFolder back at "tempData" and deletes Pictures/Cinemagraph/tempData.
     */
    private void deleteTempData()//delete temp data when pressing cam
    {
         tempDataFolder="tempData";
        File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Cinemagraph", tempDataFolder);
        if (myDir.exists())
        {
            // Deletes only when nothing has been captured yet, so pressing the shutter again
            // during a recording keeps the frames already stored.
            if(capturedFrameCount==0)
            {
                Log.d("MainActivity","Delete tempData (on button press)");
                tempDataIndex=0;
                deleteRecursive(myDir);
            }

        }
    }


    /**
     * Sends every degree reading to handleOrientationChange.
     */
    private void setupOrientationListener() {
        orientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                handleOrientationChange(orientation);
            }
        };

        // The listener is enabled only when the sensor can report orientation, although onResume
        // enables it again without this check.
        if (orientationListener.canDetectOrientation()) {
            Log.v(TAG, "Can detect orientation");
            orientationListener.enable();
        } else {
            Log.v(TAG, "Cannot detect orientation");
            orientationListener.disable();
        }
    }

    /**
     * The flag is flipped first because getCameraInstance reads isFrontCam to choose camera id 1
     * or the default one.
     */
    private void switchCamera() {
        isFrontCam = !isFrontCam;//switch true to false, vice versa

        // The old preview stops before release, and the new CameraPreview view replaces the old
        // one in the frame before sizing and starting.
        if (camera != null)
            camera.stopPreview();//stop preview
        // If the new camera cannot be opened the method returns early, and the flag change is not
        // written by saveFrontCam.
        releaseCamera();
        camera = getCameraInstance();    //get camera
        if (camera == null)
            return;
        preview = new CameraPreview(context, camera);  //connect preview to this surface
        previewFrame = findViewById(R.id.camera_preview);  //preview holder
        previewFrame.removeAllViews();//remove previous camera preview view
        previewFrame.addView(preview, previewLayoutParams);  //add camera preview
        adjustPreviewSize();

        camera.startPreview();   //show preview

        // The flash button is checked again because the other camera may have different flash
        // support.
        checkFlashSupport();

        saveFrontCam();

        focusImage.clearAnimation();
        focusImage.setVisibility(View.GONE);


    }

    /**
     * Stores the GIF playback mode so loadPreferences restores it on the next launch.
     */
    public void saveGifMode() {
        SharedPreferences.Editor sp = getSharedPreferences("saveddata", MODE_PRIVATE).edit();
        sp.putBoolean("isBackNForth", isBackNForth);
        sp.apply();
    }

    /**
     * Switches between the forward-only and back-and-forth modes, changing the icon, showing a
     * notice for 1500 ms and saving the choice.
     */
    private void toggleGifMode() {
        if (isBackNForth)//back n forth
        {
            isBackNForth = false;
            gifModeButton.setImageResource(R.drawable.ic_forward_white_48dp);
            showInfo(getResources().getString(R.string.gifmode_normal), 1500);
        } else {
            isBackNForth = true;
            gifModeButton.setImageResource(R.drawable.ic_forwardnback_white_48dp);
            showInfo(getResources().getString(R.string.gifmode_backnforth), 1500);
        }
        saveGifMode();

    }

    /**
     * Cycles off, 3 s, 10 s; when the mode goes back to off, timerSeconds returns to 3, but mode 0
     * never reads it.
     */
    private void toggleTimerMode() {
        if (timerMode == 0) {
            timerMode = 1;
            timerSeconds = 3;
            timerButton.setImageResource(R.drawable.ic_timer_3_white_36dp);
            showInfo(getResources().getString(R.string.timer_3sec), 1500);
        } else if (timerMode == 1) {
            timerMode = 2;
            timerSeconds = 10;
            timerButton.setImageResource(R.drawable.ic_timer_10_white_36dp);
            showInfo(getResources().getString(R.string.timer_10sec), 1500);
        } else if (timerMode == 2) {//back to 0
            timerMode = 0;
            timerSeconds = 3;
            timerButton.setImageResource(R.drawable.ic_timer_off_white_36dp);
            showInfo(getResources().getString(R.string.timer_off), 1500);

        }
    }

    /**
     * Sizes the preview holder to the display and to the camera preview's aspect ratio, and does
     * nothing until camera parameters exist.
     */
    private void adjustPreviewSize() {

        if (cameraParameters == null)
            return;
        Camera.Size previewSize = cameraParameters.getPreviewSize();  //preview size

        int swidth = previewSize.width;
        int sheight = previewSize.height;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        previewFrame.setDisplaySize(metrics.widthPixels, metrics.heightPixels);//set AspectFrame height and width
        // For example, a 1920x1080 preview gives 1920.0 / 1080 = 1.777...; the 1.0 factor keeps
        // the division from truncating to 1.
        previewFrame.setAspectRatio(1.0 * swidth / sheight, true);//set AspectFrame- adjust camera preview

    }

    /**
     * Deletes depth-first, so each directory is already empty when its own delete runs; a null
     * listFiles result counts as no children.
     */
    public void deleteRecursive(File myDir)//delete dir and file
    {
        if (myDir.isDirectory())
        {
            File[] children = myDir.listFiles();
            for (File child : children == null ? new File[0] : children) {
                deleteRecursive(child);
            }
        }
        // The result of delete is ignored, so an entry that cannot be removed is left in place
        // with no error.
        myDir.delete();

    }

    /**
     * Applies a new preview size to the shared parameters and pushes them to the camera; any
     * failure, including a missing camera, is only logged.
     */
    public static void setPreviewSize(Camera.Size size)    //set preview size
    {
        try {
            cameraParameters.setPreviewSize(size.width, size.height);
            camera.setParameters(cameraParameters);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

    }

    /**
     * Runs with a key for each saved frame, or with null when the shutter is released, so the
     * finish check happens in both cases.
     */
    public static void onFrameSaved(String key) {
        if (key != null)
            frameKeys.add(key);
        savedFrameCount = frameKeys.size();
        // Example: 10 captured, 10 saved and shutter up opens ConvertToGif; at the frame limit it
        // opens even while capture is still on. With 2 or fewer frames it does nothing; with
        // frames still unsaved after release it shows the progress dialog and clears the counter.
        if (savedFrameCount >= capturedFrameCount) {
            //all captured frames are saved
            if (capturedFrameCount > 2 && !isCapturing) {
                progressDialog.dismiss();
                isRecording = false;
                Intent intent = new Intent(context, ConvertToGif.class);
                context.startActivity(intent);
            } else if (capturedFrameCount >= maxFrameCount) {
                progressDialog.dismiss();

                isCapturing = false;
                captureButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_camera_normal)); //press camera btn to save data
                isRecording = false;
                //capture frames set, stop capturing, save the capped data
                Intent intent = new Intent(context, ConvertToGif.class);
                context.startActivity(intent);
            }
        } else if (capturedFrameCount > 2 && !isCapturing && !progressDialog.isShowing()) {
            //show progress dialog after capturing more than 2 frames
            progressDialog.show();
            counterText.setText("");
        }


    }

    /**
     * Clears any pending hide before posting a new one, so the newest message always stays for its
     * full duration.
     */
    private void showInfo(String text, int duration) {
        infoText.setVisibility(View.VISIBLE);
        infoText.setText(text);
        infoText.clearAnimation();
        infoText.startAnimation(infoTextAnimation);
        infoHandler.removeCallbacks(hideInfoRunnable);
        infoHandler.postDelayed(hideInfoRunnable, duration);
    }

    /**
     * The preview callback is cleared before release so no more frames arrive for a released
     * camera; camera becomes null, and onResume reopens a camera only in that case.
     */
    private void releaseCamera() {
        // stop and release camera
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            // Detaches the old preview view from its surface holder callbacks.
            preview.getHolder().removeCallback(preview);
        }
    }

    /**
     * Returns the left or top edge of a focus square of focusAreaSize centred on touchCoordinate,
     * kept inside -1000..1000. With size 300: 0 gives -150, 900 gives 700, -950 gives -1000.
     */
    private int clampFocusCoordinate(int touchCoordinate, int focusAreaSize) {
        int result;
        if (Math.abs(touchCoordinate) + focusAreaSize / 2 > 1000) {
            if (touchCoordinate > 0) {
                result = 1000 - focusAreaSize;
            } else {
                result = -1000;
            }
        } else {
            result = touchCoordinate - focusAreaSize / 2;
        }
        return result;
    }

    /**
     * Maps a touch in view pixels onto the camera's -1000..1000 focus space and builds a
     * focusRectSize square around it.
     */
    private Rect calculateFocusArea(float x, float y) //based on touched coordinate, create focus area
    {
        // Example: a frame 1080 wide touched at x = 540 gives 540 / 1080 * 2000 - 1000 = 0, so
        // left is -150 and right is 150.
        int left = clampFocusCoordinate((int) ((x / previewFrame.getWidth()) * 2000 - 1000), focusRectSize);
        int top = clampFocusCoordinate((int) ((y / previewFrame.getHeight()) * 2000 - 1000), focusRectSize);
        int right, bottom;

        // The clamped start keeps the whole square inside, so these caps do not shorten it.
        right = left + focusRectSize;
        if (right > 1000)
            right = 1000;
        bottom = top + focusRectSize;
        if (bottom > 1000)
            bottom = 1000;

        return new Rect(left, top, right, bottom);
    }

    /**
     * Uses the package manager's FEATURE_CAMERA flag.
     */
    private boolean checkCameraHardware(Context c) {
        if (c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera

            return true;
        } else {
            // no camera on this device
            return false;

        }
    }

    /**
     * Returns true only if the permission is already granted; otherwise it starts the system
     * request and returns false, and the answer arrives in onRequestPermissionsResult under the
     * same code.
     */
    private boolean hasPermission(int REQ_CODE) {
        switch (REQ_CODE) {
            // Code 25 covers storage only.
            case 25:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            25);
                    return false;
                } else {
                    return true;
                }

            // Code 26 checks only CAMERA, but also asks for storage in the same request.
            case 26:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            26);
                    return false;
                } else {
                    return true;
                }

            // Unknown codes return false without asking.
            default:
                return false;

        }

    }


    /**
     * A second back press within 2000 ms of the first one finishes the activity; the first press
     * shows a hint and arms the flag.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            finish();
            super.onBackPressed();
            return;
        }

        backPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();

        // Clears the flag after 2000 ms, so a late second press counts as a new first press.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Fits the preview to the new display metrics after a rotation or resize.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        adjustPreviewSize();

    }

    /**
     * Sets up the shared state and views, then opens the camera only when camera permission is
     * already granted. Preferences are loaded before initCamera because getCameraInstance reads
     * isFrontCam and the button setup reads isBackNForth.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before any static method that uses context to load resources or start
        // activities.
        context = this;

        // Resets the capture counters left in the static fields by an earlier instance of the
        // activity.
        capturedFrameCount = 0;
        tempDataIndex = 0;

        progressDialog = new ProgressDialog(context, R.style.MyLoadingTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        focusImage = findViewById(R.id.focusimage);

        infoTextAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.info_txt_anim);
        rotateAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.rotate_ui);
        rotateAnimation.setFillAfter(true);
        rotateReverseAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.rotate_ui_reverse);
        rotateReverseAnimation.setFillAfter(true);


        previewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        previewLayoutParams.gravity = Gravity.CENTER;

        infoHandler = new Handler();

        hideInfoRunnable = new Runnable() {
            @Override
            public void run() {
                infoText.setVisibility(View.INVISIBLE);
                infoText.clearAnimation();
            }
        };


        timerHandler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (countdown > 0) {
                    showInfo(countdown + "", 1000);
                    countdown--;
                    timerHandler.postDelayed(timerRunnable, 1000);
                } else {
                    timerHandler.removeCallbacks(timerRunnable);
                    isCapturing = true;
                    captureButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_camera_pressed));
                }

            }
        };


        // launchCount is read from preferences, incremented and then saved by saveLaunchCount;
        // while it is 3 or less, the help text is shown.
        loadPreferences();
        launchCount++;
        frameKeys = new ArrayList<>();

        colorEffects = new ArrayList<>();


        // The gallery button is bound here rather than in initCamera, so it works even before
        // camera permission is granted.
        galleryButton = findViewById(R.id.button_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });

        infoText = findViewById(R.id.infoTxt);

        // When permission is missing, the camera is opened later from onRequestPermissionsResult,
        // and the orientation is not set here.
        if (hasPermission(26)) {
            if (checkCameraHardware(this)) {
                initCamera();
                // Orientation code 3 starts the UI in landscape until the sensor reports another
                // orientation.
                setOrientation(3);//landscape
            }
        }



        saveLaunchCount();

        setupOrientationListener();


    }

    /**
     * Frees the camera as the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    /**
     * Releasing here lets other apps use the camera; onResume reopens it because camera is then
     * null.
     */
    @Override
    protected void onPause() {

        super.onPause();
        releaseCamera();
        orientationListener.disable();
    }

    /**
     * Code 25 needs no follow-up. For code 26 the camera opens only when every result is granted,
     * which onechecked tracks across the loop.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d("onReqPermissionResult", "reqCode = " + requestCode);
        switch (requestCode) {
            case 25:

                break;


            case 26: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    boolean onechecked = false;
                    // Each pass overwrites onechecked, so only the last result decides: camera
                    // granted and storage denied ends false and shows the toast.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults.length > 0
                                && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            onechecked = true;
                        } else {
                            onechecked = false;
                        }
                    }
                    if (onechecked) {
                        initCamera();
                    } else {
                        // permission denied
                        Toast.makeText(context, getResources().getString(R.string.camera_access_denied), Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
        }

    }

    /**
     * Reopens the camera when none is open, which means after onPause or after an earlier open
     * failed; on first launch onCreate has already opened it, so this block is skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        orientationListener.enable();

        // Only checked here: onCreate asks, so a denial is not asked again on every resume.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (checkCameraHardware(this)) {

                // Reopening starts a new session: the counter, the saved keys and the on-disk temp
                // frames are all cleared before the camera opens.
                if (camera == null)//if camera isnt running
                {
                    if (counterText != null)
                        counterText.setText("");
                    frameKeys.clear();
                    savedFrameCount = 0;

                    File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Cinemagraph", tempDataFolder);
                    if (myDir.exists()) {
                        Log.d("MainActivity","Delete tempData");
                        tempDataIndex = 0;
                        deleteRecursive(myDir);
                    }

                    capturedFrameCount = 0;
                    isRecording = false;

                    // A failed open returns early, leaving the preview holder empty.
                    camera = getCameraInstance(); // Create an instance of Camera
                    if (camera == null)
                        return;
                    preview = new CameraPreview(this, camera);
                    previewFrame = findViewById(R.id.camera_preview);  //preview holder
                    previewFrame.removeAllViews();//remove previous camera preview view
                    previewFrame.addView(preview, previewLayoutParams);  //add camera preview


                    adjustPreviewSize();


                    // The touch listener is set again because the preview holder is looked up
                    // afresh.
                    setupFocusTouch();

                }

            }
        }


    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    /**
     * Hides the focus ring before leaving, so it is not still shown when the user comes back.
     */
    public void openGallery() {
        focusImage.clearAnimation();
        focusImage.setVisibility(View.GONE);
        Intent intent = new Intent(this, GalleryActivity.class);
        startActivity(intent);
    }

    /**
     * Stores the incremented launch count.
     */
    public void saveLaunchCount() {
        SharedPreferences sp = getSharedPreferences("saveddata", MODE_PRIVATE);
        SharedPreferences.Editor ad = sp.edit();

        ad.putInt("launchCount", launchCount);
        ad.apply();
    }

    /**
     * Loads the saved settings into the static fields; each key falls back to its default when
     * missing.
     */
    public void loadPreferences() {
        SharedPreferences sp = getSharedPreferences("saveddata", Context.MODE_PRIVATE);

        launchCount = sp.getInt("launchCount", 0);
        isFullVersion = sp.getBoolean("isFullVersion", false);
        fpsDelay = sp.getInt("FPSdelay", 1000 / 15);

        gifFpsDelay = sp.getInt("GIFFPSdelay", 1000 / 15);
        quality = sp.getInt("quality", 2);
        watermark = sp.getBoolean("watermark", true);
        isBackNForth = sp.getBoolean("isBackNForth", true);
        isFrontCam = sp.getBoolean("isFrontCam", false);
        cinemagraphFormat = sp.getInt("cinemagraphFormat", 0);

        // The stored value is a settings index, not a count, so it goes through getFrameCount: a
        // missing key gives index 0, which gives 50 frames.
        maxFrameCount = 50;
        int frameInt = sp.getInt("frameCount", 0);
        maxFrameCount = getFrameCount(frameInt);    //frame count

    }

    /**
     * Stores the chosen camera so the next launch opens the same one.
     */
    public void saveFrontCam() {
        SharedPreferences sp = getSharedPreferences("saveddata", MODE_PRIVATE);
        SharedPreferences.Editor ad = sp.edit();

        ad.putBoolean("isFrontCam", isFrontCam);
        ad.apply();
    }

    /**
     * Applies an orientation code to the rotation value, the camera's "orientation" parameter and
     * the UI. It does nothing while no camera is open, so currentOrientation then keeps its old
     * value.
     */
    private void setOrientation(int orientation) {
        if (camera != null) {

            switch (orientation) {
                // Codes 1 and 2, and any unknown code, all give 90 degrees and portrait; only the
                // landscape codes differ, with 0 and 180 degrees.
                case 1://portrait
                default:
                    rotationDegrees = 90;
                    isPortrait = true;
                    cameraParameters.set("orientation", "portrait");
                    break;
                case 2://portrirate-reverse;
                    rotationDegrees = 90;
                    isPortrait = true;

                    cameraParameters.set("orientation", "portrait");
                    break;
                case 3://landscape
                    rotationDegrees = 0;
                    isPortrait = false;

                    cameraParameters.set("orientation", "landscape");
                    break;


                case 4://landscape-reverse
                    rotationDegrees = 180;
                    isPortrait = false;

                    cameraParameters.set("orientation", "landscape");

                    break;
            }


            // Recorded so handleOrientationChange can compare the next reading against it.
            currentOrientation = orientation;
            rotateUi();
            try {
                camera.setParameters(cameraParameters);
            } catch (RuntimeException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Returning true consumes the whole gesture, and only ACTION_DOWN starts a focus.
     */
    public void setupFocusTouch() {
        previewFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    Log.d(TAG, "OnTouch");
                    focusOnTouch(event);
                }

                return true;
            }
        });
    }

    /**
     * Focuses only when the camera supports auto focus and at least one metering area; the ring
     * view is moved under the finger, animated, and then focusCamera runs.
     */
    private void focusOnTouch(MotionEvent event) {

        if (camera != null) {
            if (cameraParameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_AUTO) &&
                    cameraParameters.getMaxNumMeteringAreas() > 0) {


                Rect focusRect = calculateFocusArea(event.getX(), event.getY());
                Log.d(TAG, "focusOnTouch " + focusRect.left + "," + focusRect.top + "," + focusRect.right + "," + focusRect.bottom);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) focusImage.getLayoutParams();


                // The ring is offset from the touch point by the size50 dimension, converted to
                // pixels.
                int focusAreaSize = (int) (getResources().getDimension(R.dimen.size50));

                layoutParams.topMargin = (int) event.getY() - focusAreaSize;
                layoutParams.leftMargin = (int) event.getX() - focusAreaSize;

                // Near the bottom edge the ring is raised by a further size50, so it is drawn
                // above the finger.
                if (event.getY() + focusAreaSize > previewFrame.getHeight())
                    layoutParams.topMargin = (int) event.getY() - focusAreaSize * 2;

                focusImage.setLayoutParams(layoutParams);

                focusImage.setVisibility(View.VISIBLE);
                focusImage.clearAnimation();
                focusImage.startAnimation(
                        AnimationUtils.loadAnimation(
                                context.getApplicationContext(),
                                R.anim.focus_rotation));


                // The ring stays visible until onAutoFocus or focusCamera hides it.
                focusCamera(focusRect);
            }
        }

    }


    /**
     * Switches to auto focus on a single area; onAutoFocus is called back when the attempt ends.
     * The focus mode stays AUTO afterwards rather than going back to continuous.
     */
    public void focusCamera(Rect focusRect)//focus camera
    {
        try {
            if (cameraParameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {

                // Cancels any focus still running, so the new area takes effect at once.
                camera.cancelAutoFocus();
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                // Camera.Area weights run from 1 to 1000; with only one area the weight has no
                // other area to be weighed against.
                focusAreas.add(new Camera.Area(focusRect, 800));

                cameraParameters.setFocusAreas(focusAreas);
                camera.setParameters(cameraParameters);
                camera.autoFocus(this);
            } else {
                focusImage.clearAnimation();
                focusImage.setVisibility(View.GONE);
            }

        } catch (Exception e)
        {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Hides the ring whether or not focus succeeded.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.d(TAG, "onAutoFocus " + success);
        focusImage.clearAnimation();
        focusImage.setVisibility(View.GONE);
    }



    /**
     * Turns one preview buffer into a queued JPEG conversion, at most once per fpsDelay, until
     * maxFrameCount frames have been accepted. Any exception is logged and the frame is dropped.
     */
    public static void capturePreviewFrame(byte[] data, Camera camera) {
        try {
            // Buffers arriving while the gate is closed are skipped; with a 30 fps preview and a
            // 66 ms delay, about every second or third buffer is used.
            if (isFrameReady)
            {
                if (capturedFrameCount < maxFrameCount)
                {
                    // The gate closes before the conversion work starts, so the next buffer is
                    // rejected even while this one is being handled.
                    delayNextFrame();
                    Camera.Parameters parameters = camera.getParameters();
                    previewSize = parameters.getPreviewSize();
                    YuvImage image = new YuvImage(data, parameters.getPreviewFormat(), previewSize.width, previewSize.height, null);
                    // The preview format is passed along so the YuvImage reads the buffer in the
                    // layout the camera really uses.
                    new ConvertToJpeg().execute(image);
                    capturedFrameCount++;
                    counterText.setText(capturedFrameCount + "");
                    isRecording = true;
                } else {
                    // At the limit, capture stops and the button shows its normal icon; the rest
                    // of the finishing work is done in onFrameSaved.
                    isCapturing = false;
                    captureButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_camera_normal)); //press camera btn to save data
                }

            }

        } catch (Exception e) {
            Log.d(TAG, "Error getingPreview: " + e.getMessage());
        }


    }

    /**
     * Reopens the frame gate after fpsDelay ms. new Handler() binds to the calling thread's
     * looper, so this must run on a thread that has one.
     */
    private static void delayNextFrame() {
        //prevent getting same preview
        isFrameReady = false;//Declaring that is not finished yet
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isFrameReady = true;//Setting value back to true to continue
            }
        }, fpsDelay);

    }


    /**
     * Steps the camera's colour effect to the next supported one, wrapping around at the end, and
     * shows its name for 1500 ms.
     */
    private void changeColorEffect() {


        try {
            int len = colorEffects.size(); //color effects len

            String value = cameraParameters.getColorEffect();     //get current effect value

            // indexOf returns -1 when the current effect is not in the list, and -1 + 1 selects
            // the first entry.
            int indexOfColorEffect = colorEffects.indexOf(value); // get index


            // Example: with [none, mono, sepia] and sepia current, index 2 >= 2 wraps to none. An
            // empty list makes this get(0) throw, and the outer catch logs it.
            if (indexOfColorEffect >= len - 1)//Exceeds array index
            {
                cameraParameters.setColorEffect(colorEffects.get(0));    //set to 0 index
                value = colorEffects.get(0);
            } else {
                cameraParameters.setColorEffect(colorEffects.get(indexOfColorEffect + 1));    //set to next index
                value = colorEffects.get(indexOfColorEffect + 1);
            }

            showInfo(value, 1500);

            try {
                camera.setParameters(cameraParameters);
            } catch (RuntimeException e) {
                Log.e(TAG, e.toString());
            }

        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

    }

    /**
     * Toggles only between torch and off; any other current mode is left as it is, although the
     * parameters are still pushed.
     */
    private void toggleFlash() {
        if (camera != null && cameraParameters.getSupportedFlashModes() != null) {

            String mode = cameraParameters.getFlashMode();    //camera flash mode


            Log.d("flash", "currentmode " + mode);

            if (mode.equals(Camera.Parameters.FLASH_MODE_TORCH))//toggle flashmode
            {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashButton.setImageResource(R.drawable.ic_flash_off_white_24dp);

            } else if (mode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                flashButton.setImageResource(R.drawable.ic_flash_on_white_24dp);

            }

            try {
                camera.setParameters(cameraParameters);
            } catch (RuntimeException e) {
                Log.e(TAG, e.toString());
            }
        }
    }


    /**
     * Returns null if opening fails; the error is only logged, and callers then make no preview.
     * Camera id 1 is used for the front camera whenever more than one camera exists.
     */
    public Camera getCameraInstance()
    {
        // Create an instance of Camera
        Camera cam = null;

        try {

            if (Camera.getNumberOfCameras() > 1) {
                //there is front camera in the device
                if (isFrontCam) {
                    cam = Camera.open(1);//front
                } else {
                    cam = Camera.open();//back
                }
            } else {
                //single camera device
                cam = Camera.open();//back
                // With a single camera the switch button is hidden, since there is nothing to
                // switch to.
                findViewById(R.id.button_switch).setVisibility(View.GONE);
            }

            cameraParameters = cam.getParameters();        //set camera parameters

            // Continuous picture focus is preferred when supported; a tap to focus later changes
            // the mode to AUTO.
            if (cameraParameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            // Kept in its own try so a rejected parameter set still returns the opened camera.
            try {
                cam.setParameters(cameraParameters);
            } catch (RuntimeException e) {
                Log.e(TAG, e.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return cam;
    }

    /**
     * Hides and disables the flash button when the camera lists no flash modes, and shows it at
     * 0.8 alpha otherwise. A missing parameters object throws, and the catch logs it.
     */
    private void checkFlashSupport() {
        try {
            List<String> flashModes = cameraParameters.getSupportedFlashModes();//Get supported flash modes
            if (flashModes == null) {
                flashButton.setAlpha(0);
                flashButton.setEnabled(false);
                return;
            } else if (flashModes.size() < 1) {
                flashButton.setAlpha(0);
                flashButton.setEnabled(false);
            } else {
                flashButton.setAlpha(0.8f);
                flashButton.setEnabled(true);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "CheckFlashSupport " + e.toString());
        }

    }

    /**
     * Binds the controls in a simpler form, and is called only from rotateUi's error path. Here
     * the capture press ignores the timer and keeps the temp data, release does not call
     * onFrameSaved, the switch waits 300 ms behind an animation, and no timer button is bound.
     */
    private void initButtons() {

        captureButton = findViewById(R.id.button_capture);     //camera button
        // Returning true on ACTION_DOWN is what makes the view receive the ACTION_UP that stops
        // capture.
        captureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (camera != null)  //not null
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isCapturing = true;
                        captureButton.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_camera_pressed));
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        isCapturing = false;

                        captureButton.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_camera_normal));

                    }
                }

                return false;
            }
        });
        switchButton = findViewById(R.id.button_switch);      //switch camera button
        switchButton.setOnClickListener(new View.OnClickListener() {      //set onClickListener
            public void onClick(View v) {
                v.startAnimation(
                        AnimationUtils.loadAnimation(
                                context.getApplicationContext(),
                                R.anim.rotate_half)); //rotation anim
                // The 300 ms delay lets the rotation animation play before the camera switch
                // blocks the UI thread.
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {

                                switchCamera();

                            }
                        },
                        300);

            }

        });

        settingButton = findViewById(R.id.button_setting);     //setting button
        settingButton.setOnClickListener(new View.OnClickListener() {      //set onClickListener
            public void onClick(View v) {
                v.startAnimation(
                        AnimationUtils.loadAnimation(
                                context.getApplicationContext(),
                                R.anim.rotate_quarter)); //rotation anim
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                Intent intent = new Intent(context, SettingsActivity.class);
                                startActivity(intent);

                            }
                        },
                        300);
            }

        });

        flashButton = findViewById(R.id.effect1);     //flash
        flashButton.setOnClickListener(new View.OnClickListener() {      //set onClickListener
            public void onClick(View v) {

                toggleFlash();

            }
        });

        colorEffectButton = findViewById(R.id.effect2);     //color effect
        colorEffectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                changeColorEffect();

            }
        });

        gifModeButton = findViewById(R.id.effect3gif);     //gif mode
        if (!isBackNForth) {
            gifModeButton.setImageResource(R.drawable.ic_forward_white_48dp);
        }
        gifModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                toggleGifMode();

            }
        });



        counterText = findViewById(R.id.counter_txt);     //counter
        checkFlashSupport();

        // Unlike initCamera, this reads the list without checking for a camera, so a null
        // cameraParameters throws here.
        colorEffects = cameraParameters.getSupportedColorEffects();  //get color effect

        // While launchCount is 3 or less, the help text is shown for 4000 ms, starting one second
        // after setup.
        if (launchCount <= 3)
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    showInfo(getResources().getString(R.string.initial_help_txt), 4000);
                }
            }, 1000);
        }



    }

    /**
     * Opens the camera and binds every control. It runs from onCreate, and again after a
     * permission grant.
     */
    private void initCamera() {
        camera = getCameraInstance(); // Create an instance of Camera
        previewFrame = findViewById(R.id.camera_preview);  //preview holder
        // With no camera the controls are still bound, and onResume opens the camera later.
        if (camera != null) {
            preview = new CameraPreview(this, camera);
            previewFrame.addView(preview, previewLayoutParams);
        }
        adjustPreviewSize();
        setupFocusTouch();
        captureButton = findViewById(R.id.button_capture);     //camera button

        // Press starts a capture or a countdown; release stops the capture only in immediate mode,
        // so a timed capture runs on until the frame limit.
        captureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (camera != null)  //not null
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // In timer mode the countdown restarts from timerSeconds, and removing
                        // pending callbacks first keeps a second press from running two
                        // countdowns.
                        if (timerMode > 0) {
                            countdown = timerSeconds;
                            timerHandler.removeCallbacks(timerRunnable);
                            timerHandler.post(timerRunnable);
                        } else {
                            isCapturing = true;
                        }
                        // Runs on every press, but deleteTempData removes files only while no
                        // frame has been captured.
                        deleteTempData();
                        captureButton.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_camera_pressed));
                        // Returning true here keeps ACTION_UP events coming to this listener.
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {


                        if (timerMode == 0) {
                            isCapturing = false;

                            captureButton.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_camera_normal));
                            // Passing null adds no key; it only rechecks whether all frames are
                            // saved, so the GIF step or the progress dialog can start.
                            onFrameSaved(null);

                        }


                    }
                }

                return false;
            }
        });

        switchButton = findViewById(R.id.button_switch);      //switch camera button
        switchButton.setOnClickListener(new View.OnClickListener() {      //set onClickListener
            public void onClick(View v) {
                switchCamera();//switch cam
            }
        });

        settingButton = findViewById(R.id.button_setting);     //setting button
        settingButton.setOnClickListener(new View.OnClickListener() {      //set onClickListener
            public void onClick(View v) {


                v.startAnimation(
                        AnimationUtils.loadAnimation(
                                context.getApplicationContext(),
                                R.anim.rotate_quarter)); //rotation anim
                // Waits 300 ms for the rotation animation, hides the focus ring, then opens
                // settings.
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                focusImage.clearAnimation();
                                focusImage.setVisibility(View.GONE);

                                Intent intent = new Intent(context, SettingsActivity.class);
                                startActivity(intent);
                            }
                        },
                        300);
            }

        });

        flashButton = findViewById(R.id.effect1);     //flash
        flashButton.setOnClickListener(new View.OnClickListener() {      //set onClickListener
            public void onClick(View v) {

                toggleFlash();

            }
        });

        colorEffectButton = findViewById(R.id.effect2);     //color effect
        colorEffectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                changeColorEffect();

            }
        });
        gifModeButton = findViewById(R.id.effect3gif);     //gif mode
        if (!isBackNForth) {
            gifModeButton.setImageResource(R.drawable.ic_forward_white_48dp);
        }
        gifModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                toggleGifMode();

            }
        });

        timerButton = findViewById(R.id.timerModeBtn);     //timer mode
        timerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                toggleTimerMode();

            }
        });


        counterText = findViewById(R.id.counter_txt);     //counter
        checkFlashSupport();

        // The colour effect list is read only when a camera is open, because cameraParameters is
        // null otherwise.
        if (camera != null)
            colorEffects = cameraParameters.getSupportedColorEffects();  //get color effect

        // Same first-launch hint as in initButtons: 4000 ms of help text starting one second after
        // setup.
        if (launchCount <= 3)
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    showInfo(getResources().getString(R.string.initial_help_txt), 4000);
                }
            }, 1000);
        }

    }

    /**
     * Turns a sensor reading in degrees into orientation codes 1 to 4, using a sector map chosen
     * by the display's current rotation. It applies the code only when it changed and no capture
     * or recording is under way.
     */
    public void handleOrientationChange(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
            return;//lying flat: keep the current orientation
        int prevOrientation = currentOrientation;

        // The mapping depends on the display's natural rotation; with ROTATION_0 a reading of 10
        // gives code 3 and 270 gives code 2.
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        if (rotation == Surface.ROTATION_0) {
            // The sectors are 315..44, 225..314, 135..224 and 46..134. Exactly 45 matches none and
            // keeps the previous code.
            if (orientation >= 315 || orientation < 45) {
                if (currentOrientation != 3) {
                    currentOrientation = 3;
                }

            } else if (orientation < 315 && orientation >= 225) {
                if (currentOrientation != 2) {
                    currentOrientation = 2;
                }

            } else if (orientation < 225 && orientation >= 135) {
                if (currentOrientation != 4) {
                    currentOrientation = 4;
                }

            } else if (orientation < 135 && orientation > 45) {
                if (currentOrientation != 1) {
                    currentOrientation = 1;
                }

            }
        } else {
            // For any other display rotation the sectors shift one step: 10 gives code 1, 270
            // gives code 3, 180 gives code 2 and 90 gives code 4.
            if (orientation >= 315 || orientation < 45) {
                if (currentOrientation != 1) {
                    currentOrientation = 1;
                }

            } else if (orientation < 315 && orientation >= 225) {
                if (currentOrientation != 3) {
                    currentOrientation = 3;
                }

            } else if (orientation < 225 && orientation >= 135) {
                if (currentOrientation != 2) {
                    currentOrientation = 2;
                }

            } else if (orientation < 135 && orientation > 45) {
                if (currentOrientation != 4) {
                    currentOrientation = 4;
                }

            }
        }
        int newOrientation = currentOrientation;


        // This freezes the orientation during a recording, so all frames in one GIF share the same
        // rotation.
        if (prevOrientation != newOrientation && !isCapturing && !isRecording)//prevent changing orientation when capturing
        {

            setOrientation(newOrientation);

        }

    }


}
