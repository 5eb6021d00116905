// Stand-in for the WebRTC plugin's local video track (not served): each captured frame runs through
// the processors in the order they were added, and the last result is what the track sends.
package com.cloudwebrtc.webrtc.video;

import com.cloudwebrtc.webrtc.LocalTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.VideoFrame;

public class LocalVideoTrack extends LocalTrack {
    public interface ExternalVideoFrameProcessing {
        VideoFrame onFrame(VideoFrame frame);
    }

    private final List<ExternalVideoFrameProcessing> processors = new CopyOnWriteArrayList<>();

    public LocalVideoTrack(String id) {
        super(id);
    }

    public void addProcessor(ExternalVideoFrameProcessing processor) {
        processors.add(processor);
    }

    public void removeProcessor(ExternalVideoFrameProcessing processor) {
        processors.remove(processor);
    }

    /** The camera's side: one captured frame in, the frame the track sends out. */
    public VideoFrame onFrameCaptured(VideoFrame frame) {
        for (ExternalVideoFrameProcessing processor : processors) {
            frame = processor.onFrame(frame);
        }
        return frame;
    }
}
