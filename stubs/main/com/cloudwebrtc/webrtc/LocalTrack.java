// Stand-in for the WebRTC plugin's local media track (not served).
package com.cloudwebrtc.webrtc;

public class LocalTrack {
    private final String id;

    public LocalTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
