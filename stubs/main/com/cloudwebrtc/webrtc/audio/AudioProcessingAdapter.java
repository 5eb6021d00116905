// Stand-in for the WebRTC plugin's audio processing adapter (not served): it initializes each
// processor with the capture rate and channel count and runs each captured buffer through them.
package com.cloudwebrtc.webrtc.audio;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioProcessingAdapter {
    public interface ExternalAudioFrameProcessing {
        void initialize(int sampleRateHz, int numChannels);

        void reset(int newRate);

        void process(int numBands, int numFrames, ByteBuffer buffer);
    }

    private final List<ExternalAudioFrameProcessing> processors = new CopyOnWriteArrayList<>();
    private int sampleRateHz = 48000;
    private int numChannels = 1;

    public void addProcessor(ExternalAudioFrameProcessing processor) {
        processor.initialize(sampleRateHz, numChannels);
        processors.add(processor);
    }

    public void removeProcessor(ExternalAudioFrameProcessing processor) {
        processors.remove(processor);
    }

    /** The capture side: the rate and channels it records with. */
    public void initialize(int sampleRateHz, int numChannels) {
        this.sampleRateHz = sampleRateHz;
        this.numChannels = numChannels;
        for (ExternalAudioFrameProcessing processor : processors) {
            processor.initialize(sampleRateHz, numChannels);
        }
    }

    /** The capture side: one buffer of float samples in the 16-bit range, processed in place. */
    public void process(int numBands, int numFrames, ByteBuffer buffer) {
        for (ExternalAudioFrameProcessing processor : processors) {
            processor.process(numBands, numFrames, buffer);
        }
    }
}
