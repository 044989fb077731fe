package com.brivemex.mixlike;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DisclosureActivityTest extends StandInTest {

    // SignupActivity, whose agreement note opens this screen, still waits for MainActivity.
    @Test
    public void opensWithoutSignInShowsTheAgreementAndGoesBack() {
        DisclosureActivity screen = Robolectric.buildActivity(DisclosureActivity.class).setup().get();
        String text = ((TextView) screen.findViewById(R.id.disclosure_text)).getText().toString();
        assertTrue(text.startsWith("Disclosure Agreement") && text.contains("device id"));
        screen.findViewById(R.id.disclosure_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
