// Stand-in for the WebRTC plugin of the Dart UI (not served): it keeps the local tracks by id and the
// audio processing of the capture side.
package com.cloudwebrtc.webrtc;

import com.cloudwebrtc.webrtc.audio.AudioProcessingController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterWebRTCPlugin {
    public static FlutterWebRTCPlugin sharedSingleton;

    private final Map<String, LocalTrack> localTracks = new ConcurrentHashMap<>();
    private final AudioProcessingController audioProcessingController = new AudioProcessingController();

    /** A track the host's camera or microphone opened. */
    public void addLocalTrack(LocalTrack track) {
        localTracks.put(track.id(), track);
    }

    public LocalTrack getLocalTrack(String trackId) {
        return localTracks.get(trackId);
    }

    public AudioProcessingController getAudioProcessingController() {
        return audioProcessingController;
    }
}
