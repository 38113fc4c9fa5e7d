// Stand-in for Firebase Realtime Database's reference: a path in the in-process tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The path may hold several names separated by "/". */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String name : pathString.split("/"))
            if (!name.isEmpty())
                childPath.add(name);
        return new DatabaseReference(database, childPath);
    }

    /**
     * Writes at once and returns nothing, where Firebase returns a Task.
     */
    public void setValue(Object value) {
        database.write(path, value);
    }

    /** Reads the value once and hands it to the listener on the main thread. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        // onCancelled is never called here.
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(new DataSnapshot(database.read(path))));
    }
}
