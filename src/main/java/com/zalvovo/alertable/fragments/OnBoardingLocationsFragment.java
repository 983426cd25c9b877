/*
 * Onboarding variant of the locations screen. It reuses the parent layout, swaps in its own title
 * and instruction texts, and sends a tap on a saved location to a labelling screen. That screen's
 * result is then written back into the shared list.
 */
package com.zalvovo.alertable.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.LocationActivity;
import com.zalvovo.alertable.activities.UserLocationActivity;
import com.zalvovo.alertable.api.model.UserLocation;

/**
 * Location page of onboarding: Next stays disabled until a location is added. Tapping a
 * location opens UserLocationActivity to label it.
 */
public class OnBoardingLocationsFragment extends LocationsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Relies on super.onCreateView having already filled these view fields.
        titleView.setText(R.string.onboarding_locations_title);
        instructionsView.setText(R.string.onboarding_locations_instructions);
        addLocationInstructions.setText(R.string.add_location_instructions);
        deleteLocationInstructions.setText(R.string.delete_location_instructions);
        return view;
    }

    @Override
    protected void onUserLocationClick(int pos, UserLocation userLocation) {
        startActivityForResult(UserLocationActivity.newIntent(getContext(), pos, userLocation),
                UserLocationActivity.REQUEST_LABEL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or unrelated result leaves the list untouched. On success the list is
        // updated first, then the adapter is redrawn and the host activity is told, so both see
        // the new labels. The host must be a LocationActivity or the cast throws.
        if (requestCode == UserLocationActivity.REQUEST_LABEL && resultCode == Activity.RESULT_OK) {
            UserLocationActivity.applyResult(data, mUserLocations);
            mUserLocationsAdapter.notifyDataSetChanged();
            ((LocationActivity) requireActivity()).onUserLocationsChanged(mUserLocations);
        }
    }
}
