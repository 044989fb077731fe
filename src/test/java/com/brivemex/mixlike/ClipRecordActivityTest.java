/*
 * Drives ClipRecordActivity through its three exits: stop after recording, cancel, and a refused
 * permission request. recording() grants camera and microphone, gives camera 0 a 720p camcorder
 * profile and fires surfaceCreated on the preview's shadow holder so that recording starts. It
 * then writes 64 bytes into the draft file, because the shadow recorder leaves it empty. Stop must
 * return RESULT_OK with a non-empty draft. Cancel must return RESULT_CANCELED and leave no draft
 * file. Denying both permissions must cancel and finish the screen.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

public class ClipRecordActivityTest extends StandInTest {

    /**
     * Both permissions are granted, and later denied, together; the denial answer gives one result
     * per entry, in this order.
     */
    private static final String[] PERMS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

    /** Opens the recorder with the permissions given and its preview surface up. */
    private ClipRecordActivity recording() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        // The profile is 1280x720 at 30 fps, MPEG-4 with H.264 video and AAC audio, so the
        // activity has a 720p profile to set its recorder from.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_720P,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                        4000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 1));
        ClipRecordActivity a = Robolectric.buildActivity(ClipRecordActivity.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) a.findViewById(R.id.clip_preview)).getFakeSurfaceHolder();
        // Robolectric makes no real surface, so each registered callback is told the surface
        // exists; this is what moves the status to Recording.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        assertTrue(((TextView) a.findViewById(R.id.clip_status)).getText().toString().startsWith("Recording"));
        // The shadow recorder writes nothing: put the bytes where the real one would have.
        File draft = ReactionClips.localFile(ctx, "draft");
        try (FileOutputStream out = new FileOutputStream(draft)) { out.write(new byte[64]); }
        return a;
    }

    @Test
    public void stopAfterRecordingReturnsOkWithTheDraft() throws Exception {
        ClipRecordActivity a = recording();
        a.findViewById(R.id.clip_stop).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Stop keeps the draft that recording() filled, so its length stays above zero.
        assertTrue(ReactionClips.localFile(ctx, "draft").length() > 0);
    }

    @Test
    public void cancelOrARefusedPermissionReturnsCanceledWithoutADraft() throws Exception {
        ClipRecordActivity a = recording();
        a.findViewById(R.id.clip_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Cancel must remove the draft file itself, even though recording() wrote 64 bytes into
        // it.
        assertFalse(ReactionClips.localFile(ctx, "draft").exists());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMS);
        ClipRecordActivity refused = Robolectric.buildActivity(ClipRecordActivity.class).setup().get();
        // The request code is read back from the activity's own permission request, so the answer
        // matches what it asked for.
        int code = shadowOf(refused).getLastRequestedPermission().requestCode;
        refused.onRequestPermissionsResult(code, PERMS,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        // With both permissions denied, the screen reports cancel and closes itself.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertTrue(refused.isFinishing());
    }
}
