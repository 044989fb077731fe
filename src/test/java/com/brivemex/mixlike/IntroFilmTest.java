/*
 * Checks that the intro film runs on the first entry to the sign-up screen and is not started
 * again when that screen is stopped and restarted soon after. The test first resets IntroGate's
 * process-wide state, then watches which activities the application starts.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class IntroFilmTest extends StandInTest {

    @Test
    public void filmPlaysOnFirstEntryAndNotOnAQuickReturn() {
        // Earlier tests in this process may have left a claim or an external-flow mark behind.
        IntroGate.releaseClaim();
        IntroGate.noteExternalFlow();
        // Noting an external flow and then an app entry leaves the gate ready to treat the entry
        // below as a first one.
        IntroGate.onAppEntered();

        ActivityController<SignupActivity> signup = Robolectric.buildActivity(SignupActivity.class).setup();
        // Runs the posted work on the main looper, so the intro start has happened before the next
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent film = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), film.getComponent().getClassName());
        // The film is opened, finished and reported as ended, as a full viewing would be, before
        // the quick return is tried.
        Robolectric.buildActivity(IntroActivity.class, film).setup().get().finish();
        IntroGate.filmEnded();

        // Stopping and restarting the same screen is the quick return, and afterwards no further
        // activity may be started.
        signup.pause().stop();
        signup.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
