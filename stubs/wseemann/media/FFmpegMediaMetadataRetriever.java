package wseemann.media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for FFmpegMediaMetadataRetriever, whose native libraries can't load on this JVM: it
 * decodes frames of an MP4 (H.264) file with jcodec's FrameGrab.
 */
public class FFmpegMediaMetadataRetriever {
    public static final int OPTION_CLOSEST = 3;

    private SeekableByteChannel channel;
    private FrameGrab grab;

    /**
     * Throws IllegalArgumentException when the file can't be opened or holds no readable video.
     */
    public void setDataSource(String path) {
        try {
            channel = NIOUtils.readableChannel(new File(path));
            grab = FrameGrab.createFrameGrab(channel);
        } catch (Exception e) {
            release();
            throw new IllegalArgumentException("Cannot read video " + path, e);
        }
    }

    /**
     * The frame at the given time in microseconds, or null past the end of the video.
     */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        try {
            Picture frame = grab.seekToSecondPrecise(timeUs / 1000000.0).getNativeFrame();
            if (frame == null) {
                return null;
            }
            Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
            int width = frame.getCroppedWidth();
            int height = frame.getCroppedHeight();
            byte[] data = rgb.getData()[0];
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0, k = (y * rgb.getWidth()) * 3; x < width; x++, k += 3) {
                    argb[y * width + x] = 0xff000000 | ((data[k] + 128) << 16)
                            | ((data[k + 1] + 128) << 8) | (data[k + 2] + 128);
                }
            }
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    public void release() {
        if (channel != null) {
            NIOUtils.closeQuietly(channel);
            channel = null;
        }
        grab = null;
    }
}
