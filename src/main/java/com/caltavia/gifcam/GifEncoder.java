package com.caltavia.gifcam;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated GIF89a. Each frame gets its own 256-colour table from ColorQuantizer and its
 * pixels compressed by LZWEncoder. The frames are kept until finish, which writes the header, the
 * loop extension when setRepeat was called (before or after the frames), the frames and the
 * trailer.
 */
public class GifEncoder {
    private OutputStream out;
    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    private int width, height;
    private int frameCount;
    private int delay; // hundredths of a second
    private int repeat = -1; // -1 writes no loop extension, 0 loops forever
    private int sample = 10;

    /**
     * The delay of each frame in milliseconds; GIF stores hundredths of a second.
     */
    public void setDelay(int ms) {
        delay = Math.round(ms / 10.0f);
    }

    /**
     * How many times the animation plays after the first; 0 loops forever.
     */
    public void setRepeat(int iterations) {
        if (iterations >= 0) {
            repeat = iterations;
        }
    }

    /**
     * ColorQuantizer's sampling factor: 1 reads every pixel, larger values fewer and are faster.
     */
    public void setQuality(int quality) {
        sample = Math.max(1, quality);
    }

    public boolean start(OutputStream os) {
        out = os;
        frames.reset();
        frameCount = 0;
        return os != null;
    }

    public boolean addFrame(Bitmap image) {
        if (out == null || image == null) {
            return false;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        if (frameCount == 0) {
            width = w;
            height = h;
        }
        int[] argb = new int[w * h];
        image.getPixels(argb, 0, w, 0, 0, w, h);
        // ColorQuantizer reads blue, green, red byte triples
        byte[] bgr = new byte[argb.length * 3];
        for (int i = 0, k = 0; i < argb.length; i++) {
            bgr[k++] = (byte) argb[i];
            bgr[k++] = (byte) (argb[i] >> 8);
            bgr[k++] = (byte) (argb[i] >> 16);
        }
        ColorQuantizer quantizer = new ColorQuantizer(bgr, bgr.length, sample);
        byte[] palette = quantizer.quantize();
        byte[] indexed = new byte[argb.length];
        for (int i = 0, k = 0; i < indexed.length; i++, k += 3) {
            indexed[i] = (byte) quantizer.searchIndex(bgr[k] & 0xff, bgr[k + 1] & 0xff, bgr[k + 2] & 0xff);
        }
        // the colour table is written red, green, blue
        for (int i = 0; i < palette.length; i += 3) {
            byte blue = palette[i];
            palette[i] = palette[i + 2];
            palette[i + 2] = blue;
        }
        try {
            // graphic control extension: no disposal, no transparency, the delay
            frames.write(new byte[]{0x21, (byte) 0xf9, 4, 0});
            writeShort(frames, delay);
            frames.write(new byte[]{0, 0});
            // image descriptor with a local colour table of 256 entries
            frames.write(0x2c);
            writeShort(frames, 0);
            writeShort(frames, 0);
            writeShort(frames, w);
            writeShort(frames, h);
            frames.write(0x87);
            frames.write(palette);
            new LZWEncoder(w, h, indexed, 8).encode(frames);
        } catch (IOException e) {
            return false;
        }
        frameCount++;
        return true;
    }

    public boolean finish() {
        if (out == null) {
            return false;
        }
        try {
            out.write("GIF89a".getBytes("US-ASCII"));
            // logical screen descriptor: no global colour table, 8 bits of colour resolution
            writeShort(out, width);
            writeShort(out, height);
            out.write(new byte[]{0x70, 0, 0});
            if (repeat >= 0) {
                out.write(new byte[]{0x21, (byte) 0xff, 11});
                out.write("NETSCAPE2.0".getBytes("US-ASCII"));
                out.write(new byte[]{3, 1});
                writeShort(out, repeat);
                out.write(0);
            }
            frames.writeTo(out);
            out.write(0x3b);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            out = null;
        }
    }

    private static void writeShort(OutputStream os, int value) throws IOException {
        os.write(value & 0xff);
        os.write((value >> 8) & 0xff);
    }
}
