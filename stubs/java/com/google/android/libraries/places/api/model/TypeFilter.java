// Stand-in for the Places SDK for Android (com.google.android.libraries.places), a Google web service not reachable here.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    GEOCODE
}
