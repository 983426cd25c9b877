package com.zalvovo.alertable.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.events.AlertsLoadedEvent;
import com.zalvovo.alertable.managers.AlertCriteriaManager;
import com.zalvovo.alertable.managers.AlertsManager;
import com.zalvovo.alertable.managers.PrefsManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Launcher and target of the notifications. Routes to onboarding on a first run, else to the main
 * screen. A notification carries the alert's CAP identifier (and maybe its incidents id), so the
 * alert is looked up once the feed has loaded; the main screen then opens its details.
 */
public class LoadingActivity extends AppCompatActivity {

    private static final String EXTRA_ALERT_ID = "alertId";
    private static final String EXTRA_INCIDENTS_ID = "incidentsId";

    private String alertId;
    private String incidentsId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the criteria lists so that the first details screen can show them.
        AlertCriteriaManager.getInstance(this);
        Intent intent = getIntent();
        alertId = intent.getStringExtra(EXTRA_ALERT_ID);
        incidentsId = intent.getStringExtra(EXTRA_INCIDENTS_ID);

        if (!PrefsManager.getInstance().getOnboardingComplete()) {
            startActivity(new Intent(this, OnBoardingActivity.class));
            finish();
        } else if (alertId == null && incidentsId == null) {
            Intent mainIntent = newMainIntent();
            mainIntent.putExtra(MainActivity.EXTRA_GO_TO_SETTINGS, intent.getBooleanExtra(MainActivity.EXTRA_GO_TO_SETTINGS, false));
            startActivity(mainIntent);
            finish();
        } else {
            setContentView(R.layout.activity_loading);
            EventBus.getDefault().register(this);
            AlertableApp.getAlertsManager().fetchAlerts();
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertsLoadedEvent(AlertsLoadedEvent event) {
        EventBus.getDefault().unregister(this);
        AlertsManager alertsManager = AlertableApp.getAlertsManager();
        AlertsResponse.Alert alert = null;
        if (event.isSuccessful()) {
            if (alertId != null) {
                alert = alertsManager.getAlertByIdentifier(alertId);
            }
            if (alert == null && incidentsId != null) {
                alert = alertsManager.getAlertByIncidentsId(incidentsId);
            }
        }

        Intent mainIntent = newMainIntent();
        if (alert != null) {
            mainIntent.putExtra(MainActivity.EXTRA_ALERT_DETAILS, AlertDetailsActivity.newIntent(this, alert));
        }
        startActivity(mainIntent);
        finish();
    }

    /**
     * CLEAR_TOP reuses a main screen already in the task instead of stacking a second one.
     */
    private Intent newMainIntent() {
        return new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
