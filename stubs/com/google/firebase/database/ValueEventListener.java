/*
 * Stand-in for the Firebase Realtime Database client: what a reference answers its listener with.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
