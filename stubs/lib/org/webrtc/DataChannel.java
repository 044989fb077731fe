/*
 * Stand-in for WebRTC's DataChannel: a message channel inside a call. The code only names the
 * type, and the stand-in never opens one.
 */
package org.webrtc;

public final class DataChannel {
    private DataChannel() { }
}
