/*
 * Covers new-content alerts from two sides. One is a push message handed to PushService and gated
 * by the home-screen toggle. The other is ContentAlerts.checkNow polling the server's
 * /content-alerts list. Notifications are read back from the shadow NotificationManager, and each
 * content intent is checked for the screen and item id it opens. The poll test expects the first
 * poll to only record last_alert_id. Later polls notify once for each newer alert whose visibleAt
 * has passed, and alerts set in the future wait.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import standin.StandInServer;

public class ContentAlertsTest extends StandInTest {

    @Test
    public void homeToggleSwitchesPushAlertsThatOpenTheItem() {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toggle has no id of its own, so it is found as the view right after the blocked
        // button in the same column.
        ViewGroup column = (ViewGroup) main.findViewById(R.id.blocked_button).getParent();
        Button toggle = (Button) column.getChildAt(column.indexOfChild(main.findViewById(R.id.blocked_button)) + 1);
        assertEquals("New mixtapes & drops alerts: Off", toggle.getText().toString());
        toggle.performClick();
        assertEquals("New mixtapes & drops alerts: On", toggle.getText().toString());

        PushService push = Robolectric.setupService(PushService.class);
        // This message has kind mixtape, item mix-9 and a visibleAt of now, so it is due at once.
        push.onMessageReceived(new RemoteMessage(Map.of("alertId", "7", "kind", "mixtape", "itemId", "mix-9",
                "title", "Summer Heat is out", "visibleAt", String.valueOf(System.currentTimeMillis()))));
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("New on Spacish", shadowOf(n).getContentTitle());
        assertEquals("Summer Heat is out", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // A mixtape alert opens DetailActivity with the item id as the id extra.
        assertEquals("com.brivemex.mixlike.DetailActivity", open.getComponent().getClassName());
        assertEquals("mix-9", open.getStringExtra("id"));

        toggle.performClick();
        assertEquals("New mixtapes & drops alerts: Off", toggle.getText().toString());
        // Cleared first, so the empty check below sees only what the second message would post.
        ctx.getSystemService(NotificationManager.class).cancelAll();
        push.onMessageReceived(new RemoteMessage(Map.of("alertId", "8", "kind", "mixtape", "itemId", "mix-9",
                "title", "Summer Heat is out", "visibleAt", String.valueOf(System.currentTimeMillis()))));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pollShowsEachNewDueAlertOnce() throws Exception {
        ContentAlerts.setEnabled(ctx, true);
        alert(1, 0);
        // This first poll finds alert 1 already due but posts nothing; it only saves
        // last_alert_id, so alerts that came before are never shown.
        ContentAlerts.checkNow(ctx, false);
        await(() -> prefs().contains("last_alert_id"));
        assertTrue(notifications().isEmpty());

        alert(2, 0);
        // Alert 3 becomes visible an hour from now, so this poll shows only alert 2.
        alert(3, System.currentTimeMillis() + 3600000);
        ContentAlerts.checkNow(ctx, false);
        await(() -> !notifications().isEmpty());
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Drop 2", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // A drop alert opens PlayerActivity, where the mixtape push opened DetailActivity.
        assertEquals("com.brivemex.mixlike.PlayerActivity", open.getComponent().getClassName());
        assertEquals("d2", open.getStringExtra("id"));

        ctx.getSystemService(NotificationManager.class).cancelAll();
        // Alert 2 must not show again and alert 3 is still in the future, so the only notification
        // is for alert 4.
        alert(4, 0);
        ContentAlerts.checkNow(ctx, false);
        await(() -> !notifications().isEmpty());
        assertEquals(1, notifications().size());
        assertEquals("Drop 4", shadowOf(notifications().get(0)).getContentText());
    }

    private void alert(long id, long visibleAt) throws Exception {
        // A visibleAt of 0 makes an alert due at once; each item id is d followed by the alert id.
        StandInServer.tree().post("/content-alerts", new JSONObject().put("alertId", id).put("kind", "drop")
                .put("itemId", "d" + id).put("title", "Drop " + id).put("visibleAt", visibleAt));
    }

    private List<Notification> notifications() {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private SharedPreferences prefs() {
        // The preferences file where the poll keeps last_alert_id.
        return ctx.getSharedPreferences("spacish_alerts", Context.MODE_PRIVATE);
    }
}
