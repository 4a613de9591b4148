// Stand-in for Firebase Realtime Database: one JSON-like tree kept in memory for this process.
// Nodes are String, Long, Double, Boolean or a TreeMap of children (never empty); a write copies the
// maps along its path, so snapshots handed out earlier never change. Listeners are called on the
// main thread, after the write, and only when the data they watch has changed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastPush;
    private static final List<Watch> watches = new ArrayList<>();
    private static Object root;

    // Children order: keys that are 32-bit integers first, numerically, then the rest as text.
    static final Comparator<String> ORDER = (a, b) -> {
        Integer x = index(a), y = index(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static class Watch {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Watch(Query query, ValueEventListener listener, Object last) {
            this.query = query;
            this.listener = listener;
            this.last = last;
        }
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static Integer index(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/"))
            if (!s.isEmpty()) list.add(s);
        return list;
    }

    static Object get(Object node, String path) {
        for (String s : segments(path))
            node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = node instanceof SortedMap
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<String, Object>(ORDER);
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    // What a query sees: the node, or its children whose orderBy child equals equal, at most limit.
    // Matches keep key order (all matches share the ordering value when equalTo is used).
    @SuppressWarnings("unchecked")
    private static Object result(Query query) {
        Object node = get(root, query.path);
        if (query.equal == null && query.limit == 0) return node;
        if (!(node instanceof Map)) return null;
        TreeMap<String, Object> map = new TreeMap<>(ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet())
            if ((query.equal == null || query.equal.equals(get(e.getValue(), query.orderBy)))
                    && (query.limit == 0 || map.size() < query.limit))
                map.put(e.getKey(), e.getValue());
        return map.isEmpty() ? null : map;
    }

    static synchronized void listen(Query query, ValueEventListener listener, boolean keep) {
        Object now = result(query);
        if (keep) watches.add(new Watch(query, listener, now));
        deliver(query, listener, now);
    }

    static synchronized void unlisten(Query query, ValueEventListener listener) {
        watches.removeIf(w -> w.listener == listener && w.query.path.equals(query.path));
    }

    static synchronized void write(String path, Object value) {
        root = put(root, segments(path), 0, value);
        for (Watch w : new ArrayList<>(watches)) {
            Object now = result(w.query);
            if (!Objects.equals(now, w.last)) {
                w.last = now;
                deliver(w.query, w.listener, now);
            }
        }
    }

    private static void deliver(Query query, final ValueEventListener listener, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(query.path), value);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    // 8 characters of time then 12 random ones; within one millisecond the random part counts up,
    // so keys sort in the order they were made.
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPush) {
            int i = 11;
            while (lastRandom[i] == 63) lastRandom[i--] = 0;
            lastRandom[i]++;
        } else {
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        }
        lastPush = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }
}
