/*
 * Stand-in for WebRTC's MediaStream: a group of tracks. The code only names the type, and the
 * stand-in reports tracks without streams.
 */
package org.webrtc;

public final class MediaStream {
    private MediaStream() { }
}
