package com.zalvovo.alertable.activities;

import android.os.Bundle;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.fragments.LocationsFragment;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.List;

/**
 * Base of the screens that host a LocationsFragment: hands every such fragment the Places client
 * when it attaches (restored ones included) and receives the list after each change.
 */
public abstract class LocationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Places.initialize(getApplicationContext(), getString(R.string.places_api_key));
        final PlacesClient placesClient = Places.createClient(this);
        getSupportFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
            if (fragment instanceof LocationsFragment) {
                ((LocationsFragment) fragment).setPlacesClient(placesClient);
            }
        });
        super.onCreate(savedInstanceState);
    }

    public abstract void onUserLocationsChanged(List<UserLocation> locations);
}
