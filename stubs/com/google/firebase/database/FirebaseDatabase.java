// Stand-in for Firebase Realtime Database: one tree in this process that keeps what was written
// (maps for inner nodes, the written values for leaves).
package com.google.firebase.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private static Map<String, Object> top = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, List.of());
    }

    /** Puts the value at the path, making the inner nodes on the way; null removes it. */
    @SuppressWarnings("unchecked")
    synchronized void write(List<String> path, Object value) {
        Map<String, Object> node = top;
        String key = "";
        for (String name : path) {
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                node.put(key, next);
            }
            node = (Map<String, Object>) next;
            key = name;
        }
        if (value == null)
            node.remove(key);
        else
            node.put(key, value);
    }

    /** The value at the path, or null when nothing is there. */
    synchronized Object read(List<String> path) {
        Object node = top.get("");
        for (String name : path) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(name);
        }
        return node instanceof Map && ((Map<?, ?>) node).isEmpty() ? null : node;
    }
}
