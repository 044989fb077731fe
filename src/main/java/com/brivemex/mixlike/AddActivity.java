/*
 * Lets an upload admin add a mixtape by its YouTube link. onCreate re-checks
 * SysTGuard.uploadAllowed and closes at once without it. Save checks the form: a title is needed,
 * the link must pass SysTGuard's safe-link check (else UNSAFE_LINK_MESSAGE) and be a video link
 * rather than a channel or page (else CHANNEL_LINK_MESSAGE). A good entry becomes a new Mixtape,
 * appended to the stored list through MixtapeStore, and the screen closes. Started with
 * subscriber_only_flow (the DJ page's button), the mix is marked subscriber-only and the DJ's own,
 * so the DJ page lists it. The starfield background is paused and resumed with the activity.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

public class AddActivity extends Activity {

    private EditText titleIn, djIn, linkIn;
    private boolean subscriberOnlyFlow;
    private StarfieldView universe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only upload admins on a genuine build may add mixes.
        if (!SysTGuard.uploadAllowed(this)) { finish(); return; }
        setContentView(R.layout.activity_add);
        try { universe = StarfieldView.attach(this); } catch (Throwable ignored) {}

        subscriberOnlyFlow = getIntent().getBooleanExtra("subscriber_only_flow", false);
        titleIn = findViewById(R.id.input_title);
        djIn = findViewById(R.id.input_dj);
        linkIn = findViewById(R.id.input_link);
        findViewById(R.id.add_back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { save(); }
        });
    }

    private void save() {
        String title = titleIn.getText().toString().trim();
        String link = linkIn.getText().toString().trim();
        if (title.isEmpty()) { toast("Give the mix a title."); return; }
        if (!SysTGuard.isSafeMixtapeLink(link)) { toast(SysTGuard.UNSAFE_LINK_MESSAGE); return; }
        if (SysTGuard.isChannelLink(link) || !SysTGuard.isVideoLink(link)) {
            toast(SysTGuard.CHANNEL_LINK_MESSAGE);
            return;
        }
        Mixtape m = new Mixtape();
        m.title = title;
        m.dj = djIn.getText().toString().trim();
        m.link = link;
        if (subscriberOnlyFlow) {
            m.subscriberOnly = true;
            m.isDon = true;
        }
        List<Mixtape> list = MixtapeStore.load(this);
        list.add(m);
        MixtapeStore.save(this, list);
        toast(subscriberOnlyFlow ? "Added for subscribers." : "Mix added.");
        finish();
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    // Lifecycle: pause the wallpaper while off-screen.
    @Override protected void onResume() { super.onResume(); try { if (universe != null) universe.setHostVisible(true); } catch (Throwable ignored) {} }
    @Override protected void onPause() { super.onPause(); try { if (universe != null) universe.setHostVisible(false); } catch (Throwable ignored) {} }
}
