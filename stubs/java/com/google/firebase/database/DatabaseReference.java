// Stand-in for Firebase Realtime Database's DatabaseReference: a path of the in-memory tree that reads and writes it.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Arrays;

public class DatabaseReference extends Query {
    DatabaseReference(String[] path) {
        super(path, null, null, false, 0);
    }

    /**
     * Takes any characters in the path, where Firebase rejects keys that contain '.', '#', '$',
     * '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        String[] add = pathString.replaceAll("^/+|/+$", "").split("/+");
        String[] full = Arrays.copyOf(path, path.length + add.length);
        System.arraycopy(add, 0, full, path.length, add.length);
        return new DatabaseReference(full);
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.pushId());
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.getInstance().set(path, value);
        return new Task<>(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
