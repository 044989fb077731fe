/*
 * Stand-in for WebRTC's SurfaceViewRenderer: the view that shows a video track. It is an ordinary
 * SurfaceView that draws nothing; it keeps only whether it was initialised, so a second init
 * before release fails as the library's does.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized = false;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        if (initialized) throw new IllegalStateException("Already initialized");
        initialized = true;
    }

    public void setEnableHardwareScaler(boolean enabled) { }

    public void setMirror(boolean mirror) { }

    public void release() {
        initialized = false;
    }
}
