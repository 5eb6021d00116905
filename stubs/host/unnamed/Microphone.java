// Stand-in for the device's microphone, which Robolectric lacks: a steady 440 Hz tone, delivered at
// the real sample rate (a read waits until its samples would have been spoken). AudioRecord reads
// it through Robolectric's source hook; MicMediaRecorder records it.
package unnamed;

import org.robolectric.shadows.ShadowAudioRecord;

public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    public static final double TONE_HZ = 440.0;

    private final int rate;
    private final long startNanos = System.nanoTime();
    private long delivered;

    public Microphone(int rate) {
        this.rate = rate;
    }

    /** Every AudioRecord the app opens hears this microphone. */
    public static void install() {
        ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate()));
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
        long due = (delivered + size) * 1_000_000_000L / rate;
        long wait = due - (System.nanoTime() - startNanos);
        if (wait > 0) {
            Host.sleep(wait / 1_000_000L);
        }
        for (int i = 0; i < size; i++) {
            double t = (double) (delivered + i) / rate;
            buffer[offset + i] = (short) (Math.sin(2 * Math.PI * TONE_HZ * t) * 0.3 * Short.MAX_VALUE);
        }
        delivered += size;
        return size;
    }
}
