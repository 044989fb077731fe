package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

public class PushServiceTest extends StandInTest {

    @Test
    public void homeRegistersTheTokenWithTheEmailAndARotatedOneReplacesIt() {
        // POST_NOTIFICATIONS is granted before the home screen opens, so the home screen goes
        // ahead with registration.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UserProfile.save(ctx, "ana@mail.com", "Ana");
        Robolectric.buildActivity(MainActivity.class).setup();
        String path = "/push-tokens/" + Presence.deviceId(ctx);
        await(() -> StandInServer.records().get(path) != null);
        JSONObject first = (JSONObject) StandInServer.records().get(path);
        // The stored token must equal the token FirebaseMessaging currently reports.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), first.optString("token"));
        assertEquals("ana@mail.com", first.optString("email"));

        UserProfile.signOut(ctx);
        Robolectric.setupService(PushService.class).onNewToken("rotated-token");
        await(() -> "rotated-token".equals(((JSONObject) StandInServer.records().get(path)).optString("token")));
        // isNull holds when the email key is absent or JSON null, so a record written while signed
        // out carries no email.
        assertTrue(((JSONObject) StandInServer.records().get(path)).isNull("email"));
    }
}
