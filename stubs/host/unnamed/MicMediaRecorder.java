// Stand-in for the device's MediaRecorder (Robolectric's writes no file): between start and stop it
// records the Microphone stand-in, and on stop writes what it captured, as 16-bit PCM, into its
// output file. Like a device's, stop throws when nothing was captured.
package unnamed;

import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MicMediaRecorder extends ShadowMediaRecorder {
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private volatile boolean capturing;
    private Thread capture;

    @Implementation
    @Override
    protected void start() {
        super.start();
        int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 44100;
        Microphone mic = new Microphone(rate);
        capturing = true;
        capture = new Thread(() -> {
            short[] buffer = new short[rate / 20];
            while (capturing) {
                int n = mic.readInShortArray(buffer, 0, buffer.length, true);
                synchronized (captured) {
                    for (int i = 0; i < n; i++) {
                        captured.write(buffer[i] & 0xFF);
                        captured.write(buffer[i] >> 8 & 0xFF);
                    }
                }
            }
        }, "mic");
        capture.start();
    }

    @Implementation
    @Override
    protected void stop() {
        capturing = false;
        try {
            capture.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.stop();
        synchronized (captured) {
            if (captured.size() == 0) {
                throw new RuntimeException("stop failed: nothing recorded");
            }
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                captured.writeTo(out);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
