/*
 * Converts one preview frame through a JPEG round trip. The YUV data is compressed at 90, decoded,
 * scaled so its longer side fits the quality setting, rotated, mirrored for the front camera, then
 * compressed again and saved. yuvToBitmap increments MainActivity.tempDataIndex before saveImage
 * reads it for the file name, so they must run in that order.
 */
package com.caltavia.gifcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Turns one camera preview frame into a scaled, rotated JPEG under
 * Pictures/Cinemagraph/<tempDataFolder>, then passes its path, or null, to
 * MainActivity.onFrameSaved.
 */
public class ConvertToJpeg extends AsyncTask<YuvImage, Integer, String> {

    private static Bitmap yuvToBitmap(YuvImage image) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // The crop covers the whole preview, so the YuvImage must have previewSize's dimensions.
        image.compressToJpeg(new Rect(0, 0, MainActivity.previewSize.width, MainActivity.previewSize.height), 90, os);

        byte[] jpegByteArray = os.toByteArray();

        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);

        int outputSize;

        // Quality picks the longer output side: 0 gives 512, 1 gives 720, 2 gives 1280, and
        // anything else 1920.
        if (MainActivity.quality == 0) {
            outputSize = 512;
        } else if (MainActivity.quality == 1) {
            outputSize = 720;
        } else if (MainActivity.quality == 2) {
            outputSize = 1280;
        } else {
            outputSize = 1920;
        }

        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int scaledWidth;
        int scaledHeight;

        // Scale the longer side to the output size, keeping the other side even
        if (originalWidth > originalHeight) {
            scaledWidth = outputSize;
            // Integer division truncates first. A 1920x1080 frame at quality 1 gives 720 x 405,
            // which is rounded up to 406.
            scaledHeight = originalHeight * outputSize / originalWidth;
            scaledHeight = scaledHeight % 2 == 1 ? scaledHeight + 1 : scaledHeight;
        } else {
            // Square frames take this branch, so both sides become outputSize.
            scaledWidth = originalWidth * outputSize / originalHeight;
            scaledWidth = scaledWidth % 2 == 1 ? scaledWidth + 1 : scaledWidth;
            scaledHeight = outputSize;
        }

        Matrix matrix = new Matrix();

        // The rear camera in portrait at 90 degrees turns 90. Every other case turns by 360 minus
        // the angle, so 270 becomes 90 and 0 a full turn. The front camera is then mirrored left
        // to right after the turn.
        if (MainActivity.isPortrait && MainActivity.rotationDegrees == 90 && !MainActivity.isFrontCam) {
            matrix.postRotate(MainActivity.rotationDegrees);
        } else {
            matrix.postRotate(360 - MainActivity.rotationDegrees);

            if (MainActivity.isFrontCam) {
                matrix.postScale(-1, 1);
            }
        }

        // Scaling happens before rotation, so scaledWidth and scaledHeight are pre-rotation
        // sizes. A 90 degree turn swaps them.
        bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // Incremented before saving, so a counter at 0 yields 001.jpg. %03d pads to three digits,
        // and larger numbers simply grow wider.
        MainActivity.tempDataIndex++;

        return bitmap;
    }

    private String saveImage(Bitmap bitmap) {

        String filename = String.format("%03d", MainActivity.tempDataIndex) + ".jpg";

        filename = filename.replaceAll(" ", "");

        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Cinemagraph");

        // mkdirs failures are only logged. Opening the stream then throws, and the method returns
        // null.
        if (!directory.exists()) {
            Log.d("ConvertToJpeg", "File does not exist");

            directory.mkdirs();

            if (!directory.exists()) {
                Log.d("ConvertToJpeg", "File not created");
            }
        }

        directory = new File(directory, MainActivity.tempDataFolder);

        if (!directory.exists()) {
            Log.d("ConvertToJpeg", "File does not exist");

            directory.mkdirs();

            if (!directory.exists()) {
                Log.d("ConvertToJpeg", "File not created");
            }
        }

        File imageFile = new File(directory.getAbsolutePath() + File.separator + filename);
        String path = imageFile.getAbsolutePath();

        try (FileOutputStream fos = new FileOutputStream(imageFile)) {

            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();

            // Recycled only after a successful compress; on an exception the bitmap is left to the
            // collector.
            bitmap.recycle();

            return path;
        } catch (Exception e) {
            Log.e("ConvertToJpeg", "saveImage " + e.toString());
        }

        // null tells onFrameSaved that no frame was stored.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(String path) {
        MainActivity.onFrameSaved(path);
    }

    @Override
    protected String doInBackground(YuvImage... images) {
        Bitmap bitmap = yuvToBitmap(images[0]);
        return saveImage(bitmap);
    }
}
