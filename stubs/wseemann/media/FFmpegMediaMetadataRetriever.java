package wseemann.media;

import android.graphics.Bitmap;

import org.jcodec.api.specific.AVCMP4Adaptor;
import org.jcodec.common.AndroidUtil;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;

/**
 * Stand-in for FFmpegMediaMetadataRetriever, whose native libraries can't load on this JVM: it
 * decodes frames of an MP4 (H.264) file with jcodec.
 */
public class FFmpegMediaMetadataRetriever {
    public static final int OPTION_CLOSEST = 3;

    private SeekableByteChannel channel;
    private AbstractMP4DemuxerTrack track;
    private AVCMP4Adaptor decoder;
    private int[][] buffer;
    private Packet shownPacket;
    private Picture shownPicture;

    /**
     * Throws IllegalArgumentException when the file can't be opened or holds no readable video.
     */
    public void setDataSource(String path) {
        try {
            channel = NIOUtils.readableFileChannel(new File(path));
            track = new MP4Demuxer(channel).getVideoTrack();
            decoder = new AVCMP4Adaptor(track);
            buffer = decoder.allocatePicture();
        } catch (Exception e) {
            release();
            throw new IllegalArgumentException("Cannot read video " + path, e);
        }
    }

    /**
     * The frame shown at the given time in microseconds, or null past the end of the video.
     * jcodec's seek needs the sync sample table that jcodec's own encoder leaves out, so frames are
     * decoded in order: on from the frame shown last, or from the first frame for an earlier time.
     */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        double seconds = timeUs / 1000000.0;
        try {
            if (shownPacket == null || shownPacket.getPtsD() > seconds) {
                track.gotoFrame(0);
                shownPacket = null;
            }
            while (shownPacket == null || shownPacket.getPtsD() + shownPacket.getDurationD() <= seconds) {
                Packet packet = track.nextFrame();
                if (packet == null) {
                    return null;
                }
                shownPicture = decoder.decodeFrame(packet, buffer);
                shownPacket = packet;
            }
            return AndroidUtil.toBitmap(shownPicture);
        } catch (Exception e) {
            // an unreadable frame counts as no frame
            return null;
        }
    }

    public void release() {
        if (channel != null) {
            NIOUtils.closeQuietly(channel);
            channel = null;
        }
        track = null;
        decoder = null;
        shownPacket = null;
        shownPicture = null;
    }
}
