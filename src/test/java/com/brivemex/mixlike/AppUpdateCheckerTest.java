/*
 * Runs AppUpdateChecker.check on a plain Activity twice. The first run has no latestApp record and
 * must show no dialog. The second run has a release with versionCode 2 and must show a dialog
 * naming its version, whose positive button starts an activity on the release url.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

public class AppUpdateCheckerTest extends StandInTest {

    @Test
    public void offersOnlyANewerReleaseAndUpdateOpensItsLink() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdateChecker.check(a);
        // Absence cannot be awaited, so the main looper is pumped for a fixed 1.5 s to give any
        // background check time to post a dialog.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // versionCode 2 is expected to count as newer than the installed build, so this time a
        // dialog appears.
        StandInServer.data().put("latestApp", new JSONObject().put("versionCode", 2)
                .put("versionName", "3.0.0").put("url", "https://spacish.example/get-the-app"));
        AppUpdateChecker.check(a);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("3.0.0"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://spacish.example/get-the-app",
                shadowOf(a).getNextStartedActivity().getDataString());
    }
}
