/*
 * Stand-in for WebRTC's JavaAudioDeviceModule: the microphone and speaker behind a factory. No
 * audio device is opened here; the module only lets a factory be built.
 */
package org.webrtc.audio;

import android.content.Context;

public final class JavaAudioDeviceModule {
    private JavaAudioDeviceModule() { }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private Builder() { }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }
}
