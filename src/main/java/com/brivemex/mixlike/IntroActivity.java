/*
 * Plays a bundled intro film full screen on launch and closes itself when the film ends, fails, is
 * tapped, loses the foreground or runs past an eight-second failsafe. Playback starts only once
 * the TextureView's surface exists. onSurfaceTextureAvailable then builds the MediaPlayer, sets
 * its source from an asset descriptor or a cache copy, and prepares asynchronously, while size
 * callbacks feed applyCrop. Every exit goes through finishIntro, guarded by one flag. onDestroy
 * releases the player and tells IntroGate the film ended, pairing the filmStarted call made in
 * onCreate.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

// The intro film, played when the app is opened.
//
// A full-screen TextureView driven by MediaPlayer, with the film center-cropped so it
// FILLS the whole screen with no black bars.
//
// If the file is missing, or anything at all goes wrong, the intro finishes early — it
// never becomes a dead end.
//
// NAVIGATION: non-blocking. Tapping the screen acts as a "skip".
public class IntroActivity extends Activity implements TextureView.SurfaceTextureListener {

    // The film, in assets/.
    private static final String INTRO_ASSET = "spacish-intro.mp4";

    // Failsafe in case playback stalls and never reports completion or error — if we are
    // still sitting here after this long, move on so a broken asset can never trap anyone
    // on the intro screen.
    private static final long FAILSAFE_MS = 8000;

    private TextureView textureView;
    /**
     * Created only when the surface becomes available and set back to null on release, so it may
     * be null before and after playback.
     */
    private MediaPlayer player;
    private Surface surface;

    // Leave guard — the failsafe, completion, the error callback and a stray tap can all
    // race to leave. finishIntro() acts only once.
    private boolean finished = false;

    // Video natural size, once MediaPlayer reports it — feeds the full-screen center crop.
    private int videoWidth = 0;  // native video width
    private int videoHeight = 0; // native video height

    /**
     * Bound to the main looper, so the failsafe runs on the same thread as the click handlers and
     * the player's callbacks, and the finished flag needs no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable failsafe = new Runnable() {
        @Override public void run() { finishIntro(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with IntroGate.filmEnded in onDestroy, which runs however the activity ends.
        IntroGate.filmStarted();

        // Black root behind the film.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Full-screen TextureView, center-cropped to FILL with no bars (see applyCrop).
        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        root.addView(textureView, lp);

        // Tap anywhere to skip — on both the root and the video surface.
        View.OnClickListener skipTap = new View.OnClickListener() {
            @Override public void onClick(View v) { finishIntro(); }
        };
        root.setOnClickListener(skipTap);
        textureView.setOnClickListener(skipTap);

        // The failsafe is armed next, before the surface or player exist. Its eight seconds
        // therefore cover preparation as well as playback, and a film longer than that is cut off.
        setContentView(root);

        // Arm the failsafe.
        handler.postDelayed(failsafe, FAILSAFE_MS);
    }

    // ---------- TextureView surface creation: start playback ----------

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        try {
            player = new MediaPlayer();
            // The player renders into this view's SurfaceTexture. The view's size stretches each
            // frame until applyCrop sets a transform.
            player.setSurface(surface = new Surface(st));

            // Open the film as an asset descriptor.
            boolean sourceSet = false;
            try {
                // The offset and length pick the film's bytes out of the package file the
                // descriptor points into.
                AssetFileDescriptor afd = getAssets().openFd(INTRO_ASSET);
                try {
                    player.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
                sourceSet = true;
            } catch (Throwable ignored) {
                // Compressed asset (openFd throws) or a failed open: fall through to the cache file.
            }

            // Fallback: play it from a real file in the cache.
            if (!sourceSet) {
                File tmp = copyAssetToCache();
                // With no cache copy either there is nothing to play, so the intro leaves at once.
                if (tmp == null) { finishIntro(); return; }
                player.setDataSource(tmp.getAbsolutePath());
            }

            // Compute the full-screen center crop once the real video dimensions are known.
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    videoWidth = width;
                    // Stored for applyCrop, which does nothing until both dimensions are positive.
                    // This may arrive before or after the view is laid out, which is why
                    // onSurfaceTextureSizeChanged also re-applies the crop.
                    videoHeight = height;
                    applyCrop();
                }
            });

            // Autoplay once the film is ready.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    try { mp.start(); } catch (Throwable t) { finishIntro(); }
                }
            });

            // Film end → leave.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) { finishIntro(); }
            });

            // Any decode/playback error → never strand anyone; go.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    finishIntro();
                    // Returning true also keeps MediaPlayer from calling the completion listener
                    // after an error; finishIntro is guarded either way.
                    return true; // we handled it
                }
            });

            // Async prepare so the main thread is never blocked on open.
            player.prepareAsync();
        } catch (Throwable t) {
            finishIntro(); // no video, no dead-end screen
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        applyCrop(); // the surface just changed size — re-fill the screen
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // Releasing here stops decoding into a surface that is going away. Returning true lets the
        // view release the SurfaceTexture itself.
        releasePlayer();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
        // no-op
    }

    // Full-screen center crop — scale equally (max of the two ratios) so the film FILLS the
    // entire TextureView, then center it.
    //
    //   widthRatio  = viewW / videoW   (how much to enlarge to cover the width)
    //   heightRatio = viewH / videoH   (how much to enlarge to cover the height)
    //   scale = max(widthRatio, heightRatio) → the larger of the two covers BOTH axes
    //           after the uniform scale, so no black bars remain.
    private void applyCrop() {
        if (textureView == null || videoWidth <= 0 || videoHeight <= 0) return;
        int W = textureView.getWidth();
        int H = textureView.getHeight();
        if (W <= 0 || H <= 0) return;

        float widthRatio  = (float) W / videoWidth;   // cover the screen width
        float heightRatio = (float) H / videoHeight;  // cover the screen height
        // Example: a 1080 by 2400 view with a 1920 by 1080 film gives widthRatio 0.5625 and
        // heightRatio about 2.222, so the scale is 2.222. The film would then be about 4267 by
        // 2400, filling the height exactly and overflowing the width, whose sides are cropped.
        float coverScale = Math.max(widthRatio, heightRatio);

        // The transform is relative to the view, which the surface already stretches to
        // fill; rescale each axis to the covering size, about the view's center.
        Matrix m = new Matrix();
        // Because the surface is already stretched to W by H, each axis factor is the covering
        // size over the view size. In the example above that is about 3.95 horizontally and 1.0
        // vertically, pivoting on the view's center.
        m.setScale(videoWidth * coverScale / W,
                videoHeight * coverScale / H, W / 2f, H / 2f);
        textureView.setTransform(m);
    }

    // Copy the asset to a cache file so MediaPlayer can play it from a real path if the fd
    // path above didn't take. Returns null on any failure.
    private File copyAssetToCache() {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            File tmp = new File(getCacheDir(), INTRO_ASSET);
            // A non-empty file from an earlier launch is reused instead of being copied again.
            if (tmp.isFile() && tmp.length() > 0) return tmp; // already copied
            in = getAssets().open(INTRO_ASSET);
            out = new FileOutputStream(tmp);
            // Copies in 64 KiB chunks until read returns -1 at the end of the asset.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.close();
            // Closing explicitly lets a close failure reach the catch and return null. Nulling the
            // references makes the finally block skip streams already closed.
            out = null;
            in.close();
            in = null;
            return tmp;
        } catch (Throwable t) {
            // A partial copy is removed, so a later launch copies the film again.
            try { new File(getCacheDir(), INTRO_ASSET).delete(); } catch (Throwable ignored) {}
            return null;
        } finally {
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
        }
    }

    // Release the decoder and its surface. Safe to call twice.
    private void releasePlayer() {
        try {
            if (player != null) {
                player.release();
                // Nulling after release is what makes a second call, from
                // onSurfaceTextureDestroyed and then onDestroy, do nothing.
                player = null;
            }
            if (surface != null) { surface.release(); surface = null; }
        } catch (Throwable ignored) {}
    }

    // ---------- navigation ----------

    // Leave the intro. Guarded so the many end paths (completion, error, failsafe, tap)
    // leave exactly once.
    private void finishIntro() {
        if (finished) return;
        finished = true;
        handler.removeCallbacks(failsafe); // we are leaving under our own power
        // finish only requests the exit; the player is released later, in
        // onSurfaceTextureDestroyed or onDestroy.
        finish();
    }

    @Override
    protected void onPause() {
        // Leaving the foreground ends the intro rather than pausing it, so returning to the app
        // does not land back on a half-played film. The isFinishing check skips the call when
        // finish is already under way.
        super.onPause();
        // Leaving the intro (home, task switch) → end it, unless already finishing.
        if (!isFinishing()) finishIntro();
    }

    @Override
    protected void onDestroy() {
        // Ensure the player and the failsafe are gone however we exit.
        handler.removeCallbacks(failsafe);
        releasePlayer();
        // The film is over (skip, end, or error).
        IntroGate.filmEnded();
        super.onDestroy();
    }
}
