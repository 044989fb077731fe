/*
 * Checks that, for a saved profile, StoreHandoff.openStore starts an activity on a store URL with
 * a 32-character alphanumeric handoff token and the playlist route after the #.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StoreHandoffTest extends StandInTest {

    @Test
    public void aSignedUpListenerReachesTheStoreWithAHandoffToken() {
        UserProfile.save(ctx, "ana@mail.com", "ana");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StoreHandoff.openStore(activity);
        // A one-element array lets the polling lambda keep the intent it finds, since a lambda
        // cannot assign a local variable.
        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertTrue(opened[0].getDataString(), opened[0].getDataString().matches(
                "https://store\\.example/\\?handoff=[A-Za-z0-9]{32}#/playlist/giant-dancehall-mix-2026-peppa-pot"));
    }
}
