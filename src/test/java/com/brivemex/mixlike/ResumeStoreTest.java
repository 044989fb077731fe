/*
 * Checks that ResumeStore saves a mix's playback position and playing flag by mix id, that audio
 * reads them back, and that after clearAudio it returns null.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResumeStoreTest {

    @Test
    public void resumePointIsReadBackUntilCleared() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The position 93000 is stored with playing true, and both are read back unchanged.
        ResumeStore.saveAudio(ctx, "mix-3", 93000, true);
        ResumeStore.AudioSave back = ResumeStore.audio(ctx, "mix-3");
        assertEquals(93000, back.pos);
        assertTrue(back.playing);

        ResumeStore.clearAudio(ctx, "mix-3");
        assertNull(ResumeStore.audio(ctx, "mix-3"));
    }
}
