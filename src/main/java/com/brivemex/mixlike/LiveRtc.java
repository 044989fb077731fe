/*
 * Runs WebRTC live video in two roles. As broadcaster it opens a camera and microphone, builds one
 * set of local tracks, and answers each viewer's offer with a separate PeerConnection that reuses
 * those tracks. As viewer it creates one receive-only PeerConnection, produces an offer, and later
 * applies the host's answer. Every entry point goes through ensureFactory, which lazily builds the
 * process-wide WebRTC initialisation, an EGL context and the PeerConnectionFactory, so
 * startBroadcast must run before answerOffer and startViewing before setAnswer. Local ICE
 * candidates leave through LiveSession.postCandidate, remote ones come back through
 * addViewerCandidate or addBroadcasterCandidate, and every listener call is posted to the main
 * looper with its exceptions dropped.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * WebRTC live-video engine.
 *
 *  - Broadcaster: camera + voice -> a 480x640 (portrait) feed capped
 *    at 800 kbps, fanned out to up to 4 viewers, each its own
 *    PeerConnection.
 *  - Viewer: one receive-only PeerConnection that sends an offer and
 *    takes the host's answer.
 *
 * NETWORKING NOTE: STUN is enabled, TURN is not.
 *
 * Failures are reported through onStatus() and are not propagated to
 * the caller.
 */
public class LiveRtc {
    /**
     * Every method here is invoked on the main thread through the main Handler, and any exception
     * a method throws is caught and discarded.
     */
    public interface Listener {
        /** Human progress/error text ("step N — reason" on factory failures). */
        void onStatus(String message);
        /** Viewer: the remote video track attached to the remote renderer. */
        void onRemoteVideo(boolean attached);
        /** Broadcaster: a viewer's call connected. */
        void onViewerJoined(String viewerId);
        /** Broadcaster: a viewer's call ended. */
        void onViewerLeft(String viewerId);
        /** Broadcaster: camera flip applied; front = facing front. */
        void onCameraSwitched(boolean front);
    }

    /**
     * Called directly from the SDP observer chain, not posted to the main thread: with the local
     * offer text once setLocalDescription succeeds, or with null on any failure.
     */
    public interface OfferCallback { void onOffer(String sdp); }
    /**
     * Receives null either synchronously before answerOffer returns (no factory, no camera track,
     * full or duplicate viewer) or later from an SDP observer when a negotiation step fails.
     */
    public interface AnswerCallback { void onAnswer(String sdp); }

    // 800 kbps cap on the video sender.
    private static final int MAX_BITRATE_BPS = 800000;
    // Portrait 480x640, 24 fps.
    private static final int PORTRAIT_WIDTH = 480;
    private static final int PORTRAIT_HEIGHT = 640;
    private static final int VIDEO_FPS = 24;
    // Wide-screen toggle: 16:9, same fps/bitrate cap.
    private static final int WIDE_WIDTH = 1280;
    /**
     * Used only by setWideMode: enabling requests width 1280 by height 720 (landscape), disabling
     * goes back to width 480 by height 640.
     */
    private static final int WIDE_HEIGHT = 720;

    private final Context appCtx;
    private final Listener listener;
    /**
     * WebRTC observers and camera handlers run on their own threads, so every listener
     * notification hops onto this main-looper Handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Shared by both renderers and the capture SurfaceTextureHelper; created once in ensureFactory
     * and released only in dispose.
     */
    private EglBase eglBase;
    private PeerConnectionFactory factory;
    /**
     * Static so PeerConnectionFactory.initialize runs at most once per process across instances,
     * while each instance still builds its own factory. It is set only after success, so a failed
     * initialize is retried on the next ensureFactory call.
     */
    private static boolean sFactoryInitialized = false;
    /**
     * True only after all three ensureFactory steps succeed; answerOffer refuses to work without
     * it, and dispose clears it.
     */
    private boolean factoryReady = false;
    /**
     * Makes dispose run its teardown only once; no other method reads this flag.
     */
    private boolean disposed = false;

    // ---- Broadcaster
    private VideoSource videoSource;
    private AudioSource audioSource;
    private SurfaceTextureHelper captureHelper;
    private VideoTrack localVideo;
    private AudioTrack localAudio;
    private VideoCapturer capturer;
    /**
     * Holds the same object as capturer, typed so switchCamera can call the camera-specific
     * switch; stopBroadcast nulls both together.
     */
    private CameraVideoCapturer cameraCapturer;
    private SurfaceViewRenderer localRenderer;
    /**
     * Set from the chosen device in startBroadcast and updated by the switch callback; it decides
     * whether the local preview is mirrored.
     */
    private boolean isFrontCamera = true;
    private boolean wideMode = false;
    /**
     * One PeerConnection per viewerId. It also serves as the lock for broadcastConnected, and its
     * size enforces the four-viewer limit, counting calls that are still negotiating.
     */
    private final Map<String, PeerConnection> broadcastPcs = new HashMap<>();
    /**
     * A viewer has no entry here until its first ICE state change: true after CONNECTED or
     * COMPLETED, false after DISCONNECTED, CLOSED or FAILED.
     */
    private final Map<String, Boolean> broadcastConnected = new HashMap<>();

    // ---- Viewer
    private PeerConnection viewerPc;
    private SurfaceViewRenderer remoteRenderer;

    // ICE candidates already applied, keyed by peer and candidate text
    private final Set<String> seenCandidates = new HashSet<>();

    public LiveRtc(Context ctx, Listener listener) {
        // Only the application context is kept, so no Activity passed in stays referenced after
        // the constructor.
        appCtx = ctx.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Builds status text from an exception. For example, an IllegalStateException with a null
     * message becomes "IllegalStateException: no detail".
     */
    private static String reason(Throwable t) {
        String m = t.getMessage();
        if (m == null || m.length() == 0) m = "no detail";
        return t.getClass().getSimpleName() + ": " + m;
    }

    /**
     * Runs three numbered steps, and any failure posts a status naming the step and returns false.
     * Earlier steps that succeeded are kept: if step 3 fails, the next call skips initialisation
     * and the EGL context and retries only the factory.
     */
    private boolean ensureFactory() {
        if (factoryReady) return true;
        if (!sFactoryInitialized) {
            try {
                PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions
                                .builder(appCtx).createInitializationOptions());
                sFactoryInitialized = true;
            } catch (Throwable t) {
                postStatus("Live video failed at step 1 (video engine start): "
                        + reason(t) + " — chat, likes and gifts still work.");
                return false;
            }
        }
        if (eglBase == null) {
            try {
                eglBase = EglBase.create();
            } catch (Throwable t) {
                postStatus("Live video failed at step 2 (screen engine): "
                        + reason(t) + " — chat, likes and gifts still work.");
                return false;
            }
        }
        // A new audio device module and factory are built on each call that reaches this step,
        // until one succeeds.
        try {
            JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(appCtx)
                    .createAudioDeviceModule();
            factory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(adm)
                    .createPeerConnectionFactory();
        } catch (Throwable t) {
            postStatus("Live video failed at step 3 (audio/video factory): "
                    + reason(t) + " — chat, likes and gifts still work.");
            return false;
        }
        // Covers a builder that returns null without throwing, which the catch above would miss.
        if (factory == null) {
            postStatus("Live video failed at step 3 (audio/video factory): "
                    + "no factory built, no detail — chat, likes and gifts still work.");
            return false;
        }
        factoryReady = true;
        return true;
    }

    /**
     * Each PeerConnection gets a fresh configuration with a single STUN server. Unified Plan
     * semantics match the addTrack/RtpSender calls and the onAddTrack handling below.
     */
    private PeerConnection.RTCConfiguration rtcConfig() {
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        // STUN only — no TURN (see file-level networking note)
        servers.add(PeerConnection.IceServer
                .builder("stun:stun.l.google.com:19302").createIceServer());
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(servers);
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        return cfg;
    }

    /**
     * Callable from any thread, including WebRTC callbacks; the message is delivered later on the
     * main looper, and listener exceptions are swallowed.
     */
    private void postStatus(final String message) {
        main.post(new Runnable() {
            @Override public void run() {
                try { listener.onStatus(message); } catch (Throwable t) { /* listener errors are ignored */ }
            }
        });
    }

    // ===================== BROADCASTER =====================

    public boolean startBroadcast(SurfaceViewRenderer renderer) {
        // Returns false if the factory is unavailable, no camera exists, or any later step throws.
        // On success capture is running and localVideo exists, which answerOffer needs before it
        // will answer.
        if (!ensureFactory()) return false;
        try {
            localRenderer = renderer;
            try {
                // init throws IllegalStateException when this renderer was already initialised,
                // and that case is tolerated so the same view can be passed again.
                localRenderer.init(eglBase.getEglBaseContext(), null);
            } catch (IllegalStateException ignored) {
                // already initialised on this renderer instance
            }
            localRenderer.setEnableHardwareScaler(true);

            Camera2Enumerator enumerator = new Camera2Enumerator(appCtx);
            String frontDevice = null, anyDevice = null;
            // Picks the last front-facing device and falls back to the first device listed. For
            // example, names ["0","1"] with "1" front-facing choose "1"; if neither is
            // front-facing, "0" is chosen.
            for (String name : enumerator.getDeviceNames()) {
                if (anyDevice == null) anyDevice = name;
                if (enumerator.isFrontFacing(name)) frontDevice = name;
            }
            String chosen = frontDevice != null ? frontDevice : anyDevice;
            if (chosen == null) {
                postStatus("No camera found on this phone.");
                return false;
            }

            // The false argument marks the source as a camera feed, not a screencast.
            videoSource = factory.createVideoSource(false);
            cameraCapturer = enumerator.createCapturer(chosen,
                    new CameraVideoCapturer.CameraEventsHandler() {
                        @Override public void onCameraError(String error) {
                            postStatus("Camera error — " + error);
                        }
                        @Override public void onCameraDisconnected() {}
                        @Override public void onCameraFreezed(String error) {}
                        @Override public void onCameraOpening(String name) {}
                        @Override public void onFirstFrameAvailable() {}
                        @Override public void onCameraClosed() {}
                    });
            capturer = cameraCapturer;
            // True only when the chosen device is the front-facing one; with no front device it
            // stays false.
            isFrontCamera = frontDevice != null && chosen.equals(frontDevice);
            wideMode = false;
            // Mirroring applies only to this local preview sink, not to the frames sent to
            // viewers.
            localRenderer.setMirror(isFrontCamera);

            captureHelper = SurfaceTextureHelper.create(
                    "SpacishCapture", eglBase.getEglBaseContext());
            // The capturer must be initialised with the helper and the source's observer before
            // startCapture, so frames flow into videoSource.
            capturer.initialize(captureHelper, appCtx, videoSource.getCapturerObserver());
            // Requests portrait 480x640 at 24 fps; setWideMode later changes only this format.
            capturer.startCapture(PORTRAIT_WIDTH, PORTRAIT_HEIGHT, VIDEO_FPS);

            // These track objects are added to every viewer's PeerConnection in answerOffer, so
            // all viewers share one capture.
            localVideo = factory.createVideoTrack("ARDAMSv0", videoSource);
            localVideo.setEnabled(true);
            localVideo.addSink(localRenderer);

            // The audio track has no local sink; it is only sent to viewers through addTrack.
            audioSource = factory.createAudioSource(new MediaConstraints());
            localAudio = factory.createAudioTrack("ARDAMSa0", audioSource);
            localAudio.setEnabled(true);

            postStatus("Camera on — waiting for viewers.");
            return true;
        } catch (Throwable t) {
            postStatus("Camera could not start — " + reason(t)
                    + ". Check the camera and microphone permission.");
            return false;
        }
    }

    /**
     * Broadcaster camera flip: front/back. The result arrives on the
     * capturer's callback, which then notifies the listener on the main thread.
     */
    public boolean switchCamera() {
        // Returns true once the switch request is issued, not when it finishes. The outcome
        // arrives later on the handler below, and false means there is no camera capturer or the
        // call threw at once.
        if (cameraCapturer == null) return false;
        try {
            cameraCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override public void onCameraSwitchDone(final boolean front) {
                    // Updated from the camera's callback thread, so isFrontCamera() may briefly
                    // report the old lens until this runs.
                    isFrontCamera = front;
                    try {
                        if (localRenderer != null) localRenderer.setMirror(front);
                    } catch (Throwable ignored) { /* cosmetic */ }
                    postStatus(front ? "Camera: front — you're live."
                            : "Camera: back — you're live.");
                    // The status text and onCameraSwitched are posted as two separate main-thread
                    // tasks, in that order.
                    main.post(new Runnable() {
                        @Override public void run() {
                            try { listener.onCameraSwitched(front); }
                            catch (Throwable ignored) { /* listener errors are ignored */ }
                        }
                    });
                }
                @Override public void onCameraSwitchError(String error) {
                    postStatus("Camera flip didn't work — " + error
                            + ". You're still live on the same camera.");
                }
            });
            return true;
        } catch (Throwable t) {
            postStatus("Camera flip didn't work — " + reason(t)
                    + ". You're still live on the same camera.");
            return false;
        }
    }

    public boolean isFrontCamera() { return isFrontCamera; }

    public boolean isWideMode() { return wideMode; }

    /**
     * Broadcaster 16:9 wide-screen toggle. Resizes the capture format
     * without tearing down tracks. Same 24 fps either way.
     *
     * @param enable true = 1280x720 landscape shape, false = 480x640 portrait
     */
    public boolean setWideMode(boolean enable) {
        // Needs a capturer from startBroadcast; before that, or after stopBroadcast, this returns
        // false and changes nothing.
        if (capturer == null) return false;
        try {
            capturer.changeCaptureFormat(enable ? WIDE_WIDTH : PORTRAIT_WIDTH,
                    enable ? WIDE_HEIGHT : PORTRAIT_HEIGHT, VIDEO_FPS);
            // wideMode changes only after changeCaptureFormat returns without throwing, so a
            // failed switch keeps the old value.
            wideMode = enable;
            postStatus(enable ? "Wide screen — you're live."
                    : "Portrait — you're live.");
            return true;
        } catch (Throwable t) {
            postStatus("That screen size didn't take — " + reason(t)
                    + ". You're still live in the old size.");
            return false;
        }
    }

    /**
     * Answer one viewer's offer.
     * Callback receives the answer SDP, or null on failure / full hall.
     */
    public void answerOffer(final String viewerId, String offerSdp,
                            final AnswerCallback cb) {
        // Needs a successful startBroadcast, so both the factory and local video track exist;
        // otherwise the callback gets null before this method returns.
        if (!factoryReady || localVideo == null) {
            if (cb != null) cb.onAnswer(null);
            return;
        }
        // A fifth new viewer is refused. An offer from a viewer that already has an entry is also
        // refused, and its existing call is left untouched.
        synchronized (broadcastPcs) {
            // at most 4 viewers
            if (broadcastPcs.size() >= LiveSession.MAX_VIDEO_VIEWERS
                    && !broadcastPcs.containsKey(viewerId)) {
                if (cb != null) cb.onAnswer(null);
                return;
            }
            if (broadcastPcs.containsKey(viewerId)) {
                // already connected — a re-offer on the same pair is noise
                if (cb != null) cb.onAnswer(null);
                return;
            }
        }
        try {
            final PeerConnection pc = factory.createPeerConnection(rtcConfig(),
                    new BroadcastObserver(viewerId));
            if (pc == null) {
                if (cb != null) cb.onAnswer(null);
                return;
            }
            // Stored before negotiation, so dropBroadcastPc can find and close it on any failure
            // and addViewerCandidate can route candidates that arrive while negotiation is
            // running.
            synchronized (broadcastPcs) { broadcastPcs.put(viewerId, pc); }

            // Both tracks are added before the remote offer is applied, so the generated answer
            // includes them; only the video sender gets the bitrate cap.
            RtpSender videoSender = pc.addTrack(localVideo,
                    Arrays.asList("ARDAMS"));
            pc.addTrack(localAudio, Arrays.asList("ARDAMS"));
            capBitrate(videoSender);

            SessionDescription offer = new SessionDescription(
                    SessionDescription.Type.OFFER, offerSdp);
            // Runs the chain setRemoteDescription, then createAnswer, then setLocalDescription,
            // then the callback with the answer text. Every failure branch drops this viewer's
            // PeerConnection and reports null.
            pc.setRemoteDescription(new SimpleSdpObserver() {
                @Override public void onSetSuccess() {
                    try {
                        pc.createAnswer(new SimpleSdpObserver() {
                            @Override public void onCreateSuccess(final SessionDescription answer) {
                                try {
                                    pc.setLocalDescription(new SimpleSdpObserver() {
                                        @Override public void onSetSuccess() {
                                            if (cb != null) cb.onAnswer(answer.description);
                                        }
                                        @Override public void onSetFailure(String error) {
                                            dropBroadcastPc(viewerId);
                                            if (cb != null) cb.onAnswer(null);
                                        }
                                    }, answer);
                                } catch (Throwable t) {
                                    dropBroadcastPc(viewerId);
                                    if (cb != null) cb.onAnswer(null);
                                }
                            }
                            @Override public void onCreateFailure(String error) {
                                dropBroadcastPc(viewerId);
                                if (cb != null) cb.onAnswer(null);
                            }
                        }, new MediaConstraints());
                    } catch (Throwable t) {
                        dropBroadcastPc(viewerId);
                        if (cb != null) cb.onAnswer(null);
                    }
                }
                @Override public void onSetFailure(String error) {
                    dropBroadcastPc(viewerId);
                    if (cb != null) cb.onAnswer(null);
                }
            }, offer);
        } catch (Throwable t) {
            // Also reached when createPeerConnection itself throws; dropBroadcastPc accepts a
            // viewerId with no entry.
            dropBroadcastPc(viewerId);
            if (cb != null) cb.onAnswer(null);
        }
    }

    /** A viewer's ice candidate for this broadcaster's call with them. */
    public void addViewerCandidate(String viewerId, String sdp, String mid, int index) {
        try {
            // Deduplicates per viewer and candidate text, so the same candidate delivered twice
            // for one viewer is applied once; a candidate for a viewer with no PeerConnection is
            // ignored.
            String k = viewerId + "|" + sdp;
            synchronized (seenCandidates) {
                if (!seenCandidates.add(k)) return;
            }
            PeerConnection pc;
            synchronized (broadcastPcs) { pc = broadcastPcs.get(viewerId); }
            if (pc == null) return;
            pc.addIceCandidate(new IceCandidate(mid, index, sdp));
        } catch (Throwable ignored) { /* one bad candidate is not fatal */ }
    }

    /**
     * Removes both map entries under the lock, then closes and disposes outside it, close before
     * dispose. onViewerLeft is posted whether or not an entry existed.
     */
    private void dropBroadcastPc(String viewerId) {
        try {
            PeerConnection pc;
            synchronized (broadcastPcs) {
                pc = broadcastPcs.remove(viewerId);
                broadcastConnected.remove(viewerId);
            }
            if (pc != null) {
                try { pc.close(); } catch (Throwable ignored) { }
                try { pc.dispose(); } catch (Throwable ignored) { }
            }
            main.post(new Runnable() {
                @Override public void run() {
                    try { listener.onViewerLeft(viewerId); } catch (Throwable ignored) { }
                }
            });
        } catch (Throwable ignored) { /* teardown must not throw */ }
    }

    /** Viewers with a live call (ice CONNECTED/COMPLETED). */
    public int broadcastViewerCount() {
        // Counts only entries marked true. For example, states {true, false, true} give 2, and
        // viewers still negotiating do not count.
        synchronized (broadcastPcs) {
            int n = 0;
            for (Boolean c : broadcastConnected.values()) if (c) n++;
            return n;
        }
    }

    /**
     * Snapshots and clears the maps under the lock, then closes each call outside it; onViewerLeft
     * is not posted for these. The sink is detached before capture stops, and localRenderer stays
     * initialised until dispose releases it.
     */
    public void stopBroadcast() {
        try {
            List<PeerConnection> pcs;
            synchronized (broadcastPcs) {
                pcs = new ArrayList<>(broadcastPcs.values());
                broadcastPcs.clear();
                broadcastConnected.clear();
            }
            for (PeerConnection pc : pcs) {
                try { pc.close(); } catch (Throwable ignored) { }
                try { pc.dispose(); } catch (Throwable ignored) { }
            }
            if (localVideo != null && localRenderer != null) {
                try { localVideo.removeSink(localRenderer); } catch (Throwable ignored) { }
            }
            if (capturer != null) {
                try { capturer.stopCapture(); } catch (Throwable ignored) { }
                try { capturer.dispose(); } catch (Throwable ignored) { }
                capturer = null;
                cameraCapturer = null;
            }
            if (captureHelper != null) {
                try { captureHelper.dispose(); } catch (Throwable ignored) { }
                captureHelper = null;
            }
            if (localVideo != null) try { localVideo.dispose(); } catch (Throwable ignored) { }
            if (localAudio != null) try { localAudio.dispose(); } catch (Throwable ignored) { }
            if (audioSource != null) {
                try { audioSource.dispose(); } catch (Throwable ignored) { }
                audioSource = null;
            }
            if (videoSource != null) {
                try { videoSource.dispose(); } catch (Throwable ignored) { }
                videoSource = null;
            }
            // With localVideo null, later answerOffer calls return null until startBroadcast runs
            // again.
            localVideo = null;
            localAudio = null;
        } catch (Throwable ignored) { /* teardown must not throw */ }
    }

    // ===================== VIEWER =====================

    public void startViewing(SurfaceViewRenderer renderer, final OfferCallback cb) {
        // Any failure, including a factory that could not be built, is reported as a null offer.
        if (!ensureFactory()) {
            if (cb != null) cb.onOffer(null);
            return;
        }
        try {
            remoteRenderer = renderer;
            try {
                // Same tolerance as the broadcaster preview: an already-initialised renderer is
                // reused.
                remoteRenderer.init(eglBase.getEglBaseContext(), null);
            } catch (IllegalStateException ignored) { }
            remoteRenderer.setEnableHardwareScaler(true);

            final PeerConnection pc = factory.createPeerConnection(rtcConfig(),
                    new ViewerObserver());
            if (pc == null) {
                if (cb != null) cb.onOffer(null);
                return;
            }
            // Stored before the offer exists, so setAnswer and addBroadcasterCandidate can find it
            // once signalling returns.
            viewerPc = pc;

            // No local tracks are added, so these constraints make the offer ask to receive both
            // audio and video.
            MediaConstraints c = new MediaConstraints();
            c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            // Runs createOffer, then setLocalDescription, then the callback with the offer text;
            // any failure yields null.
            pc.createOffer(new SimpleSdpObserver() {
                @Override public void onCreateSuccess(final SessionDescription offer) {
                    try {
                        pc.setLocalDescription(new SimpleSdpObserver() {
                            @Override public void onSetSuccess() {
                                if (cb != null) cb.onOffer(offer.description);
                            }
                            @Override public void onSetFailure(String error) {
                                if (cb != null) cb.onOffer(null);
                            }
                        }, offer);
                    } catch (Throwable t) {
                        if (cb != null) cb.onOffer(null);
                    }
                }
                @Override public void onCreateFailure(String error) {
                    if (cb != null) cb.onOffer(null);
                }
            }, c);
        } catch (Throwable t) {
            if (cb != null) cb.onOffer(null);
        }
    }

    /**
     * Must follow startViewing's offer. It does nothing if there is no viewer PeerConnection, and
     * the result is reported only as status text.
     */
    public void setAnswer(String sdp) {
        try {
            if (viewerPc == null) return;
            SessionDescription answer = new SessionDescription(
                    SessionDescription.Type.ANSWER, sdp);
            viewerPc.setRemoteDescription(new SimpleSdpObserver() {
                @Override public void onSetSuccess() {
                    postStatus("Connected — watching Robin live.");
                }
                @Override public void onSetFailure(String error) {
                    postStatus("Live video could not connect — chat, likes and gifts still work.");
                }
            }, answer);
        } catch (Throwable t) { /* viewer keeps chat/likes/gifts */ }
    }

    public void addBroadcasterCandidate(String sdp, String mid, int index) {
        try {
            // A viewer has a single remote peer, so broadcaster candidates share one fixed key
            // prefix.
            String k = "b|" + sdp;
            synchronized (seenCandidates) {
                if (!seenCandidates.add(k)) return;
            }
            if (viewerPc == null) return;
            viewerPc.addIceCandidate(new IceCandidate(mid, index, sdp));
        } catch (Throwable ignored) { /* one bad candidate is not fatal */ }
    }

    /**
     * Closes and disposes before clearing the reference. The renderer is released but the field
     * still holds it for a later startViewing.
     */
    public void stopViewing() {
        try {
            if (viewerPc != null) {
                try { viewerPc.close(); } catch (Throwable ignored) { }
                try { viewerPc.dispose(); } catch (Throwable ignored) { }
                viewerPc = null;
            }
            if (remoteRenderer != null) {
                remoteRenderer.release();
            }
        } catch (Throwable ignored) { /* teardown must not throw */ }
    }

    /** Full teardown. Idempotent. */
    public void dispose() {
        // Only the first call runs the teardown below; later calls return at once.
        if (disposed) return;
        disposed = true;
        // Calls and capture are torn down first, then the renderer, then the factory, then the EGL
        // context they were built from.
        try { stopBroadcast(); } catch (Throwable ignored) { }
        try { stopViewing(); } catch (Throwable ignored) { }
        try {
            if (localRenderer != null) {
                try { localRenderer.release(); } catch (Throwable ignored) { }
                localRenderer = null;
            }
        } catch (Throwable ignored) { }
        try {
            if (factory != null) {
                try { factory.dispose(); } catch (Throwable ignored) { }
                factory = null;
            }
        } catch (Throwable ignored) { }
        try {
            if (eglBase != null) {
                try { eglBase.release(); } catch (Throwable ignored) { }
                eglBase = null;
            }
        } catch (Throwable ignored) { }
        // sFactoryInitialized stays true, so a later ensureFactory skips initialisation and
        // rebuilds only the EGL context and factory.
        factoryReady = false;
    }

    // ===================== internals =====================

    private void capBitrate(RtpSender sender) {
        // Sets maxBitrateBps on every encoding and pushes the parameters back. For example, a
        // single encoding is capped at 800000 bps; with no encodings or on any exception the
        // sender keeps its default.
        if (sender == null) return;
        try {
            RtpParameters params = sender.getParameters();
            if (params == null || params.encodings == null) return;
            for (RtpParameters.Encoding enc : params.encodings) {
                enc.maxBitrateBps = MAX_BITRATE_BPS;
            }
            sender.setParameters(params);
        } catch (Throwable ignored) { /* the cap is optional */ }
    }

    /**
     * Forwards the candidate's text, mid and line index addressed to this viewer; exceptions are
     * dropped so gathering continues.
     */
    private void postViewerCandidate(final String viewerId, final IceCandidate ice) {
        try {
            LiveSession.postCandidate(viewerId, ice.sdp, ice.sdpMid,
                    ice.sdpMLineIndex, appCtx, null);
        } catch (Throwable ignored) { /* best-effort */ }
    }

    private void postBroadcasterCandidate(final IceCandidate ice) {
        try {
            // Uses the fixed target "broadcaster" because a viewer sends all its candidates to one
            // host.
            LiveSession.postCandidate("broadcaster", ice.sdp, ice.sdpMid,
                    ice.sdpMLineIndex, appCtx, null);
        } catch (Throwable ignored) { }
    }

    /**
     * One observer per viewer call; it carries the viewerId so candidates and state changes reach
     * the right entry.
     */
    private class BroadcastObserver implements PeerConnection.Observer {
        private final String viewerId;
        BroadcastObserver(String viewerId) { this.viewerId = viewerId; }

        @Override public void onIceCandidate(IceCandidate candidate) {
            postViewerCandidate(viewerId, candidate);
        }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // CONNECTED and COMPLETED each mark the viewer connected and post onViewerJoined.
            if (state == PeerConnection.IceConnectionState.CONNECTED
                    || state == PeerConnection.IceConnectionState.COMPLETED) {
                synchronized (broadcastPcs) { broadcastConnected.put(viewerId, true); }
                main.post(new Runnable() {
                    @Override public void run() {
                        try { listener.onViewerJoined(viewerId); } catch (Throwable ignored) { }
                    }
                });
            } else if (state == PeerConnection.IceConnectionState.DISCONNECTED
                    || state == PeerConnection.IceConnectionState.CLOSED
                    || state == PeerConnection.IceConnectionState.FAILED) {
                // A failed call is dropped, off this callback's thread, so it frees its place
                // among the four. A disconnected viewer is only marked not connected: its call
                // may still recover, and it keeps its place until it fails or the broadcast stops.
                if (state == PeerConnection.IceConnectionState.FAILED) {
                    main.post(new Runnable() {
                        @Override public void run() { dropBroadcastPc(viewerId); }
                    });
                    return;
                }
                synchronized (broadcastPcs) { broadcastConnected.put(viewerId, false); }
                main.post(new Runnable() {
                    @Override public void run() {
                        try { listener.onViewerLeft(viewerId); } catch (Throwable ignored) { }
                    }
                });
            }
        }
        @Override public void onAddStream(MediaStream stream) { }
        @Override public void onRemoveStream(MediaStream stream) { }
        @Override public void onSignalingChange(PeerConnection.SignalingState s) { }
        @Override public void onIceConnectionReceivingChange(boolean b) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) { }
        @Override public void onAddTrack(RtpReceiver r, MediaStream[] s) { }
        @Override public void onDataChannel(DataChannel d) { }
        @Override public void onRenegotiationNeeded() { }
    }

    /**
     * Used for the single viewer call; it posts candidates to the broadcaster and attaches
     * incoming video.
     */
    private class ViewerObserver implements PeerConnection.Observer {
        @Override public void onIceCandidate(IceCandidate candidate) {
            postBroadcasterCandidate(candidate);
        }
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            try {
                MediaStreamTrack track = receiver.track();
                // Only a video track is attached, and only when a remote renderer is set; audio
                // tracks get no sink here.
                if (track instanceof VideoTrack && remoteRenderer != null) {
                    final VideoTrack video = (VideoTrack) track;
                    // Attaching the sink and notifying the listener happen together in one
                    // main-thread task.
                    main.post(new Runnable() {
                        @Override public void run() {
                            try {
                                video.addSink(remoteRenderer);
                                listener.onRemoteVideo(true);
                            } catch (Throwable ignored) { }
                        }
                    });
                }
            } catch (Throwable ignored) { }
        }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // Only FAILED and DISCONNECTED are reported; CLOSED, which stopViewing causes,
            // produces no status.
            if (state == PeerConnection.IceConnectionState.FAILED
                    || state == PeerConnection.IceConnectionState.DISCONNECTED) {
                postStatus("Live video lost connection — chat, likes and gifts still work.");
                main.post(new Runnable() {
                    @Override public void run() {
                        try { listener.onRemoteVideo(false); } catch (Throwable ignored) { }
                    }
                });
            }
        }
        @Override public void onAddStream(MediaStream stream) { }
        @Override public void onRemoveStream(MediaStream stream) { }
        @Override public void onSignalingChange(PeerConnection.SignalingState s) { }
        @Override public void onIceConnectionReceivingChange(boolean b) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) { }
        @Override public void onDataChannel(DataChannel d) { }
        @Override public void onRenegotiationNeeded() { }
    }

    /**
     * No-op defaults let each step override only the callbacks it needs; failures an anonymous
     * subclass does not override are ignored.
     */
    private static abstract class SimpleSdpObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sdp) { }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String error) { }
        @Override public void onSetFailure(String error) { }
    }
}
