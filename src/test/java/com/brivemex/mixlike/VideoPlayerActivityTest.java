/*
 * Opens VideoPlayerActivity for mix 102 and checks that a member's video starts from its stream
 * URL with a 32-character token, while a non-member gets the members-only message and nothing
 * plays.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class VideoPlayerActivityTest extends StandInTest {

    private VideoPlayerActivity open() {
        Intent i = new Intent(ctx, VideoPlayerActivity.class).putExtra("mix_id", 102)
                .putExtra("title", "Latest Dancehall Mix 2026: PROTOCOL 3");
        return Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get();
    }

    @Test
    public void aMembersVideoPlaysFromItsStreamUrlWithTheToken() throws Exception {
        becomeMember("fan@mail.com", 1);
        ShadowVideoView video = shadowOf((VideoView) open().findViewById(R.id.video_surface));
        // Playback starts later than setup, so the test waits for the START state.
        await(() -> video.getCurrentVideoState() == ShadowVideoView.START);
        assertTrue(video.getVideoURIString().matches("https://media\\.example/video/protocol-3\\.mp4\\?token=\\w{32}"));
    }

    @Test
    public void aNonMemberIsToldTheVideosAreForMembers() {
        UserProfile.save(ctx, "fan@mail.com", "fan");
        VideoPlayerActivity a = open();
        TextView error = (TextView) a.findViewById(R.id.video_error);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString().startsWith("Mix videos are for members"));
        // -1 is ShadowVideoView's state before any start, suspend or stop, so the video was never
        // started.
        assertEquals(-1, shadowOf((VideoView) a.findViewById(R.id.video_surface)).getCurrentVideoState());
    }
}
