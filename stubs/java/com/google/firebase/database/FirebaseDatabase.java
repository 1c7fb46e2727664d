// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree per JVM, listeners served on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

/**
 * Nothing is cached on disk or sent to a server, so unlike Firebase the tree starts empty in each
 * JVM and is gone when it ends.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static final int[] lastRandChars = new int[12];
    private static final Random random = new Random();

    /** Key order: 32-bit integer keys numerically first, then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }

    private static Integer intKey(String k) {
        try {
            int i = Integer.parseInt(k);
            return String.valueOf(i).equals(k) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Push keys: 8 characters of time, then 12 random ones that count up within one millisecond. */
    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        boolean duplicate = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) id[i] = PUSH_CHARS.charAt((int) (now % 64));
        if (!duplicate) for (int i = 0; i < 12; i++) lastRandChars[i] = random.nextInt(64);
        else {
            int i = 11;
            for (; i >= 0 && lastRandChars[i] == 63; i--) lastRandChars[i] = 0;
            if (i >= 0) lastRandChars[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandChars[i]);
        return new String(id);
    }

    static Object get(Object node, String[] path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        Map<String, Object> map = new TreeMap<>(KEYS);
        if (node instanceof Map) map.putAll((Map<String, Object>) node);
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) map.remove(path[i]);
        else map.put(path[i], child);
        return map.isEmpty() ? null : map;
    }

    synchronized void set(String[] path, Object value) {
        root = put(root, path, 0, CustomClassMapper.toData(value));
        for (Registration r : registrations) r.update();
    }

    synchronized void listen(Query query, Object listener, boolean once) {
        Registration r = new Registration(query, listener);
        if (!once) registrations.add(r);
        r.update();
    }

    /**
     * Drops the listener from every query it was added to, where Firebase's removeEventListener
     * removes it only from the query it is called on.
     */
    synchronized void unlisten(Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--)
            if (registrations.get(i).listener == listener) registrations.remove(i).active = false;
    }

    private final class Registration {
        final Query query;
        final Object listener;
        boolean active = true, fired;
        Object last;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        void update() {
            Object now = query.result(get(root, query.path));
            if (fired && Objects.equals(last, now)) return;
            Map<String, Object> before = children(last), after = children(now);
            fired = true;
            last = now;
            DatabaseReference ref = new DatabaseReference(query.path);
            if (listener instanceof ValueEventListener) {
                DataSnapshot snapshot = new DataSnapshot(ref, now);
                post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
                return;
            }
            ChildEventListener l = (ChildEventListener) listener;
            Map<String, String> previousBefore = new HashMap<>();
            String previous = null;
            for (String key : before.keySet()) {
                previousBefore.put(key, previous);
                previous = key;
                if (!after.containsKey(key)) {
                    DataSnapshot snapshot = new DataSnapshot(ref.child(key), before.get(key));
                    post(() -> l.onChildRemoved(snapshot));
                }
            }
            previous = null;
            for (Map.Entry<String, Object> e : after.entrySet()) {
                String key = e.getKey(), prev = previous;
                DataSnapshot snapshot = new DataSnapshot(ref.child(key), e.getValue());
                if (!before.containsKey(key)) post(() -> l.onChildAdded(snapshot, prev));
                else if (!before.get(key).equals(e.getValue())) {
                    post(() -> l.onChildChanged(snapshot, prev));
                    if (!Objects.equals(prev, previousBefore.get(key))) post(() -> l.onChildMoved(snapshot, prev));
                }
                previous = key;
            }
        }

        private Map<String, Object> children(Object value) {
            return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
        }

        private void post(Runnable event) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) event.run();
            });
        }
    }
}
