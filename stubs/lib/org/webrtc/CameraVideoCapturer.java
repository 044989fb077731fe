/*
 * Stand-in for WebRTC's CameraVideoCapturer: a capturer backed by a camera that can flip between
 * cameras, with the handler types it reports to.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    void switchCamera(CameraSwitchHandler handler);

    interface CameraEventsHandler {
        void onCameraError(String error);
        void onCameraDisconnected();
        void onCameraFreezed(String error);
        void onCameraOpening(String cameraName);
        void onFirstFrameAvailable();
        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String error);
    }
}
