/*
 * Keeps two maps keyed by alert identifier, one of reply times in epoch milliseconds and one of
 * poll answer texts. Each map is stored as a single JSON string in private preferences. Every save
 * reads the whole map, changes one entry and writes it all back, so a later save for the same
 * alert replaces the earlier value.
 */
package com.zalvovo.alertable.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovo.alertable.AlertableApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, across launches, when the user answered an alert's feedback request (receipt, poll or
 * survey) and which poll answer was given, by alert identifier.
 */
public class AlertFeedbackManager {

    private static final String PREFS_NAME = "alert_feedback";
    private static final String PREF_RECEIPTS = "receipts";
    private static final String PREF_POLL_RESPONSES = "poll_responses";

    private static AlertFeedbackManager instance;

    public static AlertFeedbackManager getInstance() {
        if (instance == null)
            instance = new AlertFeedbackManager();
        return instance;
    }

    private SharedPreferences preferences() {
        return AlertableApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Records now as the reply time of the alert. */
    public void saveReceipt(String alertIdentifier) {
        Map<String, Long> receipts = read(PREF_RECEIPTS, new TypeToken<HashMap<String, Long>>(){}.getType());
        receipts.put(alertIdentifier, System.currentTimeMillis());
        preferences().edit().putString(PREF_RECEIPTS, new Gson().toJson(receipts)).apply();
    }

    public Map<String, Date> getAlertReceipts() {
        Map<String, Long> receipts = read(PREF_RECEIPTS, new TypeToken<HashMap<String, Long>>(){}.getType());
        Map<String, Date> dates = new HashMap<>();
        for (Map.Entry<String, Long> receipt : receipts.entrySet()) {
            // Builds a fresh map of Dates, so changes to the result are not written back.
            dates.put(receipt.getKey(), new Date(receipt.getValue()));
        }
        return dates;
    }

    public void savePollResponse(String alertIdentifier, String answerText) {
        // getPollResponses returns a freshly parsed map, so it can be edited and written back.
        Map<String, String> responses = getPollResponses();
        responses.put(alertIdentifier, answerText);
        preferences().edit().putString(PREF_POLL_RESPONSES, new Gson().toJson(responses)).apply();
    }

    public Map<String, String> getPollResponses() {
        return read(PREF_POLL_RESPONSES, new TypeToken<HashMap<String, String>>(){}.getType());
    }

    private <T> Map<String, T> read(String key, Type type) {
        // A missing key reads as "{}", an empty map. The caller's type decides the value class:
        // Long for receipts and String for answers.
        return new Gson().fromJson(preferences().getString(key, "{}"), type);
    }
}
