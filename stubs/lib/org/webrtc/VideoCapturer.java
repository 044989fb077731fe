/*
 * Stand-in for WebRTC's VideoCapturer: something that captures frames into a video source.
 */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);
    void startCapture(int width, int height, int framerate);
    void changeCaptureFormat(int width, int height, int framerate);
    void stopCapture();
    void dispose();
}
