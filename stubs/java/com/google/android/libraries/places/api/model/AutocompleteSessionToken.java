// Stand-in for the Places SDK for Android (com.google.android.libraries.places), a Google web service not reachable here.
package com.google.android.libraries.places.api.model;

public final class AutocompleteSessionToken {
    private AutocompleteSessionToken() {
    }

    /** A new session; the stand-in client ignores sessions, so a token carries no value. */
    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }
}
