/*
 * Hosts SettingsLocationsFragment for editing the user's location list and persists every change
 * the fragment reports through onUserLocationsChanged: the new list is first written into local
 * preferences, then the preferences are pushed to the server.
 */
package com.zalvovo.alertable.activities;

import android.os.Bundle;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.fragments.SettingsLocationsFragment;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.RemotePrefsManager;

import java.util.List;

/**
 * Settings > locations: each change of the list is saved and sent to the server.
 */
public class SettingsLocationsActivity extends LocationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_locations);
        setTitle(R.string.settings_locations_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Skipped when state is restored, because the fragment manager re-creates the fragment
        // itself and adding another would put a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.locations_container, new SettingsLocationsFragment())
                    .commit();
        }
    }

    @Override
    public void onUserLocationsChanged(List<UserLocation> locations) {
        PrefsManager.getInstance().setUserLocations(locations);
        RemotePrefsManager.getInstance().saveRemotePreferences();
    }
}
