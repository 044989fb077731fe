package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class LiveActivityTest extends StandInTest {

    private ActivityController<LiveActivity> broadcaster;
    private ActivityController<LiveActivity> viewer;

    /** The admin goes live; then a fan opens the room on the same phone's app as a viewer. */
    private void adminLiveWithViewer() {
        // Camera and microphone are granted, so going live is not held up by a permission request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        UserProfile.save(ctx, UserProfile.ADMIN_EMAIL, "Host");
        broadcaster = Robolectric.buildActivity(LiveActivity.class).setup();
        broadcaster.get().findViewById(R.id.live_go_live_button).performClick();
        poll(() -> text(broadcaster, R.id.live_status).startsWith("You're live"));

        // The profile is switched before the second activity is built, so the screen opens as a
        // non-admin viewer and not as the broadcaster.
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        viewer = Robolectric.buildActivity(LiveActivity.class).setup();
    }

    @Test
    public void viewerOfferIsAnsweredAndBothSidesConnect() {
        adminLiveWithViewer();
        // The camera row shows for the admin's screen only.
        assertEquals(View.VISIBLE, broadcaster.get().findViewById(R.id.live_camera_row).getVisibility());
        assertEquals(View.GONE, viewer.get().findViewById(R.id.live_camera_row).getVisibility());
        poll(() -> text(viewer, R.id.live_status).startsWith("Connected"));
        // The broadcaster's status counts the connected viewer once the viewer reports being
        // connected.
        poll(() -> text(broadcaster, R.id.live_status).contains("1 on video"));
    }

    @Test
    public void chatLikesAndGiftsShowForEveryoneAndEndingTellsTheViewer() {
        adminLiveWithViewer();
        LiveActivity fan = viewer.get();
        ((EditText) fan.findViewById(R.id.live_chat_input)).setText("big tune");
        fan.findViewById(R.id.live_send_button).performClick();
        fan.findViewById(R.id.live_like_button).performClick();
        fan.findViewById(R.id.live_gift_button).performClick();
        // Picks the fifth entry (position 4) of the gift dialog the gift button opened.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 4, 4);
        // Chat, gift and like reach the broadcaster on separate polls, so all three are waited for
        // in one condition.
        poll(() -> chat(broadcaster).contains("Fan: big tune") && chat(broadcaster).contains("Fan sent \u264c Leo")
                && text(broadcaster, R.id.live_counts).contains("1 likes"));

        broadcaster.get().findViewById(R.id.live_end_live_button).performClick();
        // Ending on the broadcaster's side must reach the viewer's status line.
        poll(() -> text(viewer, R.id.live_status).equals("StageHost ended the live."));
    }

    @Test
    public void watchServiceAlertsOnceForANewSession() {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(LiveWatchService.class).create();
        // With nothing live the service has already posted one notification, and a new session
        // must add one more.
        poll(() -> shadowOf(nm).getAllNotifications().size() == 1);
        LiveSession.startSession(null);
        poll(() -> shadowOf(nm).getAllNotifications().size() == 2);
        // Seventy more seconds with the same session must not add a third notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        // One more one-second step lets any work queued by the last poll run before counting.
        poll(() -> true);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        // The live alert is the notification posted under id 4202.
        Notification alert = shadowOf(nm).getNotification(4202);
        assertEquals("StageHost is LIVE now", shadowOf(alert).getContentTitle());
    }

    @Test
    public void withNothingLiveTheRoomSaysSo() {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        viewer = Robolectric.buildActivity(LiveActivity.class).setup();
        // A fan who opens the room when no session is running gets the not-live message.
        poll(() -> text(viewer, R.id.live_status).equals("StageHost isn't live right now."));
    }

    /** Lets the screens' polls run (they repeat every few seconds) until done holds. */
    private static void poll(BooleanSupplier done) {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return done.getAsBoolean();
        });
    }

    private static String text(ActivityController<LiveActivity> c, int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    private static String chat(ActivityController<LiveActivity> c) {
        LinearLayout list = c.get().findViewById(R.id.live_chat_list);
        StringBuilder sb = new StringBuilder();
        // Each chat row's text ends with a newline, so contains checks can match a whole line.
        for (int i = 0; i < list.getChildCount(); i++) sb.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        return sb.toString();
    }
}
