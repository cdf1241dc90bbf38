/*
 * Starts the app through Host, prints the visible view tree as indented text, and then checks the
 * screen it opened. The checks cover the manifest entry (landscape only, with orientation and
 * screen size changes handled by the activity), a single CameraPreview inside the preview frame, a
 * click listener and an image on each control, and that pressing capture starts capturing.
 */
package com.caltavia.gifcam;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Launches the app from its launcher intent and prints what the first screen shows; the README's
 * start command runs this.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void launcherOpensCameraScreenWithControls() throws Exception {
        Activity activity = Host.launch(Host.device(true)).get();
        StringBuilder screen = new StringBuilder("Activity: " + activity.getClass().getName() + "\n");
        describe(activity.findViewById(android.R.id.content), "", screen);
        System.out.println(screen);

        assertTrue(activity instanceof MainActivity);
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, info.screenOrientation);
        // Masking with both bits ignores any other declared changes and requires both of these, so
        // turning the device does not recreate the activity.
        int turns = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE;
        assertEquals(turns, info.configChanges & turns);
        AspectFrameLayout preview = activity.findViewById(R.id.camera_preview);
        assertEquals(1, preview.getChildCount());
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        for (int id : new int[]{R.id.button_switch, R.id.button_setting, R.id.button_gallery,
                R.id.effect1, R.id.effect2, R.id.effect3gif, R.id.timerModeBtn}) {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
            assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
        }
        // A raw ACTION_DOWN is sent rather than a click because capture starts on touch-down; time
        // 0 and the point (1,1) are all the listener needs.
        activity.findViewById(R.id.button_capture).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(MainActivity.isCapturing);
        // isCapturing is static and outlives this activity, so it is cleared for the other tests
        // in the same process.
        MainActivity.isCapturing = false;
    }

    /**
     * Depth-first walk that adds two spaces of indent per level. A view that is not VISIBLE is
     * skipped together with all its children, so only what could be on screen is printed; for
     * example, the preview frame prints as "AspectFrameLayout #camera_preview" with its "
     * CameraPreview" on the next line.
     */
    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        // A resource entry name exists only for a real id, so a view with NO_ID prints just its
        // class.
        if (view.getId() != View.NO_ID) {
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        // Buttons extend TextView, so they print their label as well.
        if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            out.append(" [").append(view.getContentDescription()).append(']');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
