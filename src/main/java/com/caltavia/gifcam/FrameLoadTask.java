package com.caltavia.gifcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;

/**
 * Decodes one saved frame off the UI thread and publishes it as ConvertToGif.currentimg.
 */
public class FrameLoadTask extends AsyncTask<String, Integer, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... params) {
        File imageFile = new File(params[0]);
        Bitmap bitmap = null;

        // A missing or undecodable file leaves currentimg null.
        if (imageFile.exists()) {
            bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ConvertToGif.currentimg = bitmap;
        // Runs on the UI thread once loading ends, whether or not it succeeded.
        ConvertToGif.isFrameLoading = false;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {}
}
