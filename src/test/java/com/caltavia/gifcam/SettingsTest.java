/*
 * Robolectric tests for the settings screen and the Pro purchase: each test starts from a device
 * with camera permissions granted, opens the settings screen (usually through the camera screen's
 * button) or the editor, and drives spinners, seek bars, the watermark box and the billing
 * callbacks. Each test then checks the text shown, the "saveddata" preferences and MainActivity's
 * static fields. One test also relaunches the camera screen to show that saved choices are read
 * back.
 */
package com.caltavia.gifcam;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SharedPreferences saved;

    @Before
    public void setUp() {
        app = Host.device(true);
        saved = app.getSharedPreferences("saveddata", 0);
        // These MainActivity fields are static, so each test resets them to a known start: free
        // version, watermark on, quality 2.
        MainActivity.isFullVersion = false;
        MainActivity.watermark = true;
        MainActivity.quality = 2;
    }

    private SettingsActivity openFromCameraScreen() throws Exception {
        MainActivity main = Host.launch(app).get();
        main.findViewById(R.id.button_setting).performClick();
        // Lets delayed work posted by the click run before the started activity is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Changes a spinner's selection, then idles the main looper so that the selection listener
     * runs and saves before the caller checks.
     */
    private static void select(SettingsActivity settings, int spinner, int position) {
        ((Spinner) settings.findViewById(spinner)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void choicesAreSavedAndTheNextCameraScreenUsesThem() throws Exception {
        SettingsActivity settings = openFromCameraScreen();
        ((SeekBar) settings.findViewById(R.id.seek_bar)).setProgress(40);
        assertEquals("10.0 FPS", ((TextView) settings.findViewById(R.id.capturefpstxt)).getText().toString());
        ((SeekBar) settings.findViewById(R.id.seek_bar_encodingfps)).setProgress(80);
        assertEquals("20.0 FPS", ((TextView) settings.findViewById(R.id.giffpstxt)).getText().toString());
        // Output format position 1 is saved as cinemagraphFormat 2, and frame count position 2 is
        // saved as 2, which the relaunch maps to a cap of 200.
        select(settings, R.id.outputformatspinner, 1);
        select(settings, R.id.framecountspinner, 2);
        select(settings, R.id.qualityspinner, 1);

        assertEquals(100, saved.getInt("FPSdelay", 0));
        assertEquals(50, saved.getInt("GIFFPSdelay", 0));
        assertEquals(2, saved.getInt("cinemagraphFormat", 0));
        assertEquals(2, saved.getInt("frameCount", 0));
        assertEquals(1, saved.getInt("quality", 0));

        // Sets the statics to values the saved choices don't hold, so the checks after the
        // relaunch prove that launching read them back from the preferences.
        MainActivity.fpsDelay = MainActivity.gifFpsDelay = 1;
        MainActivity.maxFrameCount = MainActivity.quality = MainActivity.cinemagraphFormat = 0;
        Host.launch(app);
        assertEquals(100, MainActivity.fpsDelay);
        assertEquals(50, MainActivity.gifFpsDelay);
        assertEquals(200, MainActivity.maxFrameCount);
        assertEquals(1, MainActivity.quality);
        assertEquals(2, MainActivity.cinemagraphFormat);
    }

    @Test
    public void fpsBarsMapToDelaysAndFrameCapsMapFromTheirIndex() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SeekBar bar = settings.findViewById(R.id.seek_bar);
        // Pairs of progress and expected delay: 60 gives 15 FPS and 1000/15 truncated to 66 ms,
        // 120 gives 33 ms, and any progress below 8 is expected to give 1000.
        int[][] progressToDelay = {{0, 1000}, {7, 1000}, {8, 500}, {60, 66}, {120, 33}};
        for (int[] pair : progressToDelay) {
            bar.setProgress(pair[0]);
            assertEquals(pair[1], MainActivity.fpsDelay);
        }
        // Indexes 0 to 3 give 50, 100, 200 and 300 frames, and out-of-range indexes such as -1 and
        // 9 fall back to 300.
        int[][] indexToCap = {{0, 50}, {1, 100}, {2, 200}, {3, 300}, {-1, 300}, {9, 300}};
        for (int[] pair : indexToCap) {
            assertEquals(pair[1], MainActivity.getFrameCount(pair[0]));
        }
    }

    @Test
    public void topQualityAndNoWatermarkNeedProAndTheStoreAnswersUnpaid() throws Exception {
        SettingsActivity settings = openFromCameraScreen();
        select(settings, R.id.qualityspinner, 3);
        // Without Pro, picking quality 3 is refused: the spinner returns to 2, the quality set in
        // setUp, and a toast is shown.
        assertEquals(2, ((Spinner) settings.findViewById(R.id.qualityspinner)).getSelectedItemPosition());
        assertEquals("Requires Pro Version", ShadowToast.getTextOfLatestToast());
        CheckBox watermark = settings.findViewById(R.id.checkBoxWatermark);
        // Clicking the watermark box without Pro leaves it checked and the saved flag true.
        watermark.performClick();
        assertTrue(watermark.isChecked());
        assertTrue(saved.getBoolean("watermark", true));

        // Clicking buy alone grants nothing; only a purchase callback changes the version.
        settings.findViewById(R.id.buyBtnSettings).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(MainActivity.isFullVersion);
        assertFalse(saved.getBoolean("isFullVersion", false));

        // An "already owned" answer with no purchase list still counts as Pro: it is saved, the
        // buy button hides, the version text ends in "Pro", and the refused choices are now
        // accepted.
        settings.billing.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED).build(), null);
        assertTrue(saved.getBoolean("isFullVersion", false));
        assertEquals(View.GONE, settings.findViewById(R.id.buyBtnSettings).getVisibility());
        assertTrue(((TextView) settings.findViewById(R.id.versiontxt)).getText().toString().endsWith("Pro"));
        select(settings, R.id.qualityspinner, 3);
        assertEquals(3, saved.getInt("quality", 0));
        watermark.performClick();
        assertFalse(saved.getBoolean("watermark", true));
    }

    @Test
    public void editorBuyButtonStaysUnpaidUntilThePurchaseArrives() throws Exception {
        // Runs AsyncTask work at once on the calling thread, so the editor's background work is
        // done before it is used.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ConvertToGif editor = EditorExportTest.openEditor(EditorExportTest.writeFrames(EditorExportTest.COLOURS));
        editor.findViewById(R.id.buybtn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(MainActivity.isFullVersion);

        // A purchase of the premium product with state 0 and already acknowledged, delivered with
        // an OK answer, is what switches the editor to Pro.
        Purchase bought = new Purchase("{\"productId\":\"cinemagraph_premium\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
        ConvertToGif.billingManager.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(bought));
        assertTrue(MainActivity.isFullVersion);
        assertTrue(saved.getBoolean("isFullVersion", false));
        ImageView buy = editor.findViewById(R.id.buybtn);
        assertEquals(R.drawable.ic_grade_white_36dp, shadowOf(buy.getDrawable()).getCreatedFromResId());
    }
}
