/*
 * Stand-in for WebRTC's SurfaceTextureHelper: the texture a camera draws into. No texture is made
 * here; the object is only handed to the capturer.
 */
package org.webrtc;

public final class SurfaceTextureHelper {
    private SurfaceTextureHelper() { }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() { }
}
