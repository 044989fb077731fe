/*
 * Voice shouts: members record up to 15 seconds on the mic and send it for review. Each shout is
 * /voice-shouts/<key> = {mixId, name, deviceId, createdAt, status, pinned, superfan} in the realtime
 * database, and its audio is /voice-shout-audio/<same key> = {audio: base64 of the 3gp file}, kept
 * apart so the list stays small and the audio is loaded only when played. Shouts start "pending";
 * the admin approves (then fans hear them on the mix), rejects (deletes) or pins them, and pinBest
 * leaves one pinned shout per mix. playToggle plays one shout at a time on a shared MediaPlayer and
 * gives the tapped button back its own label when playback ends.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class VoiceShouts {

    private static final String PATH = "/voice-shouts";
    private static final String AUDIO_PATH = "/voice-shout-audio";
    private static final int MAX_MS = 15000;

    public static class Shout {
        public String id = "";
        public String mixId = "";
        public String name = "";
        public String deviceId = "";
        public long createdAt;
        public String status = "pending";
        public boolean pinned;
        public boolean superfan;
    }

    public interface ShoutsCallback { void onShouts(List<Shout> shouts); }

    public interface DoneCallback { void onDone(boolean ok); }

    // Playback state, touched on the main thread only; gen makes a late audio read a no-op.
    private static MediaPlayer player;
    private static String playingId;
    private static Button playingBtn;
    private static CharSequence idleLabel;
    private static int gen;

    private VoiceShouts() {}

    /** Starts recording the mic into out (3gp, at most 15 s); throws when the phone can't. */
    public static MediaRecorder startRecording(File out) throws Exception {
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            r.setMaxDuration(MAX_MS);
            r.setOutputFile(out.getAbsolutePath());
            r.prepare();
            r.start();
            return r;
        } catch (Exception e) {
            r.release();
            throw e;
        }
    }

    /** Stops and frees the recorder; stop throws when nothing was captured, which is ignored. */
    public static void stopRecording(MediaRecorder r) {
        if (r == null) return;
        try { r.stop(); } catch (Throwable ignored) {}
        try { r.release(); } catch (Throwable ignored) {}
    }

    /** Sends the recording for review; cb gets the new shout's key, or null when it failed. */
    public static void submit(final String mixId, final String name, final Context ctx,
                             final File audioFile, final Rtdb.StringCallback cb) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject audio = new JSONObject();
                    audio.put("audio", Base64.encodeToString(Files.readAllBytes(audioFile.toPath()), Base64.NO_WRAP));
                    final JSONObject o = new JSONObject();
                    o.put("mixId", mixId);
                    o.put("name", (name == null || name.trim().isEmpty()) ? "Fan" : name.trim());
                    o.put("deviceId", Presence.deviceId(ctx));
                    o.put("createdAt", System.currentTimeMillis());
                    o.put("status", "pending");
                    o.put("pinned", false);
                    o.put("superfan", Unlimited.isSuperfan(ctx));
                    Rtdb.post(AUDIO_PATH, audio.toString(), new Rtdb.StringCallback() {
                        public void onResult(String body) {
                            final String key = Rtdb.pushKey(body);
                            if (key == null) { cb.onResult(null); return; }
                            Rtdb.put(PATH + "/" + Rtdb.encode(key), o.toString(), new Rtdb.DoneCallback() {
                                public void onDone(boolean ok) { cb.onResult(ok ? key : null); }
                            });
                        }
                    });
                } catch (Throwable t) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            try { cb.onResult(null); } catch (Throwable ignored) {}
                        }
                    });
                }
            }
        }).start();
    }

    /** The approved shouts on one mix, oldest first; null when the read failed. */
    public static void fetchApprovedForMix(String mixId, ShoutsCallback cb) {
        fetch(mixId, cb);
    }

    /** Every shout of any status, oldest first, for the admin; null when the read failed. */
    public static void fetchAll(ShoutsCallback cb) {
        fetch(null, cb);
    }

    // mixId null lists everything; otherwise only that mix's approved shouts.
    private static void fetch(final String mixId, final ShoutsCallback cb) {
        Rtdb.get(PATH, new Rtdb.StringCallback() {
            public void onResult(String body) {
                List<Shout> out = null;
                try {
                    JSONObject all = Rtdb.children(body);
                    out = new ArrayList<Shout>();
                    for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                        String key = it.next();
                        JSONObject o = all.optJSONObject(key);
                        if (o == null) continue;
                        Shout s = new Shout();
                        s.id = key;
                        s.mixId = o.optString("mixId", "");
                        s.name = o.optString("name", "Fan");
                        s.deviceId = o.optString("deviceId", "");
                        s.createdAt = o.optLong("createdAt", 0L);
                        s.status = o.optString("status", "pending");
                        s.pinned = o.optBoolean("pinned", false);
                        s.superfan = o.optBoolean("superfan", false);
                        if (mixId == null || (mixId.equals(s.mixId) && "approved".equals(s.status))) out.add(s);
                    }
                    Collections.sort(out, new Comparator<Shout>() {
                        public int compare(Shout a, Shout b) {
                            return a.createdAt < b.createdAt ? -1 : (a.createdAt > b.createdAt ? 1 : 0);
                        }
                    });
                } catch (Throwable t) {
                    out = null;
                }
                cb.onShouts(out);
            }
        });
    }

    public static void approve(String id, Rtdb.DoneCallback cb) {
        Rtdb.patch(PATH + "/" + Rtdb.encode(id), "{\"status\":\"approved\"}", cb);
    }

    /** Deletes the shout and its audio; cb reports the shout's own delete. */
    public static void reject(String id, Rtdb.DoneCallback cb) {
        Rtdb.delete(PATH + "/" + Rtdb.encode(id), cb);
        Rtdb.delete(AUDIO_PATH + "/" + Rtdb.encode(id), null);
    }

    public static void setPinned(String id, boolean pinned, Rtdb.DoneCallback cb) {
        Rtdb.patch(PATH + "/" + Rtdb.encode(id), "{\"pinned\":" + pinned + "}", cb);
    }

    /** Pins this shout as the mix's best and unpins the mix's others, one at a time. */
    public static void pinBest(final String mixId, final String shoutId, final DoneCallback cb) {
        Rtdb.get(PATH, new Rtdb.StringCallback() {
            public void onResult(String body) {
                List<String> others = new ArrayList<String>();
                try {
                    JSONObject all = Rtdb.children(body);
                    for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                        String key = it.next();
                        JSONObject o = all.optJSONObject(key);
                        if (o != null && !key.equals(shoutId) && o.optBoolean("pinned", false)
                                && o.optString("mixId", "").equals(mixId)) others.add(key);
                    }
                } catch (Throwable ignored) {}
                unpinThenPin(others, shoutId, cb);
            }
        });
    }

    private static void unpinThenPin(final List<String> others, final String shoutId, final DoneCallback cb) {
        if (others.isEmpty()) {
            setPinned(shoutId, true, new Rtdb.DoneCallback() {
                public void onDone(boolean ok) { cb.onDone(ok); }
            });
            return;
        }
        setPinned(others.remove(0), false, new Rtdb.DoneCallback() {
            public void onDone(boolean ok) { unpinThenPin(others, shoutId, cb); }
        });
    }

    /** Plays the shout, or stops it when it is the one playing; btn shows Stop meanwhile. */
    public static void playToggle(final Context ctx, final Shout s, Button btn) {
        try {
            boolean same = s.id.equals(playingId);
            stopPlayback();
            if (same) return;
            playingId = s.id;
            playingBtn = btn;
            idleLabel = btn.getText();
            btn.setText("⏹ Stop");
            final int mine = ++gen;
            Rtdb.get(AUDIO_PATH + "/" + Rtdb.encode(s.id), new Rtdb.StringCallback() {
                public void onResult(String body) {
                    if (mine != gen) return;
                    try {
                        File f = new File(ctx.getCacheDir(), "shout-" + s.id + ".3gp");
                        FileOutputStream os = new FileOutputStream(f);
                        os.write(Base64.decode(new JSONObject(body).getString("audio"), Base64.DEFAULT));
                        os.close();
                        final MediaPlayer mp = new MediaPlayer();
                        player = mp;
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer p) { p.start(); }
                        });
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer p) { if (player == mp) stopPlayback(); }
                        });
                        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            public boolean onError(MediaPlayer p, int what, int extra) {
                                if (player == mp) failed(ctx);
                                return true;
                            }
                        });
                        mp.setDataSource(f.getAbsolutePath());
                        mp.prepareAsync();
                    } catch (Throwable t) {
                        failed(ctx);
                    }
                }
            });
        } catch (Throwable ignored) {}
    }

    private static void failed(Context ctx) {
        stopPlayback();
        try { Toast.makeText(ctx, "Could not play this shout", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
    }

    /** Stops whatever shout is playing or loading and restores its button's label. */
    public static void stopPlayback() {
        gen++;
        try { if (player != null) player.release(); } catch (Throwable ignored) {}
        try { if (playingBtn != null) playingBtn.setText(idleLabel); } catch (Throwable ignored) {}
        player = null;
        playingId = null;
        playingBtn = null;
        idleLabel = null;
    }
}
