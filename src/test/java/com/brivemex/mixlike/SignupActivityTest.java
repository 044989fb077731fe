/*
 * Checks sign-in against the site's membership ledger. A sign-in whose email has a paid recurring
 * checkout restores premium and recurring membership and lands on the home screen. A signed-in
 * user opening the launcher goes straight home. After sign-out the remembered email is prefilled,
 * and signing in as an account with no purchase clears the device's membership. nextScreen skips
 * any IntroActivity started along the way.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

public class SignupActivityTest extends StandInTest {

    @Test
    public void signInBringsBackTheSiteMembershipAndAnotherAccountLeavesItBehind() throws Exception {
        AppCheckout.CreateResult paid = AppCheckout.createSession("ana@mail.com", 2, 1, "recurring");
        StandInServer.records().put("/checkout/" + paid.sessionId + "/paid", true);

        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // The mode toggle is clicked and remember-me is checked before signing in, and the later
        // sign-in form shows the email prefilled.
        signup.findViewById(R.id.mode_toggle).performClick();
        ((CheckBox) signup.findViewById(R.id.remember_me_checkbox)).setChecked(true);
        Button go = signIn(signup, "ana@mail.com");
        // While the membership lookup runs, the button reads "Checking your membership...".
        assertEquals("Checking your membership...", go.getText().toString());
        await(signup::isFinishing);
        assertEquals(MainActivity.class.getName(), nextScreen());
        // Both flags come from the paid recurring checkout recorded for ana on the site.
        assertTrue(Unlimited.isPremium(ctx));
        assertTrue(Unlimited.isRecurring(ctx));

        // Signed in: the launcher sends the user straight home.
        assertTrue(Robolectric.buildActivity(SignupActivity.class).setup().get().isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen());

        // Signed out, the screen offers sign-in with the remembered email; another account with
        // nothing at the site signs in after the lookup and drops this device's membership.
        UserProfile.signOut(ctx);
        signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        assertEquals("Welcome back — sign in", ((TextView) signup.findViewById(R.id.signup_title)).getText().toString());
        assertEquals("ana@mail.com", ((EditText) signup.findViewById(R.id.input_email)).getText().toString());
        signIn(signup, "bo@mail.com");
        await(signup::isFinishing);
        assertEquals(MainActivity.class.getName(), nextScreen());
        // bo has no checkout at the site, so this device's membership is no longer active after
        // the lookup.
        assertFalse(Unlimited.isActive(ctx));
        assertEquals("bo@mail.com", UserProfile.getEmail(ctx));
    }

    private static Button signIn(SignupActivity signup, String email) {
        ((EditText) signup.findViewById(R.id.input_email)).setText(email);
        ((EditText) signup.findViewById(R.id.input_name)).setText(email.split("@")[0]);
        Button go = signup.findViewById(R.id.signup_button);
        go.performClick();
        return go;
    }

    // The next screen started, past the intro film the app may start on entry.
    private static String nextScreen() {
        Intent i;
        do {
            // Each call takes the next recorded activity, so skipped intro intents are gone for
            // later checks.
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i.getComponent().getClassName().equals(IntroActivity.class.getName()));
        return i.getComponent().getClassName();
    }
}
