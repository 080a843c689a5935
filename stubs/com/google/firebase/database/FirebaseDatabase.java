// Stand-in for the Firebase Realtime Database SDK (not served here): a small working replacement.
// One in-memory tree of values at slash-separated paths, shared by everything in the process;
// listeners are told of changes on the main thread, as the SDK does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastPushTime;
    private int pushCounter;

    private FirebaseDatabase() {
        TreeMap<String, Object> info = new TreeMap<>();
        // The .info/connected flag is fixed at true here, while in the real SDK it follows the
        // client's connection to the server and can turn false.
        info.put("connected", Boolean.TRUE);
        root.put(".info", info);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    static String normalize(String path) {
        StringBuilder out = new StringBuilder();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                if (out.length() > 0) out.append('/');
                out.append(part);
            }
        }
        return out.toString();
    }

    /** The last segment of a normalized path; null for the root. */
    static String keyOf(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Keys that sort in the order they were made, as push keys do. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now != lastPushTime) {
            lastPushTime = now;
            pushCounter = 0;
        }
        // Keys here are a dash, a 13-digit millisecond time and a 5-digit counter, all digits: for
        // a time of 5 and a counter of 2 this gives -000000000000500002. The SDK's keys are 20
        // characters with random parts, while these sort in creation order only within one
        // process.
        return String.format("-%013d%05d", now, pushCounter++);
    }

    /** Reads a path at once, as the back end's own access to the database does. */
    public DataSnapshot snapshot(String path) {
        String normalized = normalize(path);
        return new DataSnapshot(keyOf(normalized), read(normalized));
    }

    synchronized Object read(String path) {
        Object node = root;
        if (path.isEmpty()) return copy(root);
        for (String part : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return copy(node);
    }

    /** Writes every path-value pair, then tells the listeners once. */
    void write(Map<String, Object> updates) {
        synchronized (this) {
            for (Map.Entry<String, Object> update : updates.entrySet()) {
                put(update.getKey(), normalizeValue(update.getValue()));
            }
            prune(root);
        }
        dispatch();
    }

    @SuppressWarnings("unchecked")
    private void put(String path, Object value) {
        String[] parts = path.split("/");
        TreeMap<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = node.get(parts[i]);
            if (!(child instanceof TreeMap)) {
                if (value == null) return;
                child = new TreeMap<String, Object>();
                node.put(parts[i], child);
            }
            node = (TreeMap<String, Object>) child;
        }
        if (value == null) node.remove(parts[parts.length - 1]);
        else node.put(parts[parts.length - 1], value);
    }

    /** Removes maps left empty, since the database keeps no empty nodes. */
    private static boolean prune(Map<String, Object> node) {
        Iterator<Map.Entry<String, Object>> it = node.entrySet().iterator();
        while (it.hasNext()) {
            Object child = it.next().getValue();
            if (child instanceof TreeMap) {
                @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) child;
                if (prune(map)) it.remove();
            }
        }
        return node.isEmpty();
    }

    private static Object normalizeValue(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalizeValue(entry.getValue());
                if (child != null) map.put(String.valueOf(entry.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) ? (Object) (long) d : (Object) d;
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // Only maps, numbers, strings, booleans and null can be stored here. The real SDK also
        // accepts lists and Java objects with bean-style properties, which this stub rejects with
        // this exception.
        throw new DatabaseException("Can't store " + value.getClass().getName());
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        return value;
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Listeners here never get onCancelled, because no read is ever refused, while the real SDK
     * calls it when, for example, security rules deny the read.
     */
    void addValueListener(String path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener, null, once);
        synchronized (this) {
            registrations.add(registration);
        }
        post(() -> registration.deliver(read(path), true));
    }

    void addChildListener(String path, ChildEventListener listener) {
        Registration registration = new Registration(path, null, listener, false);
        synchronized (this) {
            registrations.add(registration);
        }
        post(() -> registration.deliver(read(path), true));
    }

    synchronized void remove(Object listener) {
        registrations.removeIf(r -> r.valueListener == listener || r.childListener == listener);
    }

    private void dispatch() {
        List<Registration> current;
        synchronized (this) {
            current = new ArrayList<>(registrations);
        }
        for (Registration registration : current) {
            Object value = read(registration.path);
            post(() -> registration.deliver(value, false));
        }
    }

    private final class Registration {
        final String path;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        Object last;
        boolean started;

        Registration(String path, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.path = path;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }

        /** Runs on the main thread; tells the listener what changed since it last heard. */
        void deliver(Object value, boolean first) {
            synchronized (FirebaseDatabase.this) {
                if (!registrations.contains(this) || first == started) return;
                if (!first && Objects.equals(last, value)) return;
                started = true;
                if (once) registrations.remove(this);
            }
            Object previous = last;
            last = value;
            String key = keyOf(path);
            if (valueListener != null) {
                valueListener.onDataChange(new DataSnapshot(key, value));
                return;
            }
            Map<?, ?> before = previous instanceof Map ? (Map<?, ?>) previous : new TreeMap<>();
            Map<?, ?> after = value instanceof Map ? (Map<?, ?>) value : new TreeMap<>();
            String previousName = null;
            for (Map.Entry<?, ?> child : after.entrySet()) {
                String name = String.valueOf(child.getKey());
                if (!before.containsKey(name)) {
                    childListener.onChildAdded(new DataSnapshot(name, child.getValue()), previousName);
                } else if (!Objects.equals(before.get(name), child.getValue())) {
                    childListener.onChildChanged(new DataSnapshot(name, child.getValue()), previousName);
                }
                previousName = name;
            }
            for (Map.Entry<?, ?> child : before.entrySet()) {
                if (!after.containsKey(child.getKey())) {
                    childListener.onChildRemoved(new DataSnapshot(String.valueOf(child.getKey()), child.getValue()));
                }
            }
        }
    }
}
