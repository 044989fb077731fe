/*
 * Stand-in for WebRTC's EglBase: the shared drawing context of renderers and capture. No EGL
 * context is made here; the object is only passed around.
 */
package org.webrtc;

public final class EglBase {
    private final Context context = new Context();

    private EglBase() { }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() { }

    public static final class Context {
        private Context() { }
    }
}
