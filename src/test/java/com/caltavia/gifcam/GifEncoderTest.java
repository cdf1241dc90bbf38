/*
 * Tests of the app's GifEncoder write GIFs into memory and read them back with the JDK's ImageIO
 * GIF reader, checking pixels and metadata. The encoder is used in a fixed order: start on a
 * stream, addFrame for each frame, then finish. Delay and quality are set before the frames, while
 * setRepeat takes effect even when called after them. Calls made before start report failure.
 */
package com.caltavia.gifcam;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {

    private static ImageReader read(byte[] gif) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
        return reader;
    }

    private static IIOMetadataNode metadata(ImageReader reader, int index) throws Exception {
        return (IIOMetadataNode) reader.getImageMetadata(index).getAsTree("javax_imageio_gif_image_1.0");
    }

    /**
     * Allows less than 24 per channel, which is tighter than the editor tests, because these
     * frames are not JPEG-compressed.
     */
    private static boolean close(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    @Test
    public void noisyFrameSurvivesPaletteAndLzwWithDelayAndLoopSetAfterTheFrames() throws Exception {
        int[] colours = new int[16];
        for (int i = 0; i < 16; i++) {
            // Red takes the low two bits and green the next two, each in steps of 85; for example,
            // i = 5 gives (85,85,128). The sixteen colours fit within a GIF palette.
            colours[i] = Color.rgb((i & 3) * 85, (i >> 2) * 85, 128);
        }
        int width = 200, height = 150;
        int[] pixels = new int[width * height];
        // A fixed seed makes the noise the same on every run.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = colours[random.nextInt(16)];
        }
        Bitmap solid = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        solid.eraseColor(Color.rgb(30, 160, 90));

        GifEncoder encoder = new GifEncoder();
        encoder.setDelay(120);
        encoder.setQuality(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(encoder.start(out));
        assertTrue(encoder.addFrame(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)));
        assertTrue(encoder.addFrame(solid));
        // setRepeat is called after both frames, yet the loop extension must still appear in the
        // output.
        encoder.setRepeat(0);
        assertTrue(encoder.finish());

        byte[] gif = out.toByteArray();
        assertEquals("GIF89a", new String(gif, 0, 6, StandardCharsets.US_ASCII));
        // Every GIF starts with the GIF89a header and ends with the 0x3b trailer byte.
        assertEquals(0x3b, gif[gif.length - 1]);
        ImageReader reader = read(gif);
        assertEquals(2, reader.getNumImages(true));
        java.awt.image.BufferedImage first = reader.read(0);
        for (int i = 0; i < pixels.length; i++) {
            assertTrue("pixel " + i, close(pixels[i], first.getRGB(i % width, i / width)));
        }
        assertTrue(close(Color.rgb(30, 160, 90), reader.read(1).getRGB(7, 7)));
        for (int i = 0; i < 2; i++) {
            Node control = metadata(reader, i).getElementsByTagName("GraphicControlExtension").item(0);
            // 120 ms is stored as 12 hundredths of a second on each frame.
            assertEquals("12", ((IIOMetadataNode) control).getAttribute("delayTime"));
        }
        IIOMetadataNode loop = (IIOMetadataNode) metadata(reader, 0).getElementsByTagName("ApplicationExtension").item(0);
        assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
        // In the NETSCAPE block, bytes 1 and 2 hold the loop count, low byte first; both zero
        // means the animation loops forever.
        assertEquals(0, ((byte[]) loop.getUserObject())[1] | ((byte[]) loop.getUserObject())[2]);
    }

    @Test
    public void noLoopExtensionUnlessRepeatIsSetAndNothingWithoutStart() throws Exception {
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        GifEncoder encoder = new GifEncoder();
        // Before start, both addFrame and finish return false.
        assertFalse(encoder.addFrame(frame));
        assertFalse(encoder.finish());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.start(out);
        encoder.addFrame(frame);
        encoder.setRepeat(-1);
        encoder.finish();
        ImageReader reader = read(out.toByteArray());
        assertEquals(1, reader.getNumImages(true));
        // A repeat of -1 leaves out the application extension, so the GIF plays once.
        assertEquals(0, metadata(reader, 0).getElementsByTagName("ApplicationExtension").getLength());
    }
}
