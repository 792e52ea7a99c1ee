/*
 * Stand-in for Firebase Realtime Database: a reference to one path of the in-process tree kept by
 * FirebaseDatabase.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, @NonNull DatabaseReference ref);
    }

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(path, listener, true);
    }

    /** Removes the listener where it was added at this same path. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    /**
     * Each key is a path under this reference ("/stat" or "a/b"); its value replaces what is there and
     * null deletes it. The listener is called on the main thread once the write is done.
     */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        // Firebase rejects an update in which one path lies under another; here every path is
        // written as given, and at once.
        Map<List<String>, Object> updates = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            updates.put(child(entry.getKey()).path, entry.getValue());
        }
        database.write(updates);
        if (listener != null) {
            FirebaseDatabase.onMainThread(() -> listener.onComplete(null, this));
        }
    }
}
