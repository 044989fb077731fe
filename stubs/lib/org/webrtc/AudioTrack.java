/*
 * Stand-in for WebRTC's AudioTrack: a sound feed. No sound flows here.
 */
package org.webrtc;

public final class AudioTrack extends MediaStreamTrack {
    AudioTrack() { }
}
