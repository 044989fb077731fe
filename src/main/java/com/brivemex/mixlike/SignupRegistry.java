package com.brivemex.mixlike;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a small log of who signed up on this phone (email + display name + when),
 * stored as a JSON array in the app's files directory.
 */
public class SignupRegistry {

    private static final String FILE = "signups.json";
    private static final String SOURCE = "mixlike-signup";

    public static class Signup {
        public String email;
        public String name;
        public String signedUpAt;
        public Signup(String email, String name, String signedUpAt) {
            this.email = email; this.name = name; this.signedUpAt = signedUpAt;
        }
    }

    /** All signups recorded on this phone, in the order they were first recorded. */
    public static List<Signup> list(Context ctx) {
        List<Signup> out = new ArrayList<Signup>();
        JSONArray arr = loadArray(ctx);
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            out.add(new Signup(o.optString("email", ""), o.optString("name", ""), o.optString("signedUpAt", "")));
        }
        return out;
    }

    /** Add or update an email/name pair (matched by email, ignoring case). Called on sign-up and sign-in. */
    public static void record(Context ctx, String email, String name) {
        try {
            JSONArray arr = loadArray(ctx);
            // A file that cannot be read is left as it is rather than written over.
            if (arr == null) return;
            JSONObject target = null;
            String e = email == null ? "" : email.trim().toLowerCase();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && e.equals(o.optString("email", "").trim().toLowerCase())) { target = o; break; }
            }
            String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
            if (target != null) {
                // update the existing entry (latest name + time)
                target.put("name", name);
                target.put("signedUpAt", now);
                target.put("source", SOURCE);
            } else {
                JSONObject o = new JSONObject();
                o.put("email", email);
                o.put("name", name);
                o.put("signedUpAt", now);
                o.put("source", SOURCE);
                arr.put(o);
            }
            FileOutputStream fos = ctx.openFileOutput(FILE, Context.MODE_PRIVATE);
            fos.write(arr.toString().getBytes("UTF-8"));
            fos.close();
        } catch (Exception ignored) {}
    }

    private static JSONArray loadArray(Context ctx) {
        File f = new File(ctx.getFilesDir(), FILE);
        if (!f.exists()) return new JSONArray();
        try {
            FileInputStream fis = new FileInputStream(f);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = fis.read(buf)) != -1) bos.write(buf, 0, n);
            fis.close();
            return new JSONArray(bos.toString("UTF-8"));
        } catch (Exception e) { return null; }
    }
}
