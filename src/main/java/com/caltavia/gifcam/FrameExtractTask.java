/*
 * Extracts frames on a background thread and hands progress and the result to VideoTrimActivity on
 * the UI thread through AsyncTask callbacks. It takes the trim range from VideoTrimActivity's
 * static startMs and endMs, and the spacing from MainActivity.fpsDelay. It also writes shared
 * static state: MainActivity.frameKeys is cleared and refilled in frame order, and
 * MainActivity.isPortrait is set from the first frame.
 */
package com.caltavia.gifcam;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Grabs a frame every MainActivity.fpsDelay between the trim points, scales it, and writes it
 * as a numbered JPEG, collecting paths in MainActivity.frameKeys.
 */
public class FrameExtractTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * Used only within doInBackground.
     */
    Bitmap frame = null;

    private Bitmap scaleBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;

        Bitmap outputBitmap;
        int maxGifSize;
        int outputWidth, outputHeight;
        // Quality 0–2 pick 512, 720 or 1280, and any other value picks 1920.
        if (MainActivity.quality == 0) {
            maxGifSize = 512;
        } else if (MainActivity.quality == 1) {
            maxGifSize = 720;
        } else if (MainActivity.quality == 2) {
            maxGifSize = 1280;
        } else {
            maxGifSize = 1920;
        }

        int inputWidth = bitmap.getWidth();
        int inputHeight = bitmap.getHeight();

        // The longer side becomes maxGifSize and the other keeps the ratio, rounded up to even.
        // 1000x335 at 512 gives 171, which becomes 172. A square frame takes the else branch.
        if (inputWidth > inputHeight) {
            outputWidth = maxGifSize;
            outputHeight = outputWidth * inputHeight / inputWidth;
            if (outputHeight % 2 == 1)
                outputHeight++;
        }
        else {
            outputHeight = maxGifSize;
            outputWidth = outputHeight * inputWidth / inputHeight;
            if (outputWidth % 2 == 1)
                outputWidth++;
        }

        outputBitmap = Bitmap.createScaledBitmap(bitmap, outputWidth, outputHeight, true);
        return outputBitmap;
    }

    private String saveJpeg(Bitmap b, int position) {
        // Zero padding keeps names sorted in frame order, so 7 becomes "007"; from 1000 upward the
        // names grow to four digits.
        String jpegFilename = String.format("%03d", position);
        jpegFilename += ".jpg";
        jpegFilename = jpegFilename.replaceAll(" ", "");

        File bitmapFilePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Cinemagraph");

        // A failed mkdirs is only logged; the write below then fails and returns null.
        if (!bitmapFilePath.exists()) {
            Log.d("ConvertToJpeg", "File does not exist");
            bitmapFilePath.mkdirs();
            if (!bitmapFilePath.exists())
                Log.d("ConvertToJpeg", "File not created");
        }

        bitmapFilePath = new File(bitmapFilePath, MainActivity.tempDataFolder);

        if (!bitmapFilePath.exists()) {
            Log.d("ConvertToJpeg", "File does not exist");
            bitmapFilePath.mkdirs();
            if (!bitmapFilePath.exists())
                Log.d("ConvertToJpeg", "File not created");
        }

        File file = new File(bitmapFilePath.getAbsolutePath() + File.separator + jpegFilename);
        String filePath = file.getAbsolutePath();

        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            // Recycling here frees the pixels, so the caller must not use the bitmap again;
            // doInBackground clears frame right after.
            b.recycle();
            return filePath;
        } catch (Exception e) {
            Log.e("VideoToJpeg", "saveImage " + e.toString());
            return null;
        }
    }

    private void recordOrientation(Bitmap frame) {
        if (frame != null) {
            if (frame.getWidth() > frame.getHeight()) {
                MainActivity.isPortrait = false;
                Log.d("VideoToJpeg", "Landscape Video " + frame.getWidth() + "x" + frame.getHeight());
            }
            else {
                // Equal width and height count as portrait.
                MainActivity.isPortrait = true;
                Log.d("VideoToJpeg", "Portrait Video" + frame.getWidth() + "x" + frame.getHeight());
            }
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {

        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0]);
            // Milliseconds are multiplied by 1000 into microseconds for getFrameAtTime.
            long framePos = VideoTrimActivity.startMs * 1000;
            long trimEndMS = VideoTrimActivity.endMs * 1000;
            long frameDelta = MainActivity.fpsDelay * 1000;
            MainActivity.frameKeys.clear();

            String jpegPath;
            int percent = 0;
            long total;
            int current = 0;
            // For example, 1000 to 3000 ms at 100 ms gives 20 frames for the progress percentage; a
            // range shorter than one delay still counts one.
            total = Math.max(1, (trimEndMS - framePos) / frameDelta);

            while (framePos < trimEndMS) {
                frame = retriever.getFrameAtTime(framePos, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
                // A null frame is skipped without advancing current, so file numbers stay
                // contiguous.
                if (frame != null) {
                    if (current == 0)
                        recordOrientation(frame);
                    frame = scaleBitmap(frame);
                    jpegPath = saveJpeg(frame, current);
                    frame = null;
                    MainActivity.frameKeys.add(jpegPath);
                    // With 20 frames in total, the frame at current 5 reports 25 percent.
                    percent = (int)(current * 100 / total);
                    Log.d("VideoToJepg", "framePos=" + framePos + " path=" + jpegPath);
                    publishProgress(percent);
                    current++;
                }
                framePos += frameDelta;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // Errors from release are ignored, so the result above is still returned.
                retriever.release();
            } catch (RuntimeException ex) {
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean output) {
        // Runs on the UI thread and passes true only if the whole loop ran without an exception.
        VideoTrimActivity.onConversionFinished(output);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        VideoTrimActivity.updateProgress(values[0]);
    }
}
