/*
 * Plays one video of the channel's catalogue for a member (extras: mix_id and title; cover_url and
 * mode are not needed here, as it always plays the video). On a worker thread it asks the site for
 * the signed-in member's stream token, then finds the catalogue entry with that id and its
 * streamUrl. The site gives a token only to an active membership, so anyone else is told that the
 * videos are for members and nothing plays. A member's video plays in video_surface from the
 * streamUrl with the token added, with the system media controls; a failure is shown in
 * video_error. The starfield background is paused and resumed with the activity.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoPlayerActivity extends Activity {

    private VideoView video;
    private TextView loading, error;
    private StarfieldView universe;
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        try { universe = StarfieldView.attach(this); } catch (Throwable ignored) {}

        video = findViewById(R.id.video_surface);
        loading = findViewById(R.id.video_loading);
        error = findViewById(R.id.video_error);
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.video_title)).setText(title == null ? "" : title);
        findViewById(R.id.video_back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        load(getIntent().getIntExtra("mix_id", 0), VideoMixes.memberEmail(this));
    }

    private void load(final int mixId, final String email) {
        new Thread(new Runnable() {
            public void run() {
                String token = null, url = null;
                try {
                    token = VideoMixes.getStreamToken(email);
                    url = streamUrl(mixId);
                } catch (Throwable ignored) {}
                // The site refuses the token to anyone without an active membership.
                final String failure = token == null
                        ? "Mix videos are for members \u2014 sign in with an active member email to watch."
                        : url == null ? "That video could not be found." : null;
                final String playUrl = url == null ? null : url + "?token=" + Uri.encode(token);
                ui.post(new Runnable() {
                    public void run() {
                        if (isFinishing()) return;
                        if (failure != null) show(failure);
                        else play(playUrl);
                    }
                });
            }
        }).start();
    }

    // Blocking: the catalogue entry's streamUrl, or null when no entry has the id.
    private static String streamUrl(int mixId) throws Exception {
        JSONArray mixes = VideoMixes.postAction("listVideoMixes", new JSONObject()).getJSONArray("mixes");
        for (int i = 0; i < mixes.length(); i++) {
            JSONObject o = mixes.getJSONObject(i);
            if (mixId > 0 && o.optInt("id", 0) == mixId && !o.optString("streamUrl").isEmpty()) {
                return o.getString("streamUrl");
            }
        }
        return null;
    }

    private void play(String url) {
        try {
            video.setMediaController(new MediaController(this));
            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) { loading.setVisibility(View.GONE); }
            });
            video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    show("This video could not be played.");
                    return true;
                }
            });
            video.setVideoURI(Uri.parse(url));
            video.start();
        } catch (Throwable t) {
            show("This video could not be played.");
        }
    }

    private void show(String msg) {
        loading.setVisibility(View.GONE);
        video.setVisibility(View.GONE);
        error.setText(msg);
        error.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try { video.stopPlayback(); } catch (Throwable ignored) {}
    }

    // Lifecycle: pause the wallpaper while off-screen.
    @Override protected void onResume() { super.onResume(); try { if (universe != null) universe.setHostVisible(true); } catch (Throwable ignored) {} }
    @Override protected void onPause() { super.onPause(); try { if (universe != null) universe.setHostVisible(false); } catch (Throwable ignored) {} }
}
