package com.zalvovo.alertable.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovo.alertable.R;

/**
 * The user's locations in Settings; SettingsLocationsActivity saves and sends every change.
 * Tapping a location opens UserLocationActivity to label it, as in onboarding.
 */
public class SettingsLocationsFragment extends OnBoardingLocationsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        titleView.setText(R.string.settings_locations_title);
        instructionsView.setText(R.string.settings_locations_instructions);
        return view;
    }
}
