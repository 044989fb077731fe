/*
 * Checks the exclusive upload screen: a non-admin profile closes it at once, while the admin can
 * pick an audio file, give it a title and upload it. The upload must then appear in the screen's
 * own list and at the same index in the list from ExclusiveSync.fetchExclusives.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class UploadExclusiveActivityTest extends StandInTest {

    @Test
    public void anUploadedExclusiveIsListedByExclusiveSync() throws Exception {
        UserProfile.save(ctx, "fan@example.com", "Fan");
        assertTrue(Robolectric.buildActivity(UploadExclusiveActivity.class).setup().get().isFinishing());

        UserProfile.save(ctx, UserProfile.ADMIN_EMAIL, "Owner");
        UploadExclusiveActivity a = Robolectric.buildActivity(UploadExclusiveActivity.class).setup().get();
        a.findViewById(R.id.xpl_pick_audio).performClick();
        File mp3 = new File(ctx.getCacheDir(), "dub-special.mp3");
        // The picked file holds 4096 zero bytes; only its name is checked, through the label.
        try (FileOutputStream out = new FileOutputStream(mp3)) { out.write(new byte[4096]); }
        // Answers the picker intent that the click started with the file's URI, as the system
        // picker would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mp3)));
        assertEquals("dub-special.mp3", ((TextView) a.findViewById(R.id.xpl_audio_label)).getText().toString());
        ((EditText) a.findViewById(R.id.input_xpl_title)).setText("Sound Clash Special");
        a.findViewById(R.id.xpl_upload_button).performClick();
        LinearLayout list = (LinearLayout) a.findViewById(R.id.xpl_my_list);
        // The list should have three rows with the upload third, at index 2, so two rows come
        // before it.
        await(() -> list.getChildCount() == 3);
        assertEquals("\u2605 Sound Clash Special", ((TextView) list.getChildAt(2)).getText().toString());

        AtomicReference<List<ExclusiveSync.ExclusiveDrop>> got = new AtomicReference<>();
        ExclusiveSync.fetchExclusives(got::set);
        ExclusiveSync.ExclusiveDrop drop = await(got).get(2);
        // Only the title is typed, so the dj and premiumOnly values come from the upload path
        // itself.
        assertEquals("Sound Clash Special NovaSound false", drop.title + " " + drop.dj + " " + drop.premiumOnly);
        assertEquals("https://media.example/audio/" + drop.id + ".mp3", drop.url);
    }
}
