/*
 * Stand-in for the Firebase Realtime Database client: why a read failed.
 */
package com.google.firebase.database;

public class DatabaseError {

    /** The database file could not be read or parsed. */
    public static final int UNAVAILABLE = -10;

    private final int code;

    DatabaseError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
