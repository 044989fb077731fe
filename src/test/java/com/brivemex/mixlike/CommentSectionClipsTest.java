/*
 * Follows a reaction clip from DetailActivity's comment section to the mix. A recorded draft or a
 * gallery pick is handed back as an activity result and sent for review. The clip is then shown to
 * its maker as pending, and after its status is set to approved it is listed for playback.
 * section() opens the mix screen and waits for the clips bar to gain its count. answer() taps a
 * button, checks the request code it starts and replies with RESULT_OK.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Reaction clips in a mix's comment section, from the recorder or the gallery to the mix. */
public class CommentSectionClipsTest extends MixScreenTest {

    /**
     * The mix key whose comment section every test here opens.
     */
    private static final String MIX = "seed-dj-sly";
    /**
     * The notice a maker sees on a clip still under review; it must be gone once the clip is
     * approved.
     */
    private static final String PENDING = "Your clip is with Rex for review.";

    /**
     * Set by section() and read by answer(), so section() must run before answer().
     */
    private DetailActivity detail;

    private LinearLayout section() {
        detail = open(DetailActivity.class, MIX);
        LinearLayout box = detail.findViewById(R.id.comments_section);
        // The bar reads just Reaction clips until the count loads, then gains a suffix such as · 1
        // or the none-yet text.
        await(() -> !clipsBar(box).endsWith("Reaction clips"));
        return box;
    }

    private static String clipsBar(LinearLayout box) {
        return button(box, "🎬 Reaction clips").getText().toString();
    }

    /** Taps the button, checks the request it starts and answers it as the other screen would. */
    private void answer(LinearLayout box, String label, int request, Intent data) {
        button(box, label).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(request, asked.requestCode);
        shadowOf(detail).receiveResult(asked.intent, Activity.RESULT_OK, data);
        // Each accepted clip ends in the review toast, so the helper waits for it before the test
        // reads any counts.
        await(() -> "Sent to Milo for review.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRecordedClipShowsAsPendingToItsMakerAndOnTheMixOnceApproved() throws Exception {
        UserProfile.save(ctx, "ana@mail.com", "Ana");
        LinearLayout box = section();
        assertEquals("🎬 Reaction clips · none yet — record the first one", clipsBar(box));
        // The record request is answered with no data, so the clip comes from this draft file,
        // which must exist and hold bytes before the answer.
        File draft = ReactionClips.localFile(ctx, "draft");
        draft.getParentFile().mkdirs();
        Files.write(draft.toPath(), new byte[64]);
        answer(box, "🎬 Record a Clip", CommentSection.REQ_RECORD_CLIP, null);
        // The count already includes the maker's own pending clip.
        await(() -> clipsBar(box).equals("🎬 Reaction clips · 1"));
        assertNotNull(find(box, TextView.class, PENDING));

        AtomicReference<List<ReactionClips.Clip>> pending = new AtomicReference<>();
        ReactionClips.fetchPending(pending::set);
        ReactionClips.Clip clip = await(pending).get(0);
        assertEquals("Ana", clip.name);
        // Approval is set directly on the fetched clip, as a reviewer would set it.
        ReactionClips.setStatus(clip, "approved");
        // setStatus gives no callback here, so a fresh pending fetch is repeated until the list
        // comes back empty.
        await(() -> {
            AtomicReference<List<ReactionClips.Clip>> left = new AtomicReference<>();
            ReactionClips.fetchPending(left::set);
            return await(left).isEmpty();
        });
        // A new screen, so counts and rows are read from the approved state.
        LinearLayout approved = section();
        assertEquals("🎬 Reaction clips · 1", clipsBar(approved));
        assertNull(find(approved, TextView.class, PENDING));
        assertNotNull(button(approved, "▶ Play"));
    }

    @Test
    public void aClipPickedFromTheGalleryIsCopiedAndSentForReview() throws Exception {
        UserProfile.save(ctx, "ana@mail.com", "Ana");
        LinearLayout box = section();
        byte[] video = "picked video bytes".getBytes();
        Uri picked = Uri.parse("content://gallery/clip-7");
        // The shadow content resolver serves these bytes for the gallery Uri.
        shadowOf(ctx.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(video));
        answer(box, "📁 Pick a Clip", CommentSection.REQ_PICK_CLIP, new Intent().setData(picked));
        await(() -> clipsBar(box).equals("🎬 Reaction clips · 1"));

        AtomicReference<List<ReactionClips.Clip>> pending = new AtomicReference<>();
        ReactionClips.fetchPending(pending::set);
        // The copy is stored under the clip's id and must match the picked bytes exactly.
        File copy = ReactionClips.localFile(ctx, await(pending).get(0).id);
        assertArrayEquals(video, Files.readAllBytes(copy.toPath()));
    }
}
