/*
 * Bottom sheet built from a list of alert ids. newInstance stores the ids in the fragment
 * arguments, and onCreateView reads them back, looks each alert up through the alerts manager and
 * inflates one tappable row per distinct alert into a vertical list.
 */
package com.zalvovo.alertable.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.AlertDetailsActivity;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.managers.AlertsManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Chooser shown when a map tap hits several alerts: one row per alert (event and place), a tap
 * opens that alert's details.
 */
public class MapBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private static final String ARG_ALERT_IDS = "alertIds";

    /**
     * Passing the ids through arguments rather than a field keeps them available when the system
     * recreates the fragment.
     */
    public static MapBottomSheetDialogFragment newInstance(ArrayList<String> alertIds) {
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_ALERT_IDS, alertIds);
        MapBottomSheetDialogFragment fragment = new MapBottomSheetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_bottom_sheet, container, false);
        LinearLayout list = view.findViewById(R.id.map_alerts_list);
        AlertsManager alertsManager = AlertableApp.getAlertsManager();
        // The map passes one id per matching shape, so the same alert can come more than once.
        for (String id : new LinkedHashSet<>(getArguments().getStringArrayList(ARG_ALERT_IDS))) {
            // Ids arrive deduplicated in first-seen order, so [a, b, a] yields rows for a then b.
            final AlertsResponse.Alert alert = alertsManager.getAlertById(id);
            // Inflated without attaching so the list's layout params apply; the row is added
            // explicitly once it is filled in.
            View row = inflater.inflate(R.layout.item_map_alert, list, false);
            ((TextView) row.findViewById(R.id.map_alert_title)).setText(alert.getEvent());
            ((TextView) row.findViewById(R.id.map_alert_place)).setText(alertsManager.getAlertLocationName(alert));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the details for this row's own alert, captured as a final local, then
                    // closes the sheet.
                    startActivity(AlertDetailsActivity.newIntent(getContext(), alert));
                    dismiss();
                }
            });
            list.addView(row);
        }
        return view;
    }
}
