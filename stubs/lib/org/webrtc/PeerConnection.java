/*
 * Stand-in for WebRTC's PeerConnection: one call with one remote peer. No network is used: it
 * makes its SDP text and a host candidate on 127.0.0.1 locally, answers every step synchronously,
 * and treats the call as connected once the answer is in place on its side. When a remote answer
 * is applied it reports one incoming video track. Closing reports nothing.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class PeerConnection {

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum IceConnectionState { CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }

    /** The code only names this type; the stand-in never reports a signaling state. */
    public enum SignalingState { }

    /** The code only names this type; the stand-in never reports a gathering state. */
    public enum IceGatheringState { }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { }
    }

    public static class IceServer {
        private IceServer() { }

        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            private Builder() { }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean sending = false;
    private boolean closed = false;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (closed) throw new IllegalStateException("PeerConnection is closed");
        sending = true;
        return new RtpSender();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, makeSdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed || !isOffer(remoteDescription)) {
            sdpObserver.onCreateFailure(
                    closed ? "PeerConnection is closed" : "No remote offer to answer");
            return;
        }
        sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.ANSWER, makeSdp()));
    }

    /** The local answer completes the call on this side: it is then reported connected. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = checkDescription(sdp, remoteDescription);
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                + ThreadLocalRandom.current().nextInt(49152, 65536) + " typ host"));
        if (sdp.type == SessionDescription.Type.ANSWER) {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    /** A remote answer brings the remote peer's video track, and the call is then connected. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = checkDescription(sdp, localDescription);
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        if (sdp.type == SessionDescription.Type.ANSWER) {
            observer.onAddTrack(new RtpReceiver(new VideoTrack()), new MediaStream[0]);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    /** Accepted once the remote description is known. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return !closed && remoteDescription != null && candidate != null && candidate.sdp != null;
    }

    public void close() {
        closed = true;
    }

    public void dispose() {
        closed = true;
    }

    /** Null when sdp may be applied; an answer must follow an offer from the other side. */
    private String checkDescription(SessionDescription sdp, SessionDescription otherSide) {
        if (closed) return "PeerConnection is closed";
        if (sdp == null || sdp.type == null || sdp.description == null
                || sdp.description.isEmpty()) {
            return "Empty session description";
        }
        if (sdp.type == SessionDescription.Type.ANSWER && !isOffer(otherSide)) {
            return "An answer needs an offer from the other side first";
        }
        return null;
    }

    private static boolean isOffer(SessionDescription sdp) {
        return sdp != null && sdp.type == SessionDescription.Type.OFFER;
    }

    /** One audio and one video section; this side sends when it has tracks, else it receives. */
    private String makeSdp() {
        long session = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        String direction = sending ? "a=sendonly\r\n" : "a=recvonly\r\n";
        return "v=0\r\n"
                + "o=- " + session + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE 0 1\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:0\r\n" + direction
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:1\r\n" + direction
                + "a=rtpmap:96 VP8/90000\r\n";
    }
}
