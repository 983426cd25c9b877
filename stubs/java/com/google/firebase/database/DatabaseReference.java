// Stand-in for Firebase (com.google.firebase), a Google cloud service the app cannot reach here.
package com.google.firebase.database;

/** The root of a database; the app only holds it. */
public final class DatabaseReference {
    DatabaseReference() {
    }
}
