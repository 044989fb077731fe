/*
 * Admin screen that draws a random winner from opted-in promo codes and keeps a local history of
 * those draws. onCreate checks access, loads saved draws from the app's files directory and
 * renders. It then fetches codes on a worker thread and renders again once they arrive. runDraw
 * picks a code with SecureRandom, prepends a Draw record, rewrites the whole history file and
 * re-renders. refresh rebuilds every label and the winners list from the two in-memory lists,
 * codes and draws, which are only changed on the UI thread.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The promo-code giveaway page. Every 2 months the admin runs a draw: the winner
 * is picked at random from the opted-in members' codes and recorded locally.
 */
public class PromoDrawActivity extends Activity {

    /**
     * Private JSON file holding the draw history as an array of {date, winner, prize} objects,
     * newest first.
     */
    private static final String DRAWS_FILE = "promo-draws.json";
    // Draw cadence: 60 days.
    private static final long DRAW_INTERVAL_MS = 60L * 24L * 60L * 60L * 1000L;

    private TextView countView, lastDrawView, nextDueView, codesView;
    private EditText prizeEt;
    private LinearLayout winnersContainer;
    private StarfieldView universe;

    /**
     * Replaced wholesale by the background fetch rather than mutated, and null is tolerated
     * wherever it is read. It stays empty until the fetch completes, so an early tap on the draw
     * button reports nobody to draw from.
     */
    private List<String> codes = new ArrayList<>();   // opted-in
    /**
     * Newest draw sits at index 0; refresh treats draws.get(0) as the last draw, so runDraw must
     * keep prepending.
     */
    private final List<Draw> draws = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Admin-only screen — silent gate.
        if (!SysTGuard.adminAllowed(this)) { finish(); return; }
        // The layout is set only after the access check passes, so a refused caller finishes
        // without ever inflating the screen.
        setContentView(R.layout.activity_promo_draw);
        // A failure to attach the starfield background is swallowed and leaves universe null,
        // which onResume and onPause check for.
        try { universe = StarfieldView.attach(this); } catch (Throwable ignored) {}

        findViewById(R.id.draw_back_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        countView = findViewById(R.id.draw_count);
        lastDrawView = findViewById(R.id.draw_last);
        nextDueView = findViewById(R.id.draw_next);
        codesView = findViewById(R.id.draw_codes);
        prizeEt = findViewById(R.id.draw_prize);
        winnersContainer = findViewById(R.id.draw_winners);

        findViewById(R.id.draw_run_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { runDraw(); }
        });

        // History must be loaded before the first refresh so the last-draw and next-due labels
        // show at once, even while the code list is still empty.
        loadDraws();
        refresh();
        // Pull the opted-in codes in the background, then redraw on the UI thread.
        new Thread(new Runnable() { @Override public void run() {
            // Runs off the UI thread because it goes to the network; the result is handed back
            // through runOnUiThread so codes is never swapped while refresh or runDraw is reading
            // it.
            final List<String> fetched = Unlimited.fetchPromoCodes();
            runOnUiThread(new Runnable() { @Override public void run() {
                codes = fetched; refresh();
            } });
        } }).start();
    }

    private void runDraw() {
        // A null or empty code list leaves the history untouched.
        if (codes == null || codes.isEmpty()) {
            Toast.makeText(this, "No opted-in members yet \u2014 nobody to draw from.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        String prize = prizeEt.getText().toString().trim();
        // nextInt(size) gives every list entry an equal chance, so with 4 codes the index is 0..3,
        // and a code that appears twice is twice as likely to win.
        String winner = codes.get(new SecureRandom().nextInt(codes.size()));
        // This pattern must stay identical to the one refresh parses; otherwise the next-due label
        // falls back to its generic text.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        draws.add(0, new Draw(stamp, winner, prize));
        // Saved before the UI updates; a save failure is swallowed, so the winner still shows now
        // but may be missing after the next load.
        saveDraws();
        prizeEt.setText("");
        Toast.makeText(this, "Winner: " + winner, Toast.LENGTH_LONG).show();
        refresh();
    }

    private void refresh() {
        int n = codes == null ? 0 : codes.size();
        countView.setText("Opted-in members: " + n);

        if (draws.isEmpty()) {
            lastDrawView.setText("No draws yet.");
            nextDueView.setText("First draw: whenever you're ready \u2014 then every 2 months.");
        } else {
            Draw last = draws.get(0);
            lastDrawView.setText("Last draw: " + last.date + " \u2014 winner "
                    + last.winner + (last.prize.isEmpty() ? "" : " (" + last.prize + ")"));
            // Next draw due = last draw + draw interval.
            try {
                Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(last.date);
                Calendar c = Calendar.getInstance(); c.setTime(d);
                // Adds 60 days as a fixed span of 5,184,000,000 ms, so a draw stamped at 14:30 is
                // due 60 days later at the same time of day; only the day is shown.
                c.setTimeInMillis(c.getTimeInMillis() + DRAW_INTERVAL_MS);
                nextDueView.setText("Next draw due: "
                        + new SimpleDateFormat("MMM d, yyyy", Locale.US).format(c.getTime()));
            } catch (Exception ignored) {
                // Reached when the stored date does not match the stamp pattern, for example an
                // empty date from a history entry that lacked one.
                nextDueView.setText("Next draw due: about 2 months after the last one.");
            }
        }

        StringBuilder codeList = new StringBuilder();
        if (codes != null) for (String c : codes) codeList.append(c).append('\n');
        // An empty builder means there are no codes (or the list is null), which shows the
        // placeholder; trim drops the final newline.
        codesView.setText(codeList.length() == 0
                ? "Codes will show here once members opt in." : codeList.toString().trim());

        // The list is rebuilt from scratch on every refresh, so repeated calls never duplicate
        // rows.
        winnersContainer.removeAllViews();
        if (draws.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("No winners yet.");
            none.setTextColor(getResources().getColor(R.color.grey));
            none.setTextSize(14);
            winnersContainer.addView(none);
        } else {
            for (Draw d : draws) {
                TextView t = new TextView(this);
                t.setText(d.date + " \u2014 " + d.winner + (d.prize.isEmpty() ? "" : " \u2014 " + d.prize));
                t.setTextColor(getResources().getColor(R.color.white));
                t.setTextSize(14);
                t.setPadding(0, 0, 0, 16);
                winnersContainer.addView(t);
            }
        }
    }

    // ── local history ──
    private void loadDraws() {
        // Cleared first so a missing or unreadable file leaves an empty history rather than stale
        // entries.
        draws.clear();
        try {
            File f = new File(getFilesDir(), DRAWS_FILE);
            if (!f.exists()) return;
            FileInputStream fis = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = fis.read(buf)) != -1) bos.write(buf, 0, n);
            fis.close();
            // The whole array is parsed before any entry is added, so malformed JSON yields no
            // draws at all.
            JSONArray arr = new JSONArray(bos.toString("UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Non-object entries are skipped and missing keys become empty strings, which
                // keeps Draw fields non-null for the isEmpty checks in refresh.
                if (o != null) draws.add(new Draw(o.optString("date",""), o.optString("winner",""), o.optString("prize","")));
            }
        } catch (Exception ignored) {}
    }

    private void saveDraws() {
        try {
            JSONArray arr = new JSONArray();
            for (Draw d : draws) {
                JSONObject o = new JSONObject();
                o.put("date", d.date); o.put("winner", d.winner); o.put("prize", d.prize);
                arr.put(o);
            }
            // openFileOutput with MODE_PRIVATE replaces the file each time, which is why the whole
            // list is written on every save.
            try (FileOutputStream fos = openFileOutput(DRAWS_FILE, MODE_PRIVATE)) {
                fos.write(arr.toString().getBytes("UTF-8"));
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onResume() { super.onResume(); try { if (universe != null) universe.setHostVisible(true); } catch (Throwable ignored) {} }

    @Override
    protected void onPause() { super.onPause(); try { if (universe != null) universe.setHostVisible(false); } catch (Throwable ignored) {} }

    /**
     * Plain record of one draw. The date uses the yyyy-MM-dd HH:mm stamp, and the prize may be
     * empty, in which case it is left out of the labels.
     */
    private static class Draw {
        String date, winner, prize;
        Draw(String d, String w, String p) { date = d; winner = w; prize = p; }
    }
}
