/*
 * Shows the user's admin messages, active alerts and inactive alerts in one recycler list, taking
 * all three lists from the app-wide alerts manager. The fragment listens on the default EventBus
 * only between onStart and onStop, and onResume re-filters and redraws so a return to the screen
 * catches up on state. Load, connection and filter events then drive redraws, refetches and the
 * spinner. The spinner shows while the manager reports a load in progress, and is hidden once
 * alerts are displayed or a load fails. The adapter is built once and then refilled in place.
 */
package com.zalvovo.alertable.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.AlertDetailsActivity;
import com.zalvovo.alertable.activities.BaseActivity;
import com.zalvovo.alertable.adapters.AlertsAllAdapter;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.events.AlertsFilterChangedEvent;
import com.zalvovo.alertable.events.AlertsLoadedEvent;
import com.zalvovo.alertable.events.AlertsLoadingEvent;
import com.zalvovo.alertable.events.ConnectionChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlertsListFragment extends Fragment {

    /**
     * Null until the first displayAlerts call, then kept and refilled, so a recreated view can be
     * handed the same adapter.
     */
    private AlertsAllAdapter alertsAdapter;

    @BindView(R.id.active_recycler_view) RecyclerView activeRecyclerView;
    @BindView(R.id.spinner) ProgressBar spinner;

    /**
     * Set in onAttach by casting the host, so hosting this fragment in an activity that is not a
     * BaseActivity throws ClassCastException.
     */
    private BaseActivity mActivity;

    public static AlertsListFragment newInstance() {
        Bundle args = new Bundle();
        AlertsListFragment fragment = new AlertsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_alerts_list, container, false);
        // Fills the @BindView fields from root, so activeRecyclerView and spinner can be used from
        // onViewCreated onward.
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (BaseActivity) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        activeRecyclerView.setLayoutManager(layoutManager);
        // A view made again for a kept fragment gets the kept adapter.
        if (this.alertsAdapter != null) {
            activeRecyclerView.setAdapter(this.alertsAdapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events posted while the fragment is stopped are not delivered; onResume's refresh covers
        // anything missed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFiltersAndDisplayAlerts();
    }

    /**
     * displayAlerts always hides the spinner, so the loading check runs after it and shows the
     * spinner again while a fetch is still running.
     */
    private void updateFiltersAndDisplayAlerts() {
        AlertableApp.getAlertsManager().updateFilteredLists();
        this.displayAlerts();

        if (AlertableApp.getAlertsManager().isLoadingAlerts) {
            spinner.setVisibility(View.VISIBLE);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertsLoadedEvent(AlertsLoadedEvent event) {
        // On success the lists are redrawn. On failure the no-connection message appears only if
        // the device is offline, and the spinner is hidden without redrawing.
        if (event.isSuccessful()) {
            this.displayAlerts();
        } else {
            if (!mActivity.isNetworkAvailable()) {
                mActivity.showSnackBar(getString(R.string.no_connection_message));
            }
            spinner.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionChangedEvent(ConnectionChangedEvent event) {
        // A regained connection triggers a new fetch with the spinner shown; its result comes back
        // as an AlertsLoadedEvent.
        if (mActivity.isNetworkAvailable()) {
            mActivity.hideSnackBar();
            spinner.setVisibility(View.VISIBLE);
            AlertableApp.getAlertsManager().fetchAlerts();
        } else {
            mActivity.showSnackBar(getString(R.string.no_connection_message));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertsLoading(AlertsLoadingEvent event) {
        spinner.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertsFilterChangedEvent(AlertsFilterChangedEvent event) {
        this.updateFiltersAndDisplayAlerts();
    }

    private void displayAlerts() {
        // Opens the details screen for the tapped alert. Only the listener built on the first call
        // reaches the adapter, because the refill branch does not pass it.
        AlertsAllAdapter.OnItemClickListener listener = new AlertsAllAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, AlertsResponse.Alert alert) {
                startActivity(AlertDetailsActivity.newIntent(getContext(), alert));
            }
        };

        // First call: the adapter is built and attached. Later calls: the three current lists are
        // handed to the existing adapter.
        if (this.alertsAdapter == null) {
            this.alertsAdapter = new AlertsAllAdapter(getContext(),
                    AlertableApp.getAlertsManager().getMyAdminMessages(),
                    AlertableApp.getAlertsManager().getMyActiveAlerts(),
                    AlertableApp.getAlertsManager().getMyInactiveAlerts(),
                    listener);
            activeRecyclerView.setAdapter(this.alertsAdapter);
        } else {
            this.alertsAdapter.setAlerts(
                    AlertableApp.getAlertsManager().getMyAdminMessages(),
                    AlertableApp.getAlertsManager().getMyActiveAlerts(),
                    AlertableApp.getAlertsManager().getMyInactiveAlerts());
        }

        spinner.setVisibility(View.GONE);
    }

}
