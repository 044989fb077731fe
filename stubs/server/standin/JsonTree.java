/*
 * Stand-in for the realtime database: one in-memory JSON tree with the database's REST rules.
 * An absent node reads as null; put replaces a node, patch merges its children one level deep,
 * post adds a child under a new time-ordered key, and writing null or {} removes a node and any
 * parent it leaves empty. Objects keep their keys even when they look like numbers.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class JsonTree {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private JSONObject root = new JSONObject();
    private long lastPushMs;
    private int pushSeq;

    public synchronized void clear() {
        root = new JSONObject();
    }

    /** A copy of the node at path (segments split on '/'), or null when it is absent. */
    public synchronized Object get(String path) {
        Object node = root;
        for (String seg : segments(path)) {
            if (!(node instanceof JSONObject)) return null;
            node = ((JSONObject) node).opt(seg);
            if (node == null) return null;
        }
        return normalise(node);
    }

    public synchronized void put(String path, Object value) {
        List<String> segs = segments(path);
        value = normalise(value);
        if (segs.isEmpty()) {
            root = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
            return;
        }
        JSONObject parent = root;
        List<JSONObject> chain = new ArrayList<>();
        for (int i = 0; i < segs.size() - 1; i++) {
            chain.add(parent);
            Object child = parent.opt(segs.get(i));
            if (!(child instanceof JSONObject)) {
                if (value == null) return;
                child = new JSONObject();
                set(parent, segs.get(i), child);
            }
            parent = (JSONObject) child;
        }
        set(parent, segs.get(segs.size() - 1), value);
        // Parents emptied by a removal vanish too.
        for (int i = chain.size() - 1; i >= 0 && parent.length() == 0; i--) {
            chain.get(i).remove(segs.get(i));
            parent = chain.get(i);
        }
    }

    public synchronized void patch(String path, JSONObject children) {
        for (Iterator<String> it = children.keys(); it.hasNext(); ) {
            String key = it.next();
            put(join(path, key), children.opt(key));
        }
    }

    /** Adds value under a new key and returns the key. */
    public synchronized String post(String path, Object value) {
        String key = pushKey();
        put(join(path, key), value);
        return key;
    }

    // Twenty characters: the time in ms, then a sequence that keeps keys of one ms in order.
    private String pushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushMs) {
            now = lastPushMs;
            pushSeq++;
        } else {
            lastPushMs = now;
            pushSeq = 0;
        }
        char[] key = new char[20];
        long t = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (t % 64));
            t /= 64;
        }
        long seq = pushSeq;
        for (int i = 19; i >= 8; i--) {
            key[i] = PUSH_CHARS.charAt((int) (seq % 64));
            seq /= 64;
        }
        return new String(key);
    }

    private static void set(JSONObject parent, String key, Object value) {
        try {
            if (value == null) parent.remove(key);
            else parent.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Null, JSON null and empty objects mean "no node"; nested empties are dropped the same way.
    private static Object normalise(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value;
            JSONObject out = new JSONObject();
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String key = it.next();
                Object child = normalise(in.opt(key));
                if (child != null) set(out, key, child);
            }
            return out.length() == 0 ? null : out;
        }
        if (value instanceof JSONArray) {
            // The database stores a list as an object keyed 0, 1, 2, ...
            JSONArray in = (JSONArray) value;
            JSONObject out = new JSONObject();
            for (int i = 0; i < in.length(); i++) {
                Object child = normalise(in.opt(i));
                if (child != null) set(out, String.valueOf(i), child);
            }
            return out.length() == 0 ? null : out;
        }
        return value;
    }

    private static String join(String path, String key) {
        return (path.endsWith("/") ? path : path + "/") + key;
    }

    private static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String seg : path.split("/")) {
            if (!seg.isEmpty()) out.add(seg);
        }
        return out;
    }
}
