// Stand-in for the device's MediaMuxer (Robolectric's closes a descriptor it is given and leaves it
// unreadable): each sample is written where it belongs in the output, and a descriptor it is given
// stays open and readable from its start once the muxer stops, as on a device after a rewind.
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class MemoryMuxer {
    private FileChannel out;
    private FileOutputStream owned;
    private long written;
    private int tracks;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        owned = new FileOutputStream(path);
        out = owned.getChannel();
    }

    @Implementation
    protected void __constructor__(FileDescriptor fd, int format) {
        // Positional writes leave the descriptor's own offset at the start.
        out = new FileOutputStream(fd).getChannel();
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        return tracks++;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo)
            throws IOException {
        ByteBuffer sample = byteBuf.duplicate();
        sample.limit(bufferInfo.offset + bufferInfo.size).position(bufferInfo.offset);
        while (sample.hasRemaining()) {
            written += out.write(sample, written);
        }
    }

    @Implementation
    protected void stop() throws IOException {
        if (owned != null) {
            owned.close();
        }
    }

    @Implementation
    protected void release() throws IOException {
        stop();
    }
}
