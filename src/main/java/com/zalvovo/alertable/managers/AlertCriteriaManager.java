/*
 * Process-wide store of alert criteria in two languages. Construction first fills both lists from
 * the JSON saved on the previous launch, then starts one network request per language. Each
 * successful reply replaces that language's list in memory and saves it for next time. Lookups
 * always read whichever list is current, so early calls see the cached lists.
 */
package com.zalvovo.alertable.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.api.model.AlertCriteriaResponse.AlertCriteria;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads the English and French alert-criteria lists once per process and keeps the last lists
 * received, so that answers come from memory (and from the previous launch until the new lists
 * arrive).
 */
public class AlertCriteriaManager {

    static final String CRITERIA_URL_EN = "https://mobile.warnhub.example/criteria/alert_criteria_en.json";
    static final String CRITERIA_URL_FR = "https://mobile.warnhub.example/criteria/alert_criteria_fr.json";
    private static final String PREFS_NAME = "alert_criteria";

    private static AlertCriteriaManager instance;

    private final Context context;
    /**
     * Never null: they start as the saved lists (empty on first launch) and are replaced only by a
     * non-null reply.
     */
    private List<AlertCriteria> criteriaEn;
    private List<AlertCriteria> criteriaFr;

    public static AlertCriteriaManager getInstance(Context context) {
        if (instance == null) {
            instance = new AlertCriteriaManager(context.getApplicationContext());
        }
        return instance;
    }

    private AlertCriteriaManager(Context context) {
        this.context = context;
        criteriaEn = load("en");
        criteriaFr = load("fr");
        ApiManager.getInstance().getService().getAlertCriteriaEn(CRITERIA_URL_EN).enqueue(new CriteriaCallback("en"));
        ApiManager.getInstance().getService().getAlertCriteriaFr(CRITERIA_URL_FR).enqueue(new CriteriaCallback("fr"));
    }

    /** The first criteria of the list in language ("fr" or else English) for this code and author. */
    public AlertCriteria getAlertCriteria(String eventCode, String author, String language) {
        // Language "fr" in any case picks French; anything else, null included, picks English.
        // Returns null when no criteria match.
        for (AlertCriteria alertCriteria : "fr".equalsIgnoreCase(language) ? criteriaFr : criteriaEn) {
            if (alertCriteria.matches(eventCode, author)) {
                return alertCriteria;
            }
        }
        return null;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private List<AlertCriteria> load(String language) {
        // With nothing saved, the default "[]" parses to an empty list.
        return new Gson().fromJson(preferences().getString(language, "[]"), new TypeToken<List<AlertCriteria>>(){}.getType());
    }

    private class CriteriaCallback implements Callback<List<AlertCriteria>> {
        private final String language;

        CriteriaCallback(String language) {
            this.language = language;
        }

        @Override
        public void onResponse(Call<List<AlertCriteria>> call, Response<List<AlertCriteria>> response) {
            List<AlertCriteria> list = response.body();
            // An error status or empty body keeps the current list and its saved copy.
            if (!response.isSuccessful() || list == null) {
                return;
            }
            if (language.equals("fr")) {
                criteriaFr = list;
            } else {
                criteriaEn = list;
            }
            // Saved under the language key, which load reads on the next launch.
            preferences().edit().putString(language, new Gson().toJson(list)).apply();
        }

        /**
         * A failed request changes nothing, so the cached lists stay in use.
         */
        @Override
        public void onFailure(Call<List<AlertCriteria>> call, Throwable t) {
        }
    }
}
