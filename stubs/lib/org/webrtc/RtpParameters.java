/*
 * Stand-in for WebRTC's RtpParameters: a sender's encodings and their bitrate caps.
 */
package org.webrtc;

import java.util.List;

public class RtpParameters {
    public final List<Encoding> encodings;

    RtpParameters(List<Encoding> encodings) {
        this.encodings = encodings;
    }

    public static class Encoding {
        /** Null means no cap. */
        public Integer maxBitrateBps;

        Encoding(Integer maxBitrateBps) {
            this.maxBitrateBps = maxBitrateBps;
        }
    }
}
