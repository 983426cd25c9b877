// Stand-in for Firebase (com.google.firebase), a Google cloud service the app cannot reach here.
package com.google.firebase;

/** No named Firebase app is ever initialised here, so getInstance(name) always throws. */
public final class FirebaseApp {
    private FirebaseApp() {
    }

    public static FirebaseApp getInstance(String name) {
        throw new IllegalStateException("FirebaseApp with name " + name
                + " doesn't exist. Available app names: ");
    }
}
