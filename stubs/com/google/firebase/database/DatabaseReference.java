/*
 * Stand-in for the Firebase Realtime Database client: a path in the JSON file named by the system property
 * firebase.database, read afresh for each listener.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("child() needs a path");
        }
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /**
     * Like Firebase, answers once, later on the main looper: with the node at this path, or with an error when
     * the database file can't be read or parsed.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DataSnapshot root;
                try {
                    String file = System.getProperty("firebase.database", "");
                    root = new DataSnapshot(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
                } catch (IOException | JSONException e) {
                    listener.onCancelled(new DatabaseError(DatabaseError.UNAVAILABLE));
                    return;
                }
                listener.onDataChange(path.isEmpty() ? root : root.child(path));
            }
        });
    }
}
