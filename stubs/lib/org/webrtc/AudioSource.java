/*
 * Stand-in for WebRTC's AudioSource: the microphone feed behind an audio track. No sound is
 * recorded here; the object is only passed on.
 */
package org.webrtc;

public final class AudioSource {
    AudioSource() { }

    public void dispose() { }
}
