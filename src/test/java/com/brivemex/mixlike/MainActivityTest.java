package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

public class MainActivityTest extends StandInTest {

    @Before
    public void notificationsAllowed() {
        // Notification permission is granted before each test, so no permission request stands
        // between the screens and the flows checked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void signUpLandsOnTheHomeScreenWithItsButtons() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) signup.findViewById(R.id.input_email)).setText("ana@mail.com");
        ((EditText) signup.findViewById(R.id.input_name)).setText("Ana");
        ((CheckBox) signup.findViewById(R.id.agree_checkbox)).setChecked(true);
        signup.findViewById(R.id.signup_button).performClick();
        // A filled form with the box checked finishes sign-up and starts the home screen.
        assertTrue(signup.isFinishing());
        Intent home = startedOf(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        for (int id : new int[] {R.id.dj_page_button, R.id.live_button, R.id.history_button, R.id.shoutout_button,
                R.id.downloads_button, R.id.blocked_button, R.id.radio_card}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // The admin button stays hidden for a profile that is not the admin's.
        assertEquals(View.GONE, main.findViewById(R.id.admin_button).getVisibility());
    }

    @Test
    public void eachHomeButtonOpensItsScreenAndACommunityMixItsDetail() {
        // Signing in as the admin makes the admin button visible, so it can be clicked among the
        // others.
        UserProfile.save(ctx, UserProfile.ADMIN_EMAIL, "Host");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object[][] buttons = {{R.id.dj_page_button, DjPageActivity.class}, {R.id.live_button, LiveActivity.class},
                {R.id.history_button, HistoryActivity.class}, {R.id.shoutout_button, ShoutoutActivity.class},
                {R.id.admin_button, AdminActivity.class}};
        for (Object[] b : buttons) {
            main.findViewById((Integer) b[0]).performClick();
            // Each click must start exactly the paired screen as the next started activity, apart
            // from intro intents.
            startedOf((Class<?>) b[1]);
        }

        LinearLayout feed = main.findViewById(R.id.list_container);
        feed.getChildAt(0).performClick();
        String id = startedOf(DetailActivity.class).getStringExtra("id");
        // The feed lists community mixes only, so its first row must not be a mix marked isDon.
        assertFalse(MixtapeStore.find(MixtapeStore.load(ctx), id).isDon);
        int community = 0;
        for (Mixtape m : MixtapeStore.load(ctx)) if (!m.isDon) community++;
        // The feed row count equals the number of stored mixes that are not isDon, so every
        // community mix is shown once.
        assertEquals(community, feed.getChildCount());
    }

    @Test
    public void listenLinkOpensThePlayerAsAGuestAndAnEndedOneDoesNot() throws Exception {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        // A session started at 120000 ms while playing is what the guest joins.
        ListenTogether.StartResult host = ListenTogether.startSession(ctx, "host@mail.com", "mix", "m1", null,
                "Night Set", 120000, true, null);
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("spacish://listen/" + host.code))).setup();
        // The session is looked up in the background, so the player start is polled for.
        Intent player = awaitStarted(PlayerActivity.class);
        assertEquals("m1", player.getStringExtra("id"));
        assertEquals(host.code, player.getStringExtra("ltJoinCode"));
        // Time passes while playing, so the guest's start point is at least the host's 120000 ms
        // anchor.
        assertTrue(player.getIntExtra("ltStartMs", 0) >= 120000);

        ListenTogether.endSession(host.code, host.hostToken);
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("spacish://listen/" + host.code))).setup();
        // For an ended session, a toast is the only result, and no screen is started.
        await(() -> "That listening session has ended.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted());
    }

    @Test
    public void checkoutReturnOpensSubscribeWithItsSession() {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(AppCheckout.RETURN_URL + "?session_id=cs_test_Abc123"))).setup();
        // The session_id query value of the checkout return link is passed to the subscribe screen
        // as deep_session_id.
        assertEquals("cs_test_Abc123", startedOf(SubscribeActivity.class).getStringExtra("deep_session_id"));
    }

    private Intent startedOf(Class<?> screen) {
        Intent i = nextStarted();
        // Intro film intents are drained first, so the next one left must be the wanted screen.
        while (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(IntroActivity.class.getName())) {
            i = nextStarted();
        }
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private Intent awaitStarted(Class<?> screen) {
        AtomicReference<Intent> found = new AtomicReference<>();
        await(() -> {
            Intent i = nextStarted();
            // Intents for other screens are dropped while polling, so only the first match is
            // kept.
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found.set(i);
            return found.get() != null;
        });
        return found.get();
    }
}
