/*
 * Stand-in for WebRTC's RtpSender: sends one local track in a call. Nothing is sent here; it keeps
 * the bitrate cap of its single encoding. getParameters hands out a copy, so a change takes hold
 * only through setParameters.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    private Integer maxBitrateBps;

    RtpSender() { }

    public RtpParameters getParameters() {
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        encodings.add(new RtpParameters.Encoding(maxBitrateBps));
        return new RtpParameters(encodings);
    }

    public boolean setParameters(RtpParameters parameters) {
        if (parameters == null || parameters.encodings == null
                || parameters.encodings.size() != 1) {
            return false;
        }
        maxBitrateBps = parameters.encodings.get(0).maxBitrateBps;
        return true;
    }
}
