/*
 * Shows the Disclosure Agreement that the sign-up screen's agreement note opens: a plain account
 * of what the app keeps on the phone and what it sends, and to whom. It needs no signed-in user,
 * because it opens before sign-up. The back button closes it. The starfield background is paused
 * and resumed with the activity.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class DisclosureActivity extends Activity {

    /** The agreement, written from what the app's code keeps and sends. */
    static final String TEXT =
            "Disclosure Agreement\n\n"
            + "What stays on this phone\n"
            + "\u2022 Your email and name, and the email to remember if you tick \u201cRemember me\u201d.\n"
            + "\u2022 A random device id made on first use.\n"
            + "\u2022 Your membership state, your likes, hypes and blocked users, where you stopped in "
            + "each mix, your settings, the mixes you add, your downloads and the reaction clips "
            + "you record.\n\n"
            + "What the app sends\n"
            + "\u2022 When the app is installed and when you sign up: your device id, the app "
            + "version and your email go to the Spacish database.\n"
            + "\u2022 Membership: your email goes to the checkout site to buy, restore, trial or "
            + "cancel a membership, and your email, plan and dates are kept in the database. Play "
            + "Store purchases go through Google Play.\n"
            + "\u2022 Likes carry your device id and email; hypes and Big Ups carry your device "
            + "id; watching live sends your device id and name.\n"
            + "\u2022 Comments, shout-outs, live chat and gifts carry the name you give, what you "
            + "write and your device id. Voice shouts send your name and the recording. For a "
            + "reaction clip only your name, the mix and the clip's length are sent \u2014 the "
            + "video itself stays on your phone.\n"
            + "\u2022 Notifications: your device id, the push token and your email go to the "
            + "Spacish server.\n"
            + "\u2022 Listen Together: your email, the mix title and where you are in it go to "
            + "the listen site while you host.\n"
            + "\u2022 Store: your email goes to the store to hand you off signed in.\n"
            + "\u2022 Videos and play history are looked up with your membership email.\n"
            + "\u2022 If you opt in, your promo code is entered in the prize draw.\n\n"
            + "No contacts, location or files other than the ones you pick are read. Signing out "
            + "clears your email and name from the phone.";

    private StarfieldView universe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclosure);
        try { universe = StarfieldView.attach(this); } catch (Throwable ignored) {}

        ((TextView) findViewById(R.id.disclosure_text)).setText(TEXT);
        findViewById(R.id.disclosure_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
    }

    // Lifecycle: pause the wallpaper while off-screen.
    @Override protected void onResume() { super.onResume(); try { if (universe != null) universe.setHostVisible(true); } catch (Throwable ignored) {} }
    @Override protected void onPause() { super.onPause(); try { if (universe != null) universe.setHostVisible(false); } catch (Throwable ignored) {} }
}
