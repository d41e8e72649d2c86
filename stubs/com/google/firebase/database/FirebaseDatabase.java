/*
 * Stand-in for the Firebase Realtime Database client, which no registry here serves and whose server can't be had.
 * The database is a JSON file in the shape the Firebase console exports, named by the system property
 * firebase.database.
 */
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
