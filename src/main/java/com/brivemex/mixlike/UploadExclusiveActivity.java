/*
 * Lets an upload admin put an audio file on the site as an exclusive drop. onCreate re-checks
 * SysTGuard.uploadAllowed and closes at once without it, then lists the drops already on the site.
 * Pick audio notes the external flow for IntroGate and opens the system picker; the picked file's
 * name shows under it. Upload sends the title and the file's bytes (base64) with the signed-in
 * email, which the site checks, as the "uploadExclusiveDrop" action on a worker thread; the drop
 * goes up as the DJ's, open to every member, and lands under Exclusive Mixes once the DJ page
 * merges it. After an upload the list is fetched again through ExclusiveSync.fetchExclusives, the
 * same list the DJ page merges. The starfield background is paused and resumed with the activity.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

public class UploadExclusiveActivity extends Activity {

    private static final int REQ_PICK_AUDIO = 301;
    // The DJ page is NovaSound's own, so the drops uploaded from it are his.
    private static final String DJ = "NovaSound";

    private EditText titleIn;
    private TextView audioLabel, status;
    private LinearLayout myList;
    private Button uploadBtn;
    private Uri audio;
    private StarfieldView universe;
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only upload admins on a genuine build may upload.
        if (!SysTGuard.uploadAllowed(this)) { finish(); return; }
        setContentView(R.layout.activity_upload_exclusive);
        try { universe = StarfieldView.attach(this); } catch (Throwable ignored) {}

        titleIn = findViewById(R.id.input_xpl_title);
        audioLabel = findViewById(R.id.xpl_audio_label);
        status = findViewById(R.id.xpl_status);
        myList = findViewById(R.id.xpl_my_list);
        uploadBtn = findViewById(R.id.xpl_upload_button);
        findViewById(R.id.xpl_back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        findViewById(R.id.xpl_pick_audio).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickAudio(); }
        });
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { upload(); }
        });
        listDrops();
    }

    private void pickAudio() {
        try {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("audio/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            // Called just before leaving the app for the chooser.
            IntroGate.noteExternalFlow();
            startActivityForResult(Intent.createChooser(pick, "Pick the drop's audio"), REQ_PICK_AUDIO);
        } catch (Throwable t) {
            status.setText("No app found to pick audio.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK_AUDIO || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        audio = data.getData();
        audioLabel.setText(audio.getLastPathSegment());
    }

    private void upload() {
        final String title = titleIn.getText().toString().trim();
        if (title.isEmpty()) { status.setText("Give the drop a title."); return; }
        if (audio == null) { status.setText("Pick the drop's audio first."); return; }
        final Uri picked = audio;
        final String email = VideoMixes.memberEmail(this);
        uploadBtn.setEnabled(false);
        status.setText("Uploading\u2026");
        new Thread(new Runnable() {
            public void run() {
                String msg;
                try {
                    JSONObject args = new JSONObject();
                    args.put("email", email);
                    args.put("title", title);
                    args.put("dj", DJ);
                    args.put("audio", Base64.encodeToString(readAll(picked), Base64.NO_WRAP));
                    VideoMixes.postAction("uploadExclusiveDrop", args);
                    msg = "Uploaded \u201C" + title + "\u201D.";
                } catch (Throwable t) {
                    msg = "Upload failed: " + t.getMessage();
                }
                final String done = msg;
                ui.post(new Runnable() {
                    public void run() {
                        uploadBtn.setEnabled(true);
                        status.setText(done);
                        listDrops();
                    }
                });
            }
        }).start();
    }

    private byte[] readAll(Uri uri) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // The drops on the site, one title a row.
    private void listDrops() {
        ExclusiveSync.fetchExclusives(new ExclusiveSync.ExclusiveCallback() {
            public void onExclusives(List<ExclusiveSync.ExclusiveDrop> drops) {
                if (isFinishing()) return;
                myList.removeAllViews();
                if (drops == null) { status.setText("The drops could not be fetched."); return; }
                for (ExclusiveSync.ExclusiveDrop d : drops) {
                    TextView row = new TextView(UploadExclusiveActivity.this);
                    row.setText("\u2605 " + d.title);
                    row.setTextColor(getResources().getColor(R.color.white));
                    row.setTypeface(null, Typeface.BOLD);
                    row.setPadding(0, 8, 0, 8);
                    myList.addView(row);
                }
            }
        });
    }

    // Lifecycle: pause the wallpaper while off-screen.
    @Override protected void onResume() { super.onResume(); try { if (universe != null) universe.setHostVisible(true); } catch (Throwable ignored) {} }
    @Override protected void onPause() { super.onPause(); try { if (universe != null) universe.setHostVisible(false); } catch (Throwable ignored) {} }
}
