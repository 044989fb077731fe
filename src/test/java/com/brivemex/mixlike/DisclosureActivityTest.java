/*
 * Checks that sign-up waits for the Disclosure Agreement. Tapping sign up with an e-mail and a
 * name filled in only shows a toast and signs nobody up. Tapping the agreement note launches
 * DisclosureActivity, whose text is checked and whose back button closes it.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DisclosureActivityTest extends StandInTest {

    @Test
    public void signUpWaitsForTheAgreementWhichTheNoteOpens() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) signup.findViewById(R.id.input_email)).setText("ana@mail.com");
        ((EditText) signup.findViewById(R.id.input_name)).setText("Ana");
        signup.findViewById(R.id.signup_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please read the Disclosure Agreement"));
        // The refused sign-up neither closes the screen nor saves a profile.
        assertFalse(signup.isFinishing() || UserProfile.isSignedUp(ctx));

        signup.findViewById(R.id.agreement_note).performClick();
        Intent open;
        // Started activities are drained past any IntroActivity starts queued ahead of the one the
        // note launched.
        do {
            open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (open.getComponent().getClassName().equals(IntroActivity.class.getName()));
        assertEquals(DisclosureActivity.class.getName(), open.getComponent().getClassName());
        // The screen is built from the captured intent, just as the note launched it.
        DisclosureActivity screen = Robolectric.buildActivity(DisclosureActivity.class, open).setup().get();
        String text = ((TextView) screen.findViewById(R.id.disclosure_text)).getText().toString();
        // Only the heading and the mention of the device id are checked, not the full text.
        assertTrue(text.startsWith("Disclosure Agreement") && text.contains("device id"));
        screen.findViewById(R.id.disclosure_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
