// Stand-in for Firebase (com.google.firebase), a Google cloud service the app cannot reach here.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

public final class FirebaseDatabase {
    private final DatabaseReference root = new DatabaseReference();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return new FirebaseDatabase();
    }

    public DatabaseReference getReference() {
        return root;
    }
}
