// Stand-in for Firebase Realtime Database's error: why a read was cancelled.
package com.google.firebase.database;

/**
 * Lacks Firebase's getCode and getDetails.
 */
public class DatabaseError {
    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
