/*
 * Drives AddActivity under Robolectric with the subscriber-only extra, typing a title, DJ and link
 * and pressing save, then reads MixtapeStore back from disk. The saved UserProfile decides the
 * outcome: the admin email gets a stored mix and a finishing screen, while any other email gets a
 * screen that finishes at once. One test rewrites the saved JSON between loads to check that
 * loading survives a non-mix entry and a cut-off file.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AddActivityTest extends StandInTest {

    private AddActivity open() {
        // This extra asks for a subscriber-only mix, and the first test checks that flag on the
        // stored result.
        Intent i = new Intent(ctx, AddActivity.class).putExtra("subscriber_only_flow", true);
        return Robolectric.buildActivity(AddActivity.class, i).setup().get();
    }

    private static void fill(AddActivity a, String title, String link) {
        ((EditText) a.findViewById(R.id.input_title)).setText(title);
        ((EditText) a.findViewById(R.id.input_dj)).setText("Nova");
        ((EditText) a.findViewById(R.id.input_link)).setText(link);
        // Save is the step that validates and stores, so each call either adds a mix or raises a
        // toast.
        a.findViewById(R.id.save_button).performClick();
    }

    private Mixtape stored(String title) {
        // Reloads from disk on each call, so it sees any edit made to the file, and returns null
        // when no title matches.
        for (Mixtape m : MixtapeStore.load(ctx)) if (title.equals(m.title)) return m;
        return null;
    }

    @Test
    public void uploadAdminAddsASubscriberOnlyMixForTheDjPage() {
        UserProfile.save(ctx, UserProfile.ADMIN_EMAIL, "Owner");
        AddActivity add = open();
        fill(add, "Members Riddim", "https://youtu.be/abc123");
        Mixtape m = stored("Members Riddim");
        assertTrue(m.subscriberOnly && m.isDon);
        assertEquals("https://youtu.be/abc123", m.link);
        assertTrue(add.isFinishing());
    }

    @Test
    public void aSavedMixOutlivesAnEntryThatIsNoMixAndAFileThatCannotBeRead() throws Exception {
        UserProfile.save(ctx, UserProfile.ADMIN_EMAIL, "Owner");
        fill(open(), "Members Riddim", "https://youtu.be/abc123");
        Path saved = new File(ctx.getFilesDir(), "mixtapes.json").toPath();
        String json = new String(Files.readAllBytes(saved), StandardCharsets.UTF_8);
        // Turns "[{...}]" into "[5,{...}]", so load must skip the bare number and still return the
        // real mix.
        Files.write(saved, json.replaceFirst("\\[", "[5,").getBytes(StandardCharsets.UTF_8));
        assertTrue(stored("Members Riddim") != null);

        // Half the JSON cannot be parsed, and the file bytes must be unchanged after load, so a
        // failed read does not overwrite the saved data.
        String cut = json.substring(0, json.length() / 2);
        Files.write(saved, cut.getBytes(StandardCharsets.UTF_8));
        MixtapeStore.load(ctx);
        assertEquals(cut, new String(Files.readAllBytes(saved), StandardCharsets.UTF_8));
    }

    @Test
    public void badLinksAreRefusedWithTheirMessages() {
        UserProfile.save(ctx, UserProfile.ADMIN_EMAIL, "Owner");
        AddActivity add = open();
        fill(add, "Plain Http", "http://www.youtube.com/watch?v=abc");
        assertEquals(SysTGuard.UNSAFE_LINK_MESSAGE, ShadowToast.getTextOfLatestToast());
        fill(add, "Channel", "https://www.youtube.com/@nova");
        assertEquals(SysTGuard.CHANNEL_LINK_MESSAGE, ShadowToast.getTextOfLatestToast());
        assertTrue(stored("Plain Http") == null && stored("Channel") == null);
        // Refused links leave the form open for another try.
        assertFalse(add.isFinishing());
    }

    @Test
    public void onlyAnUploadAdminGetsTheForm() {
        UserProfile.save(ctx, "fan@example.com", "Fan");
        assertTrue(open().isFinishing());
    }
}
