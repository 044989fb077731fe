/*
 * Stand-in for WebRTC's VideoTrack: a video feed. No frames flow here, so sinks are accepted and
 * not fed.
 */
package org.webrtc;

public final class VideoTrack extends MediaStreamTrack {
    VideoTrack() { }

    public void addSink(VideoSink sink) { }

    public void removeSink(VideoSink sink) { }
}
