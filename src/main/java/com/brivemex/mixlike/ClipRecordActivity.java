/*
 * Records a reaction clip for CommentSection (request 202, no extras). It asks for the camera and
 * microphone, then, once the preview surface exists, opens the front camera (or the first one),
 * shows it in clip_preview and records video with sound, up to 720p, into the fixed draft file
 * files/clips/clip-draft.mp4 that CommentSection.submitDraftClip reads. A countdown from
 * ReactionClips.MAX_SECONDS runs in clip_countdown and stops the clip on its own at zero. Stop
 * (or the countdown) ends the recording and finishes with RESULT_OK; a recording that could not
 * be finished leaves no draft, which CommentSection reports as not saved. Cancel, back or a refused
 * permission delete the draft and finish with RESULT_CANCELED. Nothing is uploaded here.
 */
package com.brivemex.mixlike;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.io.File;

public class ClipRecordActivity extends Activity implements SurfaceHolder.Callback {

    private static final int REQ_PERMISSIONS = 1;
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

    private SurfaceView preview;
    private TextView countdown, status;
    private File draft;
    private Camera camera;
    private MediaRecorder recorder;
    private boolean permitted, surfaceReady, done;
    private int secondsLeft = ReactionClips.MAX_SECONDS;
    private final Handler ui = new Handler(Looper.getMainLooper());

    // Ticks the countdown once a second and stops the clip when it reaches zero.
    private final Runnable tick = new Runnable() {
        public void run() {
            secondsLeft--;
            countdown.setText(String.valueOf(secondsLeft));
            if (secondsLeft <= 0) stopAndFinish();
            else ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_record);

        preview = findViewById(R.id.clip_preview);
        countdown = findViewById(R.id.clip_countdown);
        status = findViewById(R.id.clip_status);
        countdown.setText(String.valueOf(secondsLeft));
        status.setText("Getting the camera ready\u2026");
        findViewById(R.id.clip_stop).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { stopAndFinish(); }
        });
        findViewById(R.id.clip_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { cancel(); }
        });

        // A draft left from an earlier attempt must not pass for this one.
        draft = ReactionClips.localFile(this, "draft");
        draft.delete();
        preview.getHolder().addCallback(this);

        permitted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (!permitted) requestPermissions(PERMISSIONS, REQ_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != REQ_PERMISSIONS) return;
        boolean all = results.length == PERMISSIONS.length;
        for (int r : results) all &= r == PackageManager.PERMISSION_GRANTED;
        if (!all) { cancel(); return; }
        permitted = true;
        startRecording();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startRecording();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    // The camera needs the surface; losing it mid-clip (the app left) drops the clip.
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (!done) cancel();
    }

    // Starts once both the permissions and the preview surface are there.
    private void startRecording() {
        if (!permitted || !surfaceReady || recorder != null || done) return;
        try {
            // The front camera suits a reaction; without one the first camera is used.
            int camId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
                Camera.getCameraInfo(i, info);
                camId = i;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) break;
            }
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            camera = Camera.open(camId);
            // The screen is portrait; the front preview is mirrored, so it turns the other way.
            camera.setDisplayOrientation(front ? (360 - info.orientation) % 360 : info.orientation);
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
            camera.unlock();

            draft.getParentFile().mkdirs();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(camId,
                    CamcorderProfile.hasProfile(camId, CamcorderProfile.QUALITY_720P)
                            ? CamcorderProfile.QUALITY_720P : CamcorderProfile.QUALITY_HIGH));
            recorder.setOutputFile(draft.getAbsolutePath());
            recorder.setPreviewDisplay(preview.getHolder().getSurface());
            recorder.setOrientationHint(info.orientation);
            recorder.prepare();
            recorder.start();
            status.setText("Recording \u2014 tap Stop when you're done.");
            ui.postDelayed(tick, 1000);
        } catch (Throwable t) {
            release();
            draft.delete();
            status.setText("The camera could not start \u2014 close other camera apps and try again.");
        }
    }

    private void stopAndFinish() {
        if (done) return;
        done = true;
        ui.removeCallbacks(tick);
        if (recorder != null) {
            // stop() throws when nothing usable was recorded; that file is no clip.
            try { recorder.stop(); } catch (Throwable t) { draft.delete(); }
        }
        release();
        setResult(RESULT_OK);
        finish();
    }

    private void cancel() {
        if (done) return;
        done = true;
        ui.removeCallbacks(tick);
        release();
        draft.delete();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void release() {
        try { if (recorder != null) recorder.release(); } catch (Throwable ignored) {}
        recorder = null;
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
            }
        } catch (Throwable ignored) {}
        camera = null;
    }

    @Override
    public void onBackPressed() { cancel(); }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!done) cancel();
    }
}
