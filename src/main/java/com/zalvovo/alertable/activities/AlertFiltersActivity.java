/*
 * Builds one switch row per filter type when the screen is created. Rows are grouped by category
 * in the order PrefsManager returns the categories. Within each category, types are sorted by
 * label without regard to case. Toggling a row rewrites the stored type list, posts
 * AlertsFilterChangedEvent and starts a save to the server.
 */
package com.zalvovo.alertable.activities;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.events.AlertsFilterChangedEvent;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.RemotePrefsManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Lists every filter type of every category with its label and a switch. A change is saved,
 * re-filters the alerts and is sent to the server.
 */
public class AlertFiltersActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_filters);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeActionContentDescription(R.string.content_description_back_to_main);

        LinearLayout list = findViewById(R.id.alert_filters_list);
        PrefsManager prefs = PrefsManager.getInstance();
        final Map<String, String> labels = PrefsManager.getFilterLabels(Globals.getPreferredLanguage());
        for (FilterPreference category : prefs.getFilterCategoryPreferences()) {
            List<FilterPreference> types = prefs.getFilterTypePreferences(category.code);
            // Sorting uses the displayed label, so the order follows the current language. A type
            // without a label sorts by its code.
            Collections.sort(types, (a, b) -> getLabel(labels, a.code).compareToIgnoreCase(getLabel(labels, b.code)));
            for (final FilterPreference type : types) {
                Switch row = (Switch) getLayoutInflater().inflate(R.layout.item_alert_filter, list, false);
                row.setText(getLabel(labels, type.code));
                row.setTag(type.code);
                row.setChecked(type.enabled);
                // The listener is attached after setChecked, so setting the row to its stored
                // state does not trigger a save.
                row.setOnCheckedChangeListener((button, isChecked) -> saveFilterType(type.code, isChecked));
                list.addView(row);
            }
        }
    }

    private static String getLabel(Map<String, String> labels, String code) {
        // Falls back to the raw code when the language has no label for it.
        return labels.containsKey(code) ? labels.get(code) : code;
    }

    /**
     * Types of all categories share one stored list, so the whole list is saved.
     */
    private void saveFilterType(String code, boolean enabled) {
        PrefsManager prefs = PrefsManager.getInstance();
        List<FilterPreference> types = prefs.getAllFilterTypePreferences();
        // Every entry with this code is updated, so a code that appears in more than one category
        // changes everywhere.
        for (FilterPreference type : types) {
            if (type.code.equals(code)) {
                type.enabled = enabled;
            }
        }
        prefs.saveFilterTypePreferences(types);
        EventBus.getDefault().post(new AlertsFilterChangedEvent());
        RemotePrefsManager.getInstance().saveRemotePreferences();
    }
}
