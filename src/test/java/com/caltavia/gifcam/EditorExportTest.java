/*
 * Robolectric tests drive the frame editor from its opening through to export. Each test writes
 * solid-colour JPEG frames into a tempData folder under the pictures directory, places their paths
 * in MainActivity.frameKeys, and then builds ConvertToGif from them. setUp resets the static flags
 * on MainActivity and ConvertToGif, because statics keep their values from one test to the next.
 * It also makes AsyncTask work run inline on the calling thread, so an export is finished by the
 * time the looper is idled. The tests step the main looper by the preview delay to sample which
 * frame is shown, press the editor's buttons, and read back the exported GIF with ImageIO or the
 * MP4 with jcodec.
 */
package com.caltavia.gifcam;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.jcodec.api.specific.AVCMP4Adaptor;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorExportTest {
    /**
     * Frame colours in order; loop() reports a shown frame by its index in this array, so 0 is
     * red, 1 green and 2 blue.
     */
    static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};
    private Application app;
    private ConvertToGif activity;

    /** Frames left in tempData as a capture leaves them, then the editor opens with them. */
    static List<String> writeFrames(int... colours) throws IOException {
        // The frames go under Pictures/Cinemagraph/tempData; the result of mkdirs is ignored, so a
        // folder left over from an earlier call is simply reused.
        File dir = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cinemagraph"), "tempData");
        dir.mkdirs();
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < colours.length; i++) {
            // Every frame is 64 by 48, the size the export tests later expect in the GIF and the
            // MP4.
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colours[i]);
            // Names are one-based and three digits wide, so index 0 becomes 001.jpg and index 2
            // becomes 003.jpg.
            File file = new File(dir, String.format("%03d.jpg", i + 1));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // JPEG at quality 95 shifts the colours slightly, which is why close() compares
                // with a tolerance rather than for equality.
                frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    static ConvertToGif openEditor(List<String> frames) {
        // The list is copied into the static frameKeys before the activity is built; setup() then
        // runs it through create, start and resume.
        MainActivity.frameKeys = new ArrayList<>(frames);
        return Robolectric.buildActivity(ConvertToGif.class).setup().get();
    }

    /** Exports through donebtn, choosing the format in the chooser when none is set. */
    static File export(ConvertToGif editor, int chooserButton) {
        // The done button starts the export; with cinemagraphFormat at 0 it brings up the format
        // chooser, and the given button id picks GIF or MP4.
        editor.findViewById(R.id.donebtn).performClick();
        if (chooserButton != 0) {
            ShadowAlertDialog.getLatestAlertDialog().findViewById(chooserButton).performClick();
        }
        // One second of virtual time lets the posted work that follows the save run before
        // savedPath is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // When the save fails, savedPath is empty and new File("") has the path "", which the
        // failure test checks.
        return new File(ConvertToGif.savedPath);
    }

    @Before
    public void setUp() throws IOException {
        app = Host.device(true);
        // Runnable::run makes each AsyncTask's background step run at once on the calling thread
        // instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Format 0 means none is chosen yet, so export() has to press a chooser button; after the
        // save the tests expect 1 for GIF and 2 for MP4.
        MainActivity.cinemagraphFormat = 0;
        MainActivity.isBackNForth = true;
        MainActivity.isFullVersion = false;
        MainActivity.watermark = true;
        MainActivity.launchCount = 1;
        // These editor statics would otherwise keep the frame position and loading flag from a
        // previous test's activity.
        ConvertToGif.currentFrame = 0;
        ConvertToGif.isFrameLoading = false;
        activity = openEditor(writeFrames(COLOURS));
    }

    private int shownColour() {
        ImageView view = activity.findViewById(R.id.imageView);
        Bitmap shown = view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Samples pixel (10,10) of the shown bitmap and returns 0 when nothing is shown; 0 is
        // transparent black, which close() never matches to any of the three colours.
        return shown == null ? 0 : shown.getPixel(10, 10);
    }

    private static boolean close(int expected, int actual) {
        // Each channel may differ by less than 40, which absorbs JPEG loss: a red decoded as
        // (250,3,1) still counts as Color.RED.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    /**
     * Advances the looper by one preview delay per tick and records the index of the frame shown,
     * but only when it differs from the last recorded one. For example, shown red, red, green,
     * blue, blue gives [0, 1, 2]. A repeat after another frame, as in red, green, red, is still
     * recorded.
     */
    private List<Integer> loop(int ticks) {
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < ticks; i++) {
            ShadowLooper.idleMainLooper(MainActivity.gifFpsDelay, TimeUnit.MILLISECONDS);
            int colour = shownColour();
            for (int c = 0; c < COLOURS.length; c++) {
                if (close(COLOURS[c], colour) && (shown.isEmpty() || shown.get(shown.size() - 1) != c)) {
                    shown.add(c);
                }
            }
        }
        return shown;
    }

    private ImageView thumbnail(int index) {
        // The thumbnail ImageView inside the strip item at the given adapter position.
        return item(index).findViewById(R.id.image);
    }

    private View item(int index) {
        RecyclerView strip = activity.findViewById(R.id.recycler_view);
        // The strip is measured and laid out at 1000 by 100 first; a RecyclerView creates no view
        // holders before layout, so findViewHolderForAdapterPosition would return null.
        strip.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 1000, 100);
        return strip.findViewHolderForAdapterPosition(index).itemView;
    }

    @Test
    public void framesLoopAndTheStripLeavesFramesOutOrShowsOneInTheEditor() {
        // One strip item per frame written in setUp.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // With back-and-forth off the preview plays forward and wraps, so 14 ticks are enough to
        // record at least six changes: 0, 1, 2, 0, 1, 2.
        MainActivity.isBackNForth = false;
        assertEquals(List.of(0, 1, 2, 0, 1, 2), loop(14).subList(0, 6));
        // Switching mode on each frame, either way, keeps the loop in the list and turning at both ends
        for (int phase = 0; phase < 8; phase++) {
            // Advancing 0 to 3 ticks first moves the mode switch onto a different frame in each
            // phase.
            loop(phase % 4);
            // The effect3gif button flips MainActivity.isBackNForth, which the assertion below
            // reads to know which pattern to expect.
            activity.findViewById(R.id.effect3gif).performClick();
            String shown = loop(12).toString();
            // Back-and-forth must show 2, 1, 0, 1, 2, turning at both ends, while forward must
            // show 0, 1, 2, 0, wrapping from the last frame to the first.
            assertTrue(shown, MainActivity.isBackNForth ? shown.contains("2, 1, 0, 1, 2") : shown.contains("0, 1, 2, 0"));
        }

        // A click on a thumbnail leaves that frame out of playback, and its background switches to
        // the disabled stroke drawable.
        thumbnail(1).performClick();
        assertEquals(R.drawable.disable_bg_stroke, shadowOf(thumbnail(1).getBackground()).getCreatedFromResId());
        // Two ticks are discarded first so the frame that was on screen at the click has passed
        // before shown frames are collected.
        loop(2);
        List<Integer> shown = loop(14);
        assertFalse(shown.contains(1));
        assertTrue(shown.contains(0) && shown.contains(2));
        // A second click puts the frame back, and the white stroke background returns.
        thumbnail(1).performClick();
        assertEquals(R.drawable.white_bg_stroke, shadowOf(thumbnail(1).getBackground()).getCreatedFromResId());

        // A long click loads that frame into the editor's static bitmap, blue here, and shows the
        // badge on its strip item.
        thumbnail(2).performLongClick();
        assertTrue(close(Color.BLUE, ImageEditorView.bitmap.getPixel(5, 5)));
        View badge = item(2).findViewById(R.id.image_id);
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    /** A brush stroke; the erased pixel set between its touches stands for what the brush draws. */
    private static void stroke(int x, int y) {
        View editor = ImageEditorView.editorView;
        // The DOWN, MOVE and UP events go to the editor view as one gesture from (x,y) to
        // (x+4,y+4); the undo checks below treat each such gesture as one stroke.
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        ImageEditorView.bitmap.setPixel(x, y, Color.TRANSPARENT);
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 4, y + 4, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 4, y + 4, 0));
    }

    @Test
    public void helpOverlayThenMaskDrawingUndoResetAndBrushBars() {
        View help = activity.findViewById(R.id.helplayout);
        // A single touch on the help overlay dismisses it; afterwards the editor is fully opaque
        // and holds the first, red frame.
        help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, help.getVisibility());
        assertEquals(1f, ImageEditorView.editorView.getAlpha(), 0);
        assertTrue(close(Color.RED, ImageEditorView.bitmap.getPixel(5, 5)));

        stroke(5, 5);
        // One stroke marks the image as changed.
        assertTrue(ConvertToGif.isImageChaged);
        // A new view size keeps the image and its edits, scaled to the new size
        ImageEditorView.editorView.layout(0, 0, 128, 96);
        assertTrue(close(Color.RED, ImageEditorView.bitmap.getPixel(5, 40)));
        assertEquals(0, Color.alpha(ImageEditorView.bitmap.getPixel(5, 5)));
        assertEquals(0.5f, ImageEditorView.scaleX, 0);
        View undo = activity.findViewById(R.id.undobtn);
        assertEquals(View.VISIBLE, undo.getVisibility());
        // Undoing the only stroke hides the undo button, restores full alpha at (5,5) and clears
        // the changed flag.
        undo.performClick();
        assertEquals(View.GONE, undo.getVisibility());
        assertEquals(255, Color.alpha(ImageEditorView.bitmap.getPixel(5, 5)));
        assertFalse(ConvertToGif.isImageChaged);
        // Undo takes back the last of two strokes only, and the mask still goes to the export
        stroke(5, 5);
        stroke(5, 40);
        // With two strokes, undo restores only (5,40); (5,5) stays erased, so the changed flag
        // stays true.
        undo.performClick();
        assertEquals(0, Color.alpha(ImageEditorView.bitmap.getPixel(5, 5)));
        assertEquals(255, Color.alpha(ImageEditorView.bitmap.getPixel(5, 40)));
        assertTrue(ConvertToGif.isImageChaged);
        // Reset clears the changed flag even while a stroke remains.
        activity.findViewById(R.id.resetbtn).performClick();
        assertFalse(ConvertToGif.isImageChaged);

        activity.findViewById(R.id.brushsize).performClick();
        SeekBar size = activity.findViewById(R.id.seek_bar_brushsize);
        assertEquals(View.VISIBLE, size.getVisibility());
        // setProgress alone does not call onStopTrackingTouch, so the listener is called directly
        // to commit the value as a user's drag would.
        size.setProgress(60);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        activity.findViewById(R.id.brushalpha).performClick();
        SeekBar softness = activity.findViewById(R.id.seek_bar_alpha);
        softness.setProgress(16);
        shadowOf(softness).getOnSeekBarChangeListener().onStopTrackingTouch(softness);
        // Once the softness value is committed, its bar is hidden again.
        assertEquals(View.GONE, softness.getVisibility());
        // Both values are stored at half the bar's progress: 60 becomes 30 for size, and 16
        // becomes 8 for softness.
        assertEquals(30, app.getSharedPreferences("saveddata", Context.MODE_PRIVATE).getInt("brushsize", 0));
        assertEquals(8, app.getSharedPreferences("saveddata", Context.MODE_PRIVATE).getInt("brushalpha", 0));
    }

    @Test
    public void doneWritesAnAnimatedGifOfTheChosenFramesThenOffersShareRateBuy() throws Exception {
        // Frame 1 is left out before exporting, so only the red and blue frames go into the GIF.
        thumbnail(1).performClick();
        File gif = export(activity, R.id.gifbutton);
        // The file is named Cinemagraph followed by 14 digits and .gif, and it is saved in the
        // Cinemagraph folder, not in tempData.
        assertTrue(gif.getName().matches("Cinemagraph\\d{14}\\.gif"));
        assertEquals("Cinemagraph", gif.getParentFile().getName());
        assertEquals(1, MainActivity.cinemagraphFormat);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // With back-and-forth on, frames 0 and 2 play forward and then back, giving four
            // images: red, blue, blue, red.
            assertEquals(4, reader.getNumImages(true));
            int[] expected = {Color.RED, Color.BLUE, Color.BLUE, Color.RED};
            for (int i = 0; i < 4; i++) {
                java.awt.image.BufferedImage image = reader.read(i);
                assertEquals(64, image.getWidth());
                assertEquals(48, image.getHeight());
                assertTrue(close(expected[i], image.getRGB(10, 10)));
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // GIF delays count hundredths of a second, so the millisecond delay is divided by
                // 10 and rounded; for example, 66 ms becomes 7.
                assertEquals(String.valueOf(Math.round(MainActivity.gifFpsDelay / 10f)), control.getAttribute("delayTime"));
            }
        }
        // After a save the share, rate and buy buttons appear and done is hidden.
        for (int id : new int[]{R.id.sharebtn, R.id.ratebtn, R.id.buybtn}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.donebtn).getVisibility());
        // The last broadcast sent by the app carries the saved file's URI.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Uri.fromFile(gif), scan.getData());
    }

    @Test
    public void mp4FormatWritesEachFrameForItsDelayAtTwentyFiveFramesASecond() throws Exception {
        File mp4 = export(activity, R.id.mp4button);
        assertTrue(mp4.getName().matches("Cinemagraph\\d{14}\\.mp4"));
        assertEquals(2, MainActivity.cinemagraphFormat);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sharebtn).getVisibility());
        // The video track is demuxed and every packet is decoded, so the count below is the number
        // of encoded frames and each one must decode at 64 by 48.
        AbstractMP4DemuxerTrack track = new MP4Demuxer(NIOUtils.readableFileChannel(mp4)).getVideoTrack();
        AVCMP4Adaptor decoder = new AVCMP4Adaptor(track);
        int frames = 0;
        for (Packet packet; (packet = track.nextFrame()) != null; frames++) {
            Picture picture = decoder.decodeFrame(packet, decoder.allocatePicture());
            assertEquals(64, picture.getCroppedWidth());
            assertEquals(48, picture.getCroppedHeight());
        }
        // 66 ms a frame is 2 frames at 25 a second; three frames forward, then back
        assertEquals(12, frames);
    }

    @Test
    public void aSaveThatCannotWriteIsReportedAsFailedOnShare() throws Exception {
        // root is the parent of the pictures directory, so it can be restored after it has been
        // redirected.
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile();
        // Each format gets a fresh editor with the format reset to 0, so the chooser appears every
        // time.
        for (int format : new int[]{R.id.gifbutton, R.id.mp4button}) {
            ConvertToGif editor = openEditor(writeFrames(COLOURS));
            MainActivity.cinemagraphFormat = 0;
            // The output folder's name is taken by a file, so the save cannot be written
            File other = new File(root, "other");
            ShadowEnvironment.setExternalStoragePublicDirectory(other.toPath());
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cinemagraph").createNewFile();
            // The failed save leaves savedPath empty.
            assertEquals("", export(editor, format).getPath());
            // Storage is restored before sharing, so the failure toast comes from the empty saved
            // path and not from the blocked folder.
            ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
            editor.findViewById(R.id.sharebtn).performClick();
            assertEquals(app.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareSendsTheGifThroughTheProviderAndRateAndBackOfferDialogs() {
        File gif = export(activity, R.id.gifbutton);
        activity.findViewById(R.id.sharebtn).performClick();
        // Share starts a chooser wrapping an ACTION_SEND of image/gif, whose stream URI goes
        // through the app's FileProvider authority with read permission granted.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.caltavia.gifcam.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(gif.getName()));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The rate button shows a dialog with the rate-and-review message.
        activity.findViewById(R.id.ratebtn).performClick();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals(app.getString(R.string.ratenreviewdialogue), shadowOf(rate).getMessage().toString());
        rate.dismiss();

        // With launchCount at 4, the first back press shows the buy dialog instead of finishing;
        // the second back press finishes the activity.
        MainActivity.launchCount = 4;
        activity.onBackPressed();
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(buy.isShowing());
        assertEquals(app.getString(R.string.buy_fullversion_dialogue), shadowOf(buy).getMessage().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
