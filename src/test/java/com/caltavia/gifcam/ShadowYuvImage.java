/*
 * Replaces YuvImage.compressToJpeg under Robolectric with a pure Java conversion of NV21 to ARGB,
 * then a JPEG compression through Bitmap.
 */
package com.caltavia.gifcam;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stands in for the device's native YuvImage.compressToJpeg, which Robolectric lacks: converts the
 * NV21 data in the rectangle to ARGB in Java and compresses it with Bitmap.compress.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] data = realImage.getYuvData();
        int frameWidth = realImage.getWidth();
        // The Y plane holds one byte per pixel, so the interleaved chroma plane starts at this
        // offset.
        int frameSize = frameWidth * realImage.getHeight();
        int width = rect.width();
        int height = rect.height();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int px = rect.left + x;
                int py = rect.top + y;
                int lum = (data[py * frameWidth + px] & 0xff) - 16;
                // Each V,U pair covers a 2x2 block: for pixel (5,3) the pair sits at frameSize +
                // 1*frameWidth + 4.
                int uv = frameSize + (py >> 1) * frameWidth + (px & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                // Negative luma is floored at 0; the coefficients are fixed point scaled by 1024,
                // which the shift by 10 undoes before clamping to 0..255.
                int c = 1192 * Math.max(lum, 0);
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
