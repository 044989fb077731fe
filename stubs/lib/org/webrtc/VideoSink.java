/*
 * Stand-in for WebRTC's VideoSink: something a video track can feed. No frames exist here, so it
 * has no members.
 */
package org.webrtc;

public interface VideoSink { }
