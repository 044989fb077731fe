/*
 * Keeps a local block list of other users in private SharedPreferences and provides the dialogs
 * around it. Each block is stored under "entry:" plus a block key, which is "device:<id>" when a
 * device id exists and "name:<name>" otherwise, with the display name as the value. confirmBlock
 * builds that key with blockKeyFor and hands it to block; isBlocked probes both forms; entries
 * parses stored keys back into BlockEntry rows, which showBlockedList renders and passes to
 * unblock. Errors are swallowed throughout, so lookups answer false or empty instead of throwing.
 */
package com.brivemex.mixlike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class BlockHelper {

    /**
     * key holds the block key without the "entry:" prefix and is what unblock expects; deviceId is
     * set only for device-based keys.
     */
    public static class BlockEntry {
        public String key = ""; public String name = ""; public String deviceId = "";
    }

    public static final String PREFS = "mixlike_blocked_users";
    private static final String DEVICE_PREFIX = "device:";
    private static final String NAME_PREFIX = "name:";
    private static final String ENTRY_PREFIX = "entry:";

    /**
     * Null becomes an empty id, giving the bare prefix; the id is trimmed so padded ids match.
     */
    public static String keyForDeviceId(String id) { return DEVICE_PREFIX + (id == null ? "" : id.trim()); }

    public static String keyForName(String name) { return NAME_PREFIX + (name == null ? "" : name.trim()); }

    /**
     * A non-blank device id wins over the name, so two users sharing a name are told apart when
     * ids are known.
     */
    public static String blockKeyFor(String deviceId, String name) {
        if (deviceId != null && !deviceId.trim().isEmpty()) return keyForDeviceId(deviceId);
        return keyForName(name);
    }


    public static boolean isOwn(Context ctx, String deviceId) {
        try {
            if (deviceId == null || deviceId.trim().isEmpty()) return false;
            String mine = Presence.deviceId(ctx);
            // Compares the raw argument without trimming, so a padded id never counts as the
            // current device.
            return mine != null && !mine.isEmpty() && mine.equals(deviceId);
        } catch (Throwable t) { return false; }
    }

    /**
     * Device and name entries are checked independently; a blank argument skips its check. Only
     * presence of the key matters, not the stored name.
     */
    public static boolean isBlocked(Context ctx, String deviceId, String name) {
        try {
            SharedPreferences p = prefs(ctx); if (p == null) return false;
            if (deviceId != null && !deviceId.trim().isEmpty()) {
                if (p.contains(ENTRY_PREFIX + keyForDeviceId(deviceId))) return true;
            }
            if (name != null && !name.trim().isEmpty()) {
                if (p.contains(ENTRY_PREFIX + keyForName(name))) return true;
            }
            return false;
        } catch (Throwable t) { return false; }
    }

    public static boolean isNameBlocked(Context ctx, String name) { return isBlocked(ctx, null, name); }

    /**
     * The second argument is used as the stored key after trimming: confirmBlock passes a
     * blockKeyFor result such as "device:abc", giving "entry:device:abc". A blank key stores
     * nothing; the value is the display name, "Fan" when blank.
     */
    public static void block(Context ctx, String key, String name) {
        try {
            if (ctx == null) return;
            if (key == null || key.trim().isEmpty()) return;
            String display = (name == null || name.trim().isEmpty()) ? "Fan" : name.trim();
            SharedPreferences p = prefs(ctx); if (p == null) return;
            // apply() writes in the background, but the in-memory preferences update at once, so
            // isBlocked sees the block immediately.
            p.edit().putString(ENTRY_PREFIX + key.trim(), display).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Takes a key in BlockEntry.key form; an absent key is a no-op.
     */
    public static void unblock(Context ctx, String key) {
        try {
            if (ctx == null || key == null) return;
            SharedPreferences p = prefs(ctx); if (p == null) return;
            p.edit().remove(ENTRY_PREFIX + key.trim()).apply();
        } catch (Throwable ignored) {}
    }

    public static List<BlockEntry> entries(Context ctx) {
        List<BlockEntry> list = new ArrayList<BlockEntry>();
        try {
            SharedPreferences p = prefs(ctx); if (p == null) return list;
            Map<String, ?> all = p.getAll(); if (all == null) return list;
            for (Map.Entry<String, ?> e : all.entrySet()) {
                String k = e.getKey(); if (k == null || !k.startsWith(ENTRY_PREFIX)) continue;
                // A stored key of just "entry:" is skipped.
                String rawKey = k.substring(ENTRY_PREFIX.length()); if (rawKey.isEmpty()) continue;
                BlockEntry be = new BlockEntry();
                be.key = rawKey;
                be.name = e.getValue() == null ? "" : String.valueOf(e.getValue());
                if (rawKey.startsWith(DEVICE_PREFIX)) be.deviceId = rawKey.substring(DEVICE_PREFIX.length());
                list.add(be);
            }
            // Sorted case-insensitively by display name for the list dialog; the sort is stable,
            // so equal names keep the map's iteration order.
            Collections.sort(list, new Comparator<BlockEntry>() {
                public int compare(BlockEntry a, BlockEntry b) {
                    String x = a.name == null ? "" : a.name.toLowerCase();
                    String y = b.name == null ? "" : b.name.toLowerCase();
                    return x.compareTo(y);
                }
            });
        } catch (Throwable ignored) {}
        return list;
    }

    /**
     * Ids longer than 8 characters are cut with an ellipsis: "abcdefghij" becomes "abcdefgh…"; 8
     * or fewer stay whole.
     */
    public static String shortId(String id) {
        try {
            if (id == null || id.isEmpty()) return "";
            return id.length() > 8 ? id.substring(0, 8) + "\u2026" : id;
        } catch (Throwable t) { return ""; }
    }

    public static void showChooser(final Activity activity, final String deviceId, final String name,
                                   final Runnable onReport, final Runnable onBlock) {
        try {
            if (activity == null || activity.isFinishing()) return;
            final String display = (name == null || name.trim().isEmpty()) ? "Fan" : name.trim();
            final boolean own = isOwn(activity, deviceId);
            // For the user's own device the Block item is dropped, so index 1 is Cancel for them
            // and the listener must not treat it as Block.
            final String[] items = own
                    ? new String[]{ "Report to Riley", "Cancel" }
                    : new String[]{ "Report to Riley", "Block " + display, "Cancel" };
            new AlertDialog.Builder(activity)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            try {
                                if (which == 0) { if (onReport != null) onReport.run(); }
                                else if (which == 1) {
                                    // Index 1 here is the Cancel item, so nothing runs; Cancel at
                                    // index 2 in the longer list is unhandled and just closes the
                                    // dialog.
                                    if (own) return;
                                    if (onBlock != null) onBlock.run();
                                }
                            } catch (Throwable ignored) {}
                        }
                    })
                    .show();
        } catch (Throwable ignored) {}
    }

    public static void confirmBlock(final Activity activity, final String deviceId, final String name, final Runnable onBlocked) {
        try {
            if (activity == null || activity.isFinishing()) return;
            final String display = (name == null || name.trim().isEmpty()) ? "Fan" : name.trim();
            new AlertDialog.Builder(activity)
                    .setTitle("Block " + display + "?")
                    .setMessage("You won't see their messages anymore. They won't be told.")
                    .setPositiveButton("Block", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            try {
                                // Passes the block key rather than the raw device id, so users
                                // without a device id are blocked by name.
                                block(activity, blockKeyFor(deviceId, name), display);
                                Toast.makeText(activity, "Blocked " + display + ".", Toast.LENGTH_SHORT).show();
                                if (onBlocked != null) onBlocked.run();
                            } catch (Throwable ignored) {}
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } catch (Throwable ignored) {}
    }

    /**
     * Single-element arrays let the inner listeners reach the dialog and the rebuild runnable,
     * which are not yet assigned when those classes are written.
     */
    public static void showBlockedList(final Activity activity, final Runnable onChanged) {
        try {
            if (activity == null || activity.isFinishing()) return;
            final LinearLayout list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setPadding(24, 8, 24, 8);
            ScrollView sv = new ScrollView(activity);
            sv.addView(list);
            final AlertDialog[] ref = new AlertDialog[1];
            ref[0] = new AlertDialog.Builder(activity)
                    .setTitle("Blocked users")
                    .setView(sv)
                    .setNegativeButton("Close", null)
                    .create();
            final Runnable[] rebuildRef = new Runnable[1];
            // Clears and repopulates the rows from preferences, so the list always mirrors stored
            // state; an Unblock tap reruns it and the dialog stays open.
            rebuildRef[0] = new Runnable() {
                public void run() {
                    try {
                        list.removeAllViews();
                        List<BlockEntry> entries = entries(activity);
                        if (entries.isEmpty()) {
                            TextView empty = new TextView(activity);
                            empty.setText("No blocked users");
                            empty.setTextColor(activity.getResources().getColor(R.color.grey));
                            empty.setTextSize(14);
                            empty.setPadding(0, 8, 0, 8);
                            list.addView(empty);
                            return;
                        }
                        for (final BlockEntry e : entries) {
                            LinearLayout row = new LinearLayout(activity);
                            row.setOrientation(LinearLayout.HORIZONTAL);
                            row.setPadding(0, 8, 0, 8);
                            TextView label = new TextView(activity);
                            String nm = (e.name == null || e.name.isEmpty()) ? "Fan" : e.name;
                            if (e.deviceId != null && !e.deviceId.isEmpty()) nm = nm + "  \u00b7  " + shortId(e.deviceId);
                            label.setText(nm);
                            label.setTextColor(activity.getResources().getColor(R.color.white));
                            label.setTextSize(14);
                            // Zero width with weight 1 lets the label take the row's leftover
                            // space and keeps the Unblock button at its natural width on the
                            // right.
                            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                            row.addView(label, labelLp);
                            Button btn = new Button(activity);
                            btn.setText("Unblock");
                            btn.setTextColor(activity.getResources().getColor(R.color.gold));
                            btn.setBackgroundResource(R.drawable.btn_maroon);
                            btn.setTextSize(13);
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        unblock(activity, e.key);
                                        Toast.makeText(activity, "Unblocked " + ((e.name == null || e.name.isEmpty()) ? "Fan" : e.name) + ".", Toast.LENGTH_SHORT).show();
                                        rebuildRef[0].run();
                                        if (onChanged != null) onChanged.run();
                                    } catch (Throwable ignored) {}
                                }
                            });
                            row.addView(btn);
                            list.addView(row);
                        }
                    } catch (Throwable ignored) {}
                }
            };
            // Fills the rows before showing, so the dialog opens with its content in place.
            rebuildRef[0].run();
            ref[0].show();
        } catch (Throwable ignored) {}
    }

    /**
     * Returns null instead of throwing on a null context; every caller checks for null and falls
     * back to its default.
     */
    private static SharedPreferences prefs(Context ctx) {
        try {
            if (ctx == null) return null;
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        } catch (Throwable t) { return null; }
    }
}
