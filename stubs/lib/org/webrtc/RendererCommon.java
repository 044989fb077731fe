/*
 * Stand-in for WebRTC's RendererCommon: holds the renderer events type, which the code only names.
 */
package org.webrtc;

public final class RendererCommon {
    private RendererCommon() { }

    /** No frames are drawn here, so no renderer event is ever reported. */
    public interface RendererEvents { }
}
