/*
 * Hosts two tabs in a ViewPager: position 0 is the alerts list and position 1 is the map. Creating
 * the screen starts an alerts fetch. The launching intent, or a later one delivered to this same
 * instance, may open Settings (optionally at its alert filters) and an alert's details on top of
 * this screen. Each resume clears alert notifications and shows the offline snackbar when there is
 * no network.
 */
package com.zalvovo.alertable.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.fcm.NotificationHelper;
import com.zalvovo.alertable.fragments.AlertsListFragment;
import com.zalvovo.alertable.fragments.AlertsMapFragment;

/**
 * The main screen: the alerts list and the alerts map as two tabs, and the way into Settings.
 */
public class MainActivity extends BaseActivity {

    public static final String EXTRA_GO_TO_SETTINGS = "goToSettings";
    // An alert's details intent, opened above this screen (from a notification).
    public static final String EXTRA_ALERT_DETAILS = "alertDetails";

    /**
     * These are filled by ButterKnife.bind in onCreate through MainActivity_ViewBinding, so both
     * views must exist in activity_main.
     */
    @BindView(R.id.main_tabs) TabLayout tabLayout;
    @BindView(R.id.main_view_pager) ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT limits the off-screen tab's fragment to STARTED,
        // so only the visible tab is resumed.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // The pager calls this only when it has no fragment for that position yet, because
                // existing fragments are found again by tag. Normally each newInstance therefore
                // runs once per tab.
                return position == 0 ? AlertsListFragment.newInstance() : AlertsMapFragment.newInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_alerts : R.string.tab_map);
            }
        });
        tabLayout.setupWithViewPager(viewPager);

        // A fetch runs on every creation, including a recreation after a configuration change.
        AlertableApp.getAlertsManager().fetchAlerts();

        // A recreated screen must not open Settings again.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the newest intent for the rest of this screen's
        // life.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationHelper.clearAllAlertNotifications(this);
        // Started offline, the first load fails before the alerts list listens for its event.
        if (!isNetworkAvailable()) {
            showSnackBar(getString(R.string.no_connection_message));
        }
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_GO_TO_SETTINGS, false)) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            // Settings opens at the alert filters only when the incoming intent also carries that
            // flag.
            if (intent.getBooleanExtra(SettingsActivity.ALERT_FILTERS, false)) {
                settingsIntent.putExtra(SettingsActivity.ALERT_FILTERS, true);
            }
            startActivity(settingsIntent);
        }
        // LoadingActivity nests an alert's details intent inside this one; it is started above
        // this screen.
        Intent detailsIntent = intent.getParcelableExtra(EXTRA_ALERT_DETAILS);
        if (detailsIntent != null) {
            startActivity(detailsIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than Settings, including the up arrow, is handled by BaseActivity.
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
