/*
 * Drives DjPageActivity under Robolectric and checks what each kind of visitor sees and can do: a
 * signed-in fan, Basic and Premium members, the admin, and a reopen after StandInServer is
 * stopped. Each test first seeds local state through UserProfile, MixtapeStore or becomeMember,
 * and sometimes server data through StandInServer. It then opens the page, waits for the list to
 * render, and finds cards by title among the children of dj_list_container. Clicks are judged by
 * the next started intent (intro screens skipped) and by the dialogs and toasts Robolectric's
 * shadows capture.
 */
package com.brivemex.mixlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** The DJ page: its sections and locks, plans, cancel flow, menu, tour and the admin's tools. */
public class DjPageActivityTest extends StandInTest {

    /**
     * Card titles the tests look up. DUB and VAULT are the drops with ids drop-midnight-dub and
     * drop-vault-specials, WALK is the mix with id seed-money-walk, and MEMBERS is the title
     * addMembersMix saves.
     */
    private static final String DUB = "Midnight Dub Plates";
    private static final String VAULT = "Vault Specials Vol. 1";
    private static final String WALK = "Latest Dancehall Mix 2026: MONEY WALK";
    private static final String MEMBERS = "Members Riddim";

    @Test
    public void aFanSeesTheDjsSectionsLockedWithTheCrownAndTheSubscriberCount() throws Exception {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        addMembersMix();
        long now = System.currentTimeMillis();
        // Two hypes for the Dub drop against one for Money Walk, all stamped with the current
        // time, so Dub wins the crown: the crown line ends "— 2 hypes" and Dub's card title gains
        // the crown prefix.
        for (String key : new String[] {"a", "b"}) {
            StandInServer.tree().put("/hypes/drop-midnight-dub/" + key, new JSONObject().put("at", now));
        }
        StandInServer.tree().put("/hypes/seed-money-walk/c", new JSONObject().put("at", now));
        DjPageActivity page = open();
        // The list and crown load asynchronously, so the test waits for the last card and the
        // crown text together before asserting anything.
        await(() -> card(page, VAULT) != null && page.findViewById(R.id.dj_crown_line).isShown()
                && text(page, R.id.dj_crown_line).equals("👑 Mix of the Week: " + DUB + " — 2 hypes")
                && text(card(page, DUB), R.id.card_title).equals("👑 " + DUB));
        // The subscriber count is awaited on its own because it can arrive after the list has
        // rendered.
        await(() -> text(page, R.id.dj_sub_count).equals("2K YouTube subscribers"));
        assertEquals(List.of("More from NovaSound", "Exclusive Mixes", "Extra Drops"), headers(page));

        // For a fan with no membership, the members mix asks them to join, Dub offers a 1:30
        // preview, Vault needs Premium, and the public mix plays next to a Subscribe line.
        assertEquals("🔒 Members only 🔒 Join", state(card(page, MEMBERS)));
        assertEquals("🔒 Join to play this drop ▶ Preview · 1:30", state(card(page, DUB)));
        assertEquals("🔒 Premium only — upgrade to play ▶ Preview · 1:30", state(card(page, VAULT)));
        assertEquals("Subscribe Play", state(card(page, WALK)));
        // A non-member sees the signup group but neither the admin tools nor the cancel button.
        assertEquals(View.VISIBLE, page.findViewById(R.id.dj_signup_group).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.dj_admin_group).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.dj_cancel_button).getVisibility());
    }

    @Test
    public void membersFindWhatTheirTierPlaysUnlockedAndBasicIsOfferedTheUpgrade() throws Exception {
        addMembersMix();
        // Fresh Heat is stamped now, so it falls inside the early-access window: Basic sees it
        // locked with its opening label, and Premium plays it.
        StandInServer.data().getJSONArray("exclusiveDrops").put(new JSONObject().put("id", "drop-fresh-heat")
                .put("title", "Fresh Heat").put("dj", "NovaSound").put("url", "https://media.example/audio/fresh-heat.mp3")
                .put("premiumOnly", false).put("addedAt", System.currentTimeMillis()));
        becomeMember("basic@mail.com", 1);
        DjPageActivity basic = open();
        await(() -> card(basic, "Fresh Heat") != null);
        assertEquals("★ Members only Play", state(card(basic, MEMBERS)));
        assertEquals("★ Exclusive mix Play", state(card(basic, DUB)));
        assertEquals("🔒 Premium only — upgrade to play ▶ Preview · 1:30", state(card(basic, VAULT)));
        Mixtape fresh = MixtapeStore.find(MixtapeStore.load(ctx), "drop-fresh-heat");
        assertEquals("🔒 Early access — opens for Basic · " + EarlyAccess.opensLabel(fresh) + " ▶ Preview · 1:30",
                state(card(basic, "Fresh Heat")));
        // Tapping the early-locked card sends a Basic member to Premium checkout (tier 2) for one
        // month.
        card(basic, "Fresh Heat").performClick();
        checkout(2, 1);
        // Once a member, the signup group is hidden and the pill shows the tier and its expiry.
        assertEquals(View.GONE, basic.findViewById(R.id.dj_signup_group).getVisibility());
        assertTrue(text(basic, R.id.dj_member_pill).startsWith("Basic Exp: "));
        basic.findViewById(R.id.dj_upgrade_button).performClick();
        checkout(2, 1);

        becomeMember("premium@mail.com", 2);
        DjPageActivity premium = open();
        await(() -> card(premium, "Fresh Heat") != null);
        // For Premium, both the premium-only Vault drop and the new Fresh Heat drop play.
        assertEquals("★ Extra drop — Premium Play", state(card(premium, VAULT)));
        assertEquals("★ Early access — Premium Play", state(card(premium, "Fresh Heat")));
        assertEquals(View.GONE, premium.findViewById(R.id.dj_upgrade_button).getVisibility());
    }

    @Test
    public void theChosenPlanGoesToCheckoutWithItsTierAndTerm() {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        DjPageActivity page = open();
        Button basic = page.findViewById(R.id.dj_subscribe_button);
        Button premium = page.findViewById(R.id.dj_join_premium_button);
        // With no plan chosen, the Basic label is priced for term 1. Checking the six-month radio
        // reprices the Premium label and sets the term that both join buttons send.
        assertEquals("Join Basic — " + Unlimited.payLabel(1, 1), basic.getText().toString());
        ((RadioButton) page.findViewById(R.id.dj_plan_6)).setChecked(true);
        assertEquals("Join Premium — " + Unlimited.payLabel(2, 6), premium.getText().toString());
        basic.performClick();
        checkout(1, 6);
        premium.performClick();
        checkout(2, 6);
        LinearLayout slot = page.findViewById(R.id.dj_premium_slot);
        LinearLayout premiumCard = (LinearLayout) slot.getChildAt(0);
        // The last child of the Premium card in dj_premium_slot is its action. Even with the
        // six-month plan checked, it opens checkout for term 1.
        premiumCard.getChildAt(premiumCard.getChildCount() - 1).performClick();
        checkout(2, 1);
    }

    @Test
    public void cardsOpenThePlayerTheDetailOrCheckoutAndTakeLikesAndComments() throws Exception {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        addMembersMix();
        // The controller is kept so the test can pause and resume the page later, which re-renders
        // the list.
        ActivityController<DjPageActivity> controller = Robolectric.buildActivity(DjPageActivity.class).setup();
        DjPageActivity page = controller.get();
        await(() -> card(page, DUB) != null);
        // The play button of an open mix starts the player without the preview flag, and tapping
        // the card body opens the detail screen.
        card(page, WALK).findViewById(R.id.card_play).performClick();
        Intent play = next(PlayerActivity.class);
        assertEquals("seed-money-walk", play.getStringExtra("id"));
        assertFalse(play.getBooleanExtra("preview", false));
        card(page, WALK).performClick();
        assertEquals("seed-money-walk", next(DetailActivity.class).getStringExtra("id"));
        // A locked drop's play button starts a preview instead. The members mix's play button goes
        // to Basic checkout, and the Vault card body goes to Premium checkout.
        card(page, DUB).findViewById(R.id.card_play).performClick();
        Intent preview = next(PlayerActivity.class);
        assertEquals("drop-midnight-dub", preview.getStringExtra("id"));
        assertTrue(preview.getBooleanExtra("preview", false));
        card(page, MEMBERS).findViewById(R.id.card_play).performClick();
        checkout(1, 1);
        card(page, VAULT).performClick();
        checkout(2, 1);

        // A like writes under /channel-stats/likes/<mix id>, and the card's like label turns into
        // a heart.
        card(page, MEMBERS).findViewById(R.id.card_like).performClick();
        await(() -> StandInServer.tree().get("/channel-stats/likes/dj-members-riddim") != null
                && text(card(page, MEMBERS), R.id.card_like).startsWith("❤️"));

        // The comment box opens under its card and posts at once, before any re-render can close it.
        LinearLayout list = list(page);
        // Each card is followed in the list by its comment box at +1 and its comments toggle at
        // +2.
        int at = list.indexOfChild(card(page, WALK));
        Button comments = (Button) list.getChildAt(at + 2);
        LinearLayout box = (LinearLayout) list.getChildAt(at + 1);
        comments.performClick();
        assertEquals("💬 Hide comments", comments.getText().toString());
        ((EditText) box.getChildAt(3)).setText("Big tune!");
        box.getChildAt(4).performClick();
        await(() -> "Comment posted.".equals(ShadowToast.getTextOfLatestToast()));
        controller.pause().resume();
        // The index is looked up again after the resume, because re-rendering replaces the card
        // views.
        await(() -> {
            View walk = card(page, WALK);
            return ((Button) list.getChildAt(list.indexOfChild(walk) + 2)).getText().toString().equals("💬 Comments (1)");
        });
    }

    @Test
    public void aMonthlyMemberCancelsWithTheCodeAndKeepsAccessToThePeriodEnd() throws Exception {
        // A monthly Basic membership cancels for free, through an emailed code.
        becomeMember("ana@mail.com", 1);
        DjPageActivity page = open();
        Button cancel = page.findViewById(R.id.dj_cancel_button);
        assertEquals("Cancel membership (free)", cancel.getText().toString());
        cancel.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming replaces the dialog with the code dialog, so the test waits until the latest
        // dialog is a different one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(codeDialog).getMessage().toString();
        assertTrue(message, message.startsWith("We emailed a 6-digit code to ana@mail.com — enter it to confirm the cancel. "
                + "The code expires in 10 minutes.\n\nYour code (the email could not be sent): "));
        // Because the email could not be sent, the code is shown as the last six characters of the
        // message.
        String code = message.substring(message.length() - 6);
        EditText input = (EditText) shadowOf(codeDialog).getView();
        Button ok = codeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Five digits are rejected locally with a toast, before any server check, so no wait is
        // needed.
        input.setText("12345");
        ok.performClick();
        assertEquals("Enter the 6-digit code from the email.", ShadowToast.getTextOfLatestToast());
        // Picks a six-digit code that cannot equal the real one. The server rejects it, and the
        // dialog stays open for another try.
        input.setText(code.equals("000000") ? "111111" : "000000");
        ok.performClick();
        await(() -> "That code is wrong or has expired.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(codeDialog.isShowing());

        // The neutral button sends a new code, shown at the end of the toast. Only this fresh code
        // is entered next.
        codeDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("New code sent. Your code (the email could not be sent): "));
        String fresh = ShadowToast.getTextOfLatestToast();
        input.setText(fresh.substring(fresh.length() - 6));
        ok.performClick();
        await(() -> !codeDialog.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Basic membership cancelled — free. You keep access until "));
        assertEquals(View.GONE, cancel.getVisibility());
        // Access lasts to the period end: locally the membership is still active but flagged as
        // cancelling, and the server status is "cancelling".
        assertTrue(Unlimited.isActive(ctx) && Unlimited.isCancelledAtPeriodEnd(ctx));
        assertEquals("cancelling", AppCheckout.getMembershipStatus("ana@mail.com").status);
    }

    @Test
    public void aPrepaidMembershipEndsAtOnceWhenCancelled() throws Exception {
        UserProfile.save(ctx, "bo@mail.com", "bo");
        // A one_time Premium session for 3 months, marked paid on the server, is then pulled into
        // local state by restoreFromServer.
        AppCheckout.CreateResult checkout = AppCheckout.createSession("bo@mail.com", 2, 3, "one_time");
        StandInServer.records().put("/checkout/" + checkout.sessionId + "/paid", true);
        AtomicReference<Boolean> restored = new AtomicReference<>();
        Unlimited.restoreFromServer(ctx, "bo@mail.com", restored::set);
        assertTrue(await(restored));
        DjPageActivity page = open();
        Button cancel = page.findViewById(R.id.dj_cancel_button);
        // A prepaid membership's cancel label has no "(free)", and its confirmation says the
        // membership ends now.
        assertEquals("Cancel membership", cancel.getText().toString());
        cancel.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Cancelling ends your Premium membership now."));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // There is no code step: after the main looper idles, the membership is inactive and the
        // signup group is back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Premium membership cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(Unlimited.isActive(ctx));
        assertEquals(View.VISIBLE, page.findViewById(R.id.dj_signup_group).getVisibility());
        assertEquals(View.GONE, cancel.getVisibility());
    }

    @Test
    public void theLogoOpensTheMenuWhoseLinksLeaveForTheStoresOrJumpToTheSections() {
        UserProfile.save(ctx, "ana@mail.com", "ana");
        // A returning visitor: the tour, seen before, does not cover the page.
        ctx.getSharedPreferences("spacish_tutorial", 0).edit().putBoolean("dj_tutorial_seen", true).apply();
        DjPageActivity page = open();
        View layer = page.findViewById(R.id.dj_menu_layer);
        View logo = page.findViewById(R.id.dj_logo);
        // A lone ACTION_DOWN on the logo is enough to show the menu layer.
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, layer.getVisibility());
        // Idling one second lets the menu finish opening before its links are tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Object[][] links = {{R.id.dj_menu_merch_spreadshop, "https://shop.example/"},
                {R.id.dj_menu_merch_printify, "https://prints.example"}};
        for (Object[] link : links) {
            page.findViewById((Integer) link[0]).performClick();
            Intent view = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
        // The playlist-store link opens asynchronously with a handoff query on the URL, so the
        // started activity is awaited.
        page.findViewById(R.id.dj_menu_playlist_store).performClick();
        Intent[] store = new Intent[1];
        await(() -> (store[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertTrue(store[0].getDataString().startsWith("https://store.example/?handoff="));

        // Both section jumps must scroll down, and Extra must land below Exclusive.
        int[] jumps = new int[2];
        int[] buttons = {R.id.dj_menu_exclusive, R.id.dj_menu_extra};
        ScrollView scroll = page.findViewById(R.id.dj_scroll);
        for (int i = 0; i < 2; i++) {
            page.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            scroll.computeScroll(); // the draw pass that moves a smooth scroll, which Robolectric skips
            jumps[i] = scroll.getScrollY();
        }
        assertTrue(0 < jumps[0] && jumps[0] < jumps[1]);

        // A real tap on an arm's button does its work and tucks the menu away; so does a tap outside.
        tap(page, page.findViewById(R.id.dj_menu_gotm));
        assertEquals("https://spacish.example/get-on-the-mix", shadowOf(page).getNextStartedActivity().getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, layer.getVisibility());
        // The menu is reopened and then closed from its scrim.
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        page.findViewById(R.id.dj_menu_scrim).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, layer.getVisibility());
    }

    @Test
    public void theTourRunsOnceStepByStepAndOpensTheMenuOnItsMenuStep() {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        DjPageActivity page = open();
        // The tour appears after a delay, so the looper is advanced 700 ms before step 1 is looked
        // for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        TextView label = shown(page, "Step 1 of 7");
        for (int step = 2; step <= 7; step++) {
            shown(page, "Next").performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("Step " + step + " of 7", label.getText().toString());
            // Only on step 4 does the tour hold the menu layer open.
            assertEquals(step == 4 ? View.VISIBLE : View.GONE, page.findViewById(R.id.dj_menu_layer).getVisibility());
        }
        shown(page, "Done").performClick();
        assertFalse(label.isShown());

        // After Done, a second page open shows no tour anywhere in the window.
        DjPageActivity again = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(find(again.getWindow().getDecorView(), "Step 1 of 7"));
    }

    @Test
    public void theAdminSeesTheLatestMixesAndReachesTheUploadAndDrawTools() throws Exception {
        UserProfile.save(ctx, UserProfile.ADMIN_EMAIL, "Owner");
        ActivityController<DjPageActivity> controller = Robolectric.buildActivity(DjPageActivity.class).setup();
        DjPageActivity page = controller.get();
        // The admin's list includes the Yard Party set, which is still uploading. Its play button
        // gives a toast instead of starting the player.
        await(() -> card(page, "Yard Party Live Set") != null && card(page, DUB) != null);
        assertEquals("Latest mixes — Nova's newest", headers(page).get(0));
        assertEquals("⏳ Still uploading ⏳ Soon", state(card(page, "Yard Party Live Set")));
        card(page, "Yard Party Live Set").findViewById(R.id.card_play).performClick();
        assertEquals("This mix is still being put up — check back soon.", ShadowToast.getTextOfLatestToast());
        // The Premium plan card and the get-on-the-mix link are hidden for the admin.
        assertEquals(View.GONE, page.findViewById(R.id.dj_premium_slot).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.dj_menu_gotm).getVisibility());

        // The add-subscriber button opens AddActivity with subscriber_only_flow set. The form is
        // filled and saved, which adds the members mix.
        page.findViewById(R.id.dj_add_subscriber_button).performClick();
        Intent add = next(AddActivity.class);
        assertTrue(add.getBooleanExtra("subscriber_only_flow", false));
        AddActivity form = Robolectric.buildActivity(AddActivity.class, add).setup().get();
        ((EditText) form.findViewById(R.id.input_title)).setText(MEMBERS);
        ((EditText) form.findViewById(R.id.input_dj)).setText("Nova");
        ((EditText) form.findViewById(R.id.input_link)).setText("https://youtu.be/abc123");
        form.findViewById(R.id.save_button).performClick();
        page.findViewById(R.id.dj_upload_exclusive_button).performClick();
        next(UploadExclusiveActivity.class);
        // A new drop put on the server shows up only after pause and resume reload the page.
        StandInServer.data().getJSONArray("exclusiveDrops").put(new JSONObject().put("id", "drop-new-one")
                .put("title", "New One").put("dj", "NovaSound").put("premiumOnly", false).put("addedAt", 1L));
        controller.pause().resume();
        await(() -> card(page, "New One") != null);
        assertEquals("★ Members only Play", state(card(page, MEMBERS)));
        page.findViewById(R.id.dj_draw_button).performClick();
        next(PromoDrawActivity.class);
    }

    @Test
    public void offlineThePageKeepsThisWeeksCrownAndTheLastSubscriberCount() throws Exception {
        UserProfile.save(ctx, "fan@mail.com", "Fan");
        // One current hype makes Money Walk the crown. The online open caches the crown and the
        // subscriber count.
        StandInServer.tree().put("/hypes/seed-money-walk/a", new JSONObject().put("at", System.currentTimeMillis()));
        DjPageActivity online = open();
        await(() -> text(online, R.id.dj_crown_line).startsWith("👑") && text(online, R.id.dj_sub_count).startsWith("2K"));

        // With the server stopped, the reopened page still shows the cached crown (singular "1
        // hype") and the last count.
        StandInServer.stop();
        DjPageActivity offline = open();
        await(() -> offline.findViewById(R.id.dj_crown_line).getVisibility() == View.VISIBLE);
        assertEquals("👑 Mix of the Week: " + WALK + " — 1 hype", text(offline, R.id.dj_crown_line));
        assertEquals("2K YouTube subscribers", text(offline, R.id.dj_sub_count));
    }

    // ---- helpers ----

    private DjPageActivity open() {
        // setup() drives the activity through create, start and resume.
        return Robolectric.buildActivity(DjPageActivity.class).setup().get();
    }

    /** A subscriber-only mix of the DJ's, as the upload admin adds it. */
    private void addMembersMix() {
        // Appended to the stored library, marked isDon and subscriberOnly so the page treats it as
        // a members-only mix.
        List<Mixtape> all = MixtapeStore.load(ctx);
        Mixtape m = new Mixtape();
        m.id = "dj-members-riddim";
        m.title = MEMBERS;
        m.dj = "NovaSound";
        m.link = "https://youtu.be/abc123";
        m.isDon = true;
        m.subscriberOnly = true;
        all.add(m);
        MixtapeStore.save(ctx, all);
    }

    private static LinearLayout list(DjPageActivity page) {
        // The container whose direct children are the section headers, the cards, and each card's
        // comment box and toggle.
        return page.findViewById(R.id.dj_list_container);
    }

    /** The card showing the title (crowned or not), or null. */
    private static View card(DjPageActivity page, String title) {
        // Only direct children are scanned, and the first match wins. The crown prefix is stripped
        // so a crowned title still matches.
        LinearLayout list = list(page);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView t = v.findViewById(R.id.card_title);
            if (t != null && t.getText().toString().replace("👑 ", "").equals(title)) return v;
        }
        return null;
    }

    private static List<String> headers(DjPageActivity page) {
        List<String> out = new ArrayList<>();
        LinearLayout list = list(page);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Button extends TextView, so buttons are excluded explicitly and only plain header
            // texts remain.
            if (v instanceof TextView && !(v instanceof Button)) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(DjPageActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static String state(View card) {
        // The lock or badge line and the play button label, joined by one space, for example
        // "Subscribe Play".
        return text(card, R.id.card_sub) + " " + text(card, R.id.card_play);
    }

    /** Fails unless the next screen started (past the intro film) is checkout with this tier and term. */
    private static void checkout(int tier, int term) {
        Intent i = next(SubscribeActivity.class);
        // Tier and term are compared as one string, so a failure shows both. A missing extra reads
        // as 0.
        assertEquals(tier + " " + term, i.getIntExtra("tier", 0) + " " + i.getIntExtra("term", 0));
    }

    private static Intent next(Class<?> screen) {
        // Each call consumes intents from the application's started-activity queue, skipping any
        // IntroActivity entries until another screen is found.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (i != null && IntroActivity.class.getName().equals(i.getComponent().getClassName())) {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void tap(DjPageActivity page, View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // Aims at the view's centre in screen coordinates. Sending DOWN then UP through the
        // activity follows the real touch path, which performClick skips.
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view whose text starts with the given text. */
    private static TextView shown(DjPageActivity page, String text) {
        TextView v = find(page.getWindow().getDecorView(), text);
        // Passes the text as the assertion message, so a failure names the view that was looked
        // for.
        assertTrue(text, v != null && v.isShown());
        return v;
    }

    private static TextView find(View v, String text) {
        // Depth-first search that checks the view before its children and returns the first text
        // starting with the prefix, or null.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return (TextView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
