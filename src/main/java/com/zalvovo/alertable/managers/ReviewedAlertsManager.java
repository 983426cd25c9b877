package com.zalvovo.alertable.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovo.alertable.AlertableApp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the identifiers of the alerts the user has opened, across launches.
 */
public class ReviewedAlertsManager {

    private static final String PREFS_NAME = "reviewed_alerts";
    private static final String PREF_IDENTIFIERS = "identifiers";

    private static ReviewedAlertsManager instance;

    public static ReviewedAlertsManager getInstance() {
        if (instance == null)
            instance = new ReviewedAlertsManager();
        return instance;
    }

    private SharedPreferences preferences() {
        return AlertableApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void add(String alertIdentifier) {
        // getStringSet's result must not be modified, so a copy is stored.
        Set<String> identifiers = new HashSet<>(preferences().getStringSet(PREF_IDENTIFIERS, Collections.<String>emptySet()));
        identifiers.add(alertIdentifier);
        preferences().edit().putStringSet(PREF_IDENTIFIERS, identifiers).apply();
    }
}
