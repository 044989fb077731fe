/*
 * Stand-in for WebRTC's Camera2Enumerator: lists the phone's cameras and makes capturers for
 * them. No camera is opened here: it lists a back camera "0" and a front camera "1", and its
 * capturers only track which camera is in use and whether they are capturing. A flip while
 * capturing succeeds at once; one while not capturing reports an error.
 */
package org.webrtc;

import android.content.Context;

public final class Camera2Enumerator {
    private static final String BACK = "0";
    private static final String FRONT = "1";

    public Camera2Enumerator(Context context) { }

    public String[] getDeviceNames() {
        return new String[] { BACK, FRONT };
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!BACK.equals(deviceName) && !FRONT.equals(deviceName)) {
            throw new IllegalArgumentException("No camera named " + deviceName);
        }
        return new Capturer(deviceName);
    }

    private static final class Capturer implements CameraVideoCapturer {
        private String deviceName;
        private boolean capturing = false;

        Capturer(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public void initialize(SurfaceTextureHelper helper, Context context,
                CapturerObserver observer) { }

        @Override
        public void startCapture(int width, int height, int framerate) {
            capturing = true;
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) { }

        @Override
        public void stopCapture() {
            capturing = false;
        }

        @Override
        public void dispose() {
            capturing = false;
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            if (!capturing) {
                if (handler != null) handler.onCameraSwitchError("Camera is not capturing");
                return;
            }
            deviceName = FRONT.equals(deviceName) ? BACK : FRONT;
            if (handler != null) handler.onCameraSwitchDone(FRONT.equals(deviceName));
        }
    }
}
