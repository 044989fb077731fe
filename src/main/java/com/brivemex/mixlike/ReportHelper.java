/*
 * Files a report on a comment: one record under /reports in the realtime database with the
 * comment's mix, id, author and text, who reported it and when, then tells the fan whether it
 * went through. The comment itself stays; blocking its author is a separate action.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONObject;

public final class ReportHelper {

    private ReportHelper() {}

    public static void reportComment(final Activity activity, String mixId, String commentId,
                                     String authorName, String text) {
        try {
            JSONObject o = new JSONObject();
            o.put("kind", "comment");
            o.put("mixId", mixId);
            o.put("commentId", commentId);
            o.put("name", authorName);
            o.put("text", text);
            o.put("reporterDeviceId", Presence.deviceId(activity));
            o.put("at", System.currentTimeMillis());
            Rtdb.post("/reports", o.toString(), new Rtdb.StringCallback() {
                public void onResult(String body) {
                    Toast.makeText(activity, Rtdb.pushKey(body) != null
                            ? "Thanks — Riley will take a look."
                            : "Could not send the report — check your connection.", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Throwable ignored) {}
    }
}
