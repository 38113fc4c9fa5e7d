// Stand-in for Firebase Realtime Database's snapshot: the value read at a path.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** Null when nothing is stored; a ClassCastException when the value is of another type. */
    public <T> T getValue(Class<T> type) {
        // Only casts, where Firebase converts numbers and maps.
        return value == null ? null : type.cast(value);
    }
}
