/*
 * Builds an animated GIF on a background thread, reading its settings from static fields of
 * MainActivity (loop mode, delay, quality, watermark) and ConvertToGif (selected frames, overlay
 * flag). Each selected frame is decoded and copied, then the editor overlay and the watermark are
 * drawn on it if enabled, and it is fed to the encoder in list order. In back-and-forth mode the
 * same selection is fed again in reverse. Progress and the final path reach ConvertToGif on the UI
 * thread.
 */
package com.caltavia.gifcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Encodes the selected frames into one GIF in memory, writes it to Pictures/Cinemagraph and
 * returns the file path. The path is empty when saving fails, which shareGif reports as failed.
 */
public class ConvertAsyncTask extends AsyncTask<List<String>, Integer, String> {
    public ConvertAsyncTask(Context context) {
    }

    /**
     * Draws the watermark in place in the bottom-right corner, stretched to a box one sixth of the
     * longer side wide and a quarter of that tall, at alpha 100 of 255. For a 720x1280 frame that
     * box is 213x53 at (507, 1227). Any exception is logged and the frame is encoded as it is.
     */
    private void addWaterMark(Bitmap outputBitmap) {
        try {
            Canvas canvas = new Canvas(outputBitmap);

            int cnvWidth = canvas.getWidth();
            int cnvHeight = canvas.getHeight();

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setAlpha(100);

            int width = cnvWidth / 6;

            if (cnvWidth < cnvHeight) {
                width = cnvHeight / 6;
            }

            int height = width / 4;

            Bitmap bitmap = ConvertToGif.loadWatermark();

            Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect rectDst = new Rect(cnvWidth - width, cnvHeight - height, cnvWidth, cnvHeight);

            canvas.drawBitmap(bitmap, rectSrc, rectDst, paint);
        } catch (Exception e) {
            Log.e("addWaterMark", e.toString());
        }
    }

    /**
     * Stretches the whole of ImageEditorView.bitmap over the full frame, on top of it, so the
     * overlay keeps its proportions only when its aspect ratio matches the frame's. Exceptions are
     * logged and leave the frame unchanged.
     */
    private void addOverlay(Bitmap outputBitmap) {
        try {
            Canvas canvas = new Canvas(outputBitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            int width = ImageEditorView.bitmap.getWidth();
            int height = ImageEditorView.bitmap.getHeight();

            Rect rectDst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            Rect rectSrc = new Rect(0, 0, width, height);

            canvas.drawBitmap(ImageEditorView.bitmap, rectSrc, rectDst, paint);
        } catch (Exception e) {
            Log.e("addOverlayBitmap", e.toString());
        }
    }

    @Override
    protected String doInBackground(List<String>... params) {

        // frameCount is only the progress denominator. Doubling it in back-and-forth mode makes
        // the forward pass end near 50 percent.
        int frameCount = params[0].size();

        if (MainActivity.isBackNForth)
            frameCount *= 2;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();

        // A zero or negative delay leaves the encoder's own default.
        if (MainActivity.gifFpsDelay > 0)
            encoder.setDelay(MainActivity.gifFpsDelay);

        // quality 0 maps to 15, 1 to 12, and any other value to 10.
        int colorSamplingRate = MainActivity.quality == 0 ? 15 : (MainActivity.quality == 1 ? 12 : 10);

        encoder.setQuality(colorSamplingRate);

        encoder.start(bos);
        int count = 0;

        for (String imgPath : params[0]) {
            // selectedFrames is indexed by position in params[0] and must be at least as long as
            // it.
            if (ConvertToGif.selectedFrames.get(count)) {
                // Canvas needs a mutable bitmap, so drawing is done on an ARGB_8888 copy.
                Bitmap bitmap = ConvertToGif.decodeBitmap(imgPath);
                Bitmap copyBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                if (ConvertToGif.isImageChaged)
                    addOverlay(copyBitmap);

                if (MainActivity.watermark)
                    addWaterMark(copyBitmap);

                encoder.addFrame(copyBitmap);
            }

            // Every path counts, selected or not, so the fourth of 10 paths publishes 3 / 10 = 30
            // percent.
            publishProgress((int) (count / (float) frameCount * 100));
            count++;
        }

        // Append the selected frames again in reverse order
        if (MainActivity.isBackNForth) {
            // Walks ConvertToGif.originalPhotoPaths, not params[0]. Both must list the same frames in the
            // same order for this pass to mirror the first.
            for (int i = ConvertToGif.originalPhotoPaths.size() - 1; i >= 0; i--) {
                if (ConvertToGif.selectedFrames.get(i)) {
                    String imgPath = ConvertToGif.originalPhotoPaths.get(i);
                    Bitmap bitmap = ConvertToGif.decodeBitmap(imgPath);
                    Bitmap copyBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                    if (ConvertToGif.isImageChaged)
                        addOverlay(copyBitmap);

                    if (MainActivity.watermark)
                        addWaterMark(copyBitmap);

                    encoder.addFrame(copyBitmap);
                }

                // count++ uses the value before incrementing and carries on from the forward pass.
                // With 10 paths the first reverse step reports 10 / 20 = 50 percent.
                publishProgress((int) ((count++ / (float) frameCount) * 100));
            }

            // Repeat is set only here; a plain forward run keeps the encoder's default.
            encoder.setRepeat(0);
        }

        // finish must come before bos.toByteArray so the file holds the complete GIF.
        encoder.finish();

        // The name carries a timestamp to the second, so two saves in the same second target the
        // same file.
        String tag = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        String filename = "Cinemagraph" + tag + ".gif";

        filename = filename.replaceAll(" ", "");

        File directory = null;
        String path = null;

        try {
            directory = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "Cinemagraph");

            // mkdir makes only the last level. If it fails, opening the stream throws and the
            // catch returns an empty path.
            if (!directory.exists()) {
                directory.mkdir();
            }

            File imageFile = new File(directory.getAbsolutePath(), filename);

            path = imageFile.getAbsolutePath();

            try (FileOutputStream fos = new FileOutputStream(path)) {
                fos.write(bos.toByteArray());
            }
        } catch (Exception e) {
            Log.e("ConvertAsyncTask", e.toString());
            path = "";
        }

        return path;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        ConvertToGif.setProgressPercent(progress[0]);
    }

    @Override
    protected void onPostExecute(String path) {
        ConvertToGif.onSaveComplete(path);
    }
}
