/*
 * Stand-in for WebRTC's PeerConnectionFactory: makes sources, tracks and peer connections. No
 * native library loads; initialize only records that it ran, and a factory can be built only
 * after it.
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

public final class PeerConnectionFactory {
    private static boolean initialized = false;

    private PeerConnectionFactory() { }

    /**
     * WebRTC loads its native library and sets up global state here; this stub ignores the options
     * and only records the call.
     */
    public static synchronized void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
            PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public void dispose() { }

    public static final class InitializationOptions {
        private InitializationOptions() { }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static final class Builder {
            private Builder() { }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static final class Builder {
        private Builder() { }

        /**
         * The module is ignored here, while WebRTC's builder keeps it for the new factory.
         */
        public Builder setAudioDeviceModule(JavaAudioDeviceModule module) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            synchronized (PeerConnectionFactory.class) {
                if (!initialized) {
                    throw new IllegalStateException(
                            "PeerConnectionFactory.initialize was not called");
                }
            }
            return new PeerConnectionFactory();
        }
    }
}
