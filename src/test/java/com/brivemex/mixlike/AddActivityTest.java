package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AddActivityTest extends StandInTest {

    private AddActivity open() {
        Intent i = new Intent(ctx, AddActivity.class).putExtra("subscriber_only_flow", true);
        return Robolectric.buildActivity(AddActivity.class, i).setup().get();
    }

    private static void fill(AddActivity a, String title, String link) {
        ((EditText) a.findViewById(R.id.input_title)).setText(title);
        ((EditText) a.findViewById(R.id.input_dj)).setText("Nova");
        ((EditText) a.findViewById(R.id.input_link)).setText(link);
        a.findViewById(R.id.save_button).performClick();
    }

    private Mixtape stored(String title) {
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
    public void badLinksAreRefusedWithTheirMessages() {
        UserProfile.save(ctx, UserProfile.ADMIN_EMAIL, "Owner");
        AddActivity add = open();
        fill(add, "Plain Http", "http://www.youtube.com/watch?v=abc");
        assertEquals(SysTGuard.UNSAFE_LINK_MESSAGE, ShadowToast.getTextOfLatestToast());
        fill(add, "Channel", "https://www.youtube.com/@nova");
        assertEquals(SysTGuard.CHANNEL_LINK_MESSAGE, ShadowToast.getTextOfLatestToast());
        assertTrue(stored("Plain Http") == null && stored("Channel") == null);
        assertFalse(add.isFinishing());
    }

    @Test
    public void onlyAnUploadAdminGetsTheForm() {
        UserProfile.save(ctx, "fan@example.com", "Fan");
        assertTrue(open().isFinishing());
    }
}
