// Stand-in for the WebRTC plugin's audio processing controller (not served).
package com.cloudwebrtc.webrtc.audio;

public class AudioProcessingController {
    public final AudioProcessingAdapter capturePostProcessing = new AudioProcessingAdapter();
}
