/*
 * Builds thumbnails in the background. A decoded .gif is centre-cropped to 128x128, any other file
 * is treated as a video and given a micro thumbnail, and a type label is drawn on the result.
 * Items are published one at a time, and the adapter is refreshed every fifth addition and once
 * more at the end.
 */
package com.caltavia.gifcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * Builds one GalleryItem per file and hands each on to be appended, on the UI thread, to the
 * GalleryActivity.items list that was current when the task was made.
 */
public class GalleryThumbTask extends AsyncTask<File[], GalleryItem, String> {
    private final List<GalleryItem> items = GalleryActivity.items;

    @Override
    protected String doInBackground(File[]... params) {
        for (int i = 0; i < params[0].length; i++) {
            GalleryItem item = new GalleryItem();

            // The path is set even for a missing file, whose item is still published without a
            // thumbnail.
            item.setPath(params[0][i].getPath());

            if (params[0][i].exists()) {
                Bitmap bitmap;
                String type;

                // The suffix test is case-sensitive, so a name ending in .GIF goes down the video
                // path.
                if (params[0][i].getPath().endsWith(".gif")) {
                    bitmap = BitmapFactory.decodeFile(params[0][i].getPath());
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, 128, 128);
                    type = "GIF";
                } else {
                    bitmap = ThumbnailUtils.createVideoThumbnail(params[0][i].getPath(),
                            MediaStore.Images.Thumbnails.MICRO_KIND);
                    type = "Mp4";
                }

                if (bitmap != null) {
                    Log.d("GalleryThumb", bitmap.getWidth() + "x" + bitmap.getHeight());

                    // A bitmap with zero height, or no bitmap at all, is replaced by the
                    // placeholder icon, which gets no label.
                    if (bitmap.getHeight() > 0) {
                        drawLabel(bitmap, type);
                    } else {
                        bitmap = BitmapFactory.decodeResource(GalleryActivity.resources,
                                R.drawable.ic_crop_original_white_48dp);
                    }
                } else {
                    bitmap = BitmapFactory.decodeResource(GalleryActivity.resources,
                            R.drawable.ic_crop_original_white_48dp);
                }

                item.setThumbnail(bitmap);
            }

            publishProgress(item);
        }

        return null;
    }

    private void drawLabel(Bitmap bitmap, String type) {
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setAlpha(100);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setShadowLayer(5, 5, 5, Color.GRAY);

        // Right-aligned text ends 2 pixels from the right edge, with its baseline 5 pixels above
        // the bottom.
        canvas.drawText(type, bitmap.getWidth() - 2, bitmap.getHeight() - 5, paint);
    }

    @Override
    protected void onProgressUpdate(GalleryItem... progress) {
        items.add(progress[0]);
        // Refreshes after the 1st, 6th, 11th and later items, since size - 1 is then 0, 5, 10.
        if (((items.size() - 1) % 5) == 0)
            GalleryActivity.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute(String result) {
        // Shows any items added after the last fifth-item refresh.
        GalleryActivity.adapter.notifyDataSetChanged();
    }
}
