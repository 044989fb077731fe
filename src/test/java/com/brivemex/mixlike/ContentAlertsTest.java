package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import standin.StandInServer;

public class ContentAlertsTest extends StandInTest {

    @Test
    public void pushShowsAlertThatOpensTheItemOnlyWhenOptedIn() {
        PushService push = Robolectric.setupService(PushService.class);
        RemoteMessage msg = new RemoteMessage(Map.of("alertId", "7", "kind", "mixtape",
                "itemId", "mix-9", "title", "Summer Heat is out"));
        push.onMessageReceived(msg);
        assertTrue(notifications().isEmpty());

        prefs().edit().putBoolean("content_alerts", true).commit();
        push.onMessageReceived(msg);
        Notification n = notifications().get(0);
        assertEquals("Summer Heat is out", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.brivemex.mixlike.DetailActivity", open.getComponent().getClassName());
        assertEquals("mix-9", open.getStringExtra("id"));
    }

    @Test
    public void pollShowsEachNewDueAlertOnce() throws Exception {
        prefs().edit().putBoolean("content_alerts", true).commit();
        alert(1, 0);
        ContentAlerts.checkNow(ctx, false);
        await(() -> prefs().contains("last_alert_id"));
        assertTrue(notifications().isEmpty());

        alert(2, 0);
        alert(3, System.currentTimeMillis() + 3600000);
        ContentAlerts.checkNow(ctx, false);
        await(() -> !notifications().isEmpty());
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Drop 2", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.brivemex.mixlike.PlayerActivity", open.getComponent().getClassName());
        assertEquals("d2", open.getStringExtra("id"));

        ctx.getSystemService(NotificationManager.class).cancelAll();
        alert(4, 0);
        ContentAlerts.checkNow(ctx, false);
        await(() -> !notifications().isEmpty());
        assertEquals(1, notifications().size());
        assertEquals("Drop 4", shadowOf(notifications().get(0)).getContentText());
    }

    private void alert(long id, long visibleAt) throws Exception {
        StandInServer.tree().post("/content-alerts", new JSONObject().put("alertId", id).put("kind", "drop")
                .put("itemId", "d" + id).put("title", "Drop " + id).put("visibleAt", visibleAt));
    }

    private List<Notification> notifications() {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("spacish_alerts", Context.MODE_PRIVATE);
    }
}
