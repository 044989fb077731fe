/*
 * Stand-in for WebRTC's VideoSource: the camera feed behind a video track. No frames arrive here;
 * its capturer observer only links a capturer to it.
 */
package org.webrtc;

public final class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() { };

    VideoSource() { }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() { }
}
