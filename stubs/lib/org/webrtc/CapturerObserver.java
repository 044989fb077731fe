/*
 * Stand-in for WebRTC's CapturerObserver: where a capturer delivers frames. No frames exist here,
 * so it has no members.
 */
package org.webrtc;

public interface CapturerObserver { }
