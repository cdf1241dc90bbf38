package media.video.encode.mp4;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the MP4 frame encoder library, which is not served: it hands each bitmap on to
 * jcodec's H.264 SequenceEncoder, at 25 frames a second.
 */
public class Mp4FrameEncoder {
    private final SequenceEncoder encoder;

    public Mp4FrameEncoder(File file) throws IOException {
        encoder = SequenceEncoder.createSequenceEncoder(file, 25);
    }

    public void encodeFrame(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] rgb = picture.getData()[0];
        // jcodec keeps samples as signed bytes, shifted down by 128
        for (int i = 0, k = 0; i < argb.length; i++) {
            rgb[k++] = (byte) (((argb[i] >> 16) & 0xff) - 128);
            rgb[k++] = (byte) (((argb[i] >> 8) & 0xff) - 128);
            rgb[k++] = (byte) ((argb[i] & 0xff) - 128);
        }
        encoder.encodeNativeFrame(picture);
    }

    public void finish() throws IOException {
        encoder.finish();
    }
}
