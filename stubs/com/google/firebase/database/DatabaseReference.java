// Stand-in for the Firebase Realtime Database SDK (not served here): a small working replacement.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * A path in the shared in-memory tree.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(database, FirebaseDatabase.normalize(path + "/" + childPath));
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return FirebaseDatabase.keyOf(path);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, final CompletionListener listener) {
        Map<String, Object> update = new HashMap<>();
        update.put(path, value);
        database.write(update);
        if (listener != null) {
            // The completion here always reports success with a null error, while the real SDK
            // passes a DatabaseError when a write fails, for example when security rules deny it.
            database.post(() -> listener.onComplete(null, this));
        }
    }

    /** Each key is a path below this one; all are written together. */
    public void updateChildren(Map<String, Object> children) {
        Map<String, Object> update = new HashMap<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            update.put(FirebaseDatabase.normalize(path + "/" + entry.getKey()), entry.getValue());
        }
        database.write(update);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addValueListener(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addValueListener(path, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.remove(listener);
    }

    @Override
    public String toString() {
        // Gives only the path, such as /rooms/a, while the real SDK's toString gives the full
        // database URL.
        return "/" + path;
    }
}
