/*
 * Stand-in for WebRTC's MediaStreamTrack: the base of audio and video tracks. No media flows here,
 * so enabling a track changes nothing.
 */
package org.webrtc;

public abstract class MediaStreamTrack {
    MediaStreamTrack() { }

    public boolean setEnabled(boolean enabled) {
        return true;
    }

    public void dispose() { }
}
