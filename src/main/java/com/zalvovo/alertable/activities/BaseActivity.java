/*
 * Watches connectivity only while the screen is resumed. A receiver registered in onResume and
 * removed in onPause calls checkConnection, which compares the current state with the last one
 * seen. onConnectionChangedEvent then shows or hides a single indefinite snackbar. Any screen that
 * registers on the bus receives it, this one included.
 */
package com.zalvovo.alertable.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.events.ConnectionChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Offline snackbar and connectivity watch shared by the screens. While resumed, a change of
 * connectivity is posted as a ConnectionChangedEvent. Subclasses register on the bus themselves.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Created on first use and then reused, so a repeated message replaces the text of the one
     * snackbar instead of stacking new ones.
     */
    private Snackbar snackbar;
    // Last connectivity seen; kept across pauses so a change made meanwhile is posted on resume.
    private Boolean connected;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnection();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver exists only between onResume and onPause, so registering and unregistering
        // must stay paired in these two callbacks.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        checkConnection();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    private void checkConnection() {
        boolean available = isNetworkAvailable();
        // On the first check connected is still null, so nothing is posted. After that only a real
        // change is posted: true then false posts once, while false then false posts nothing.
        if (connected != null && connected != available) {
            EventBus.getDefault().post(new ConnectionChangedEvent());
        }
        connected = available;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // A missing connectivity service or no active network both count as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void showSnackBar(String message) {
        if (snackbar == null) {
            snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        } else {
            snackbar.setText(message);
        }
        snackbar.show();
    }

    public void hideSnackBar() {
        // Calling this before any message was shown does nothing.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * Runs on the main thread because it touches views. It reads the network state again rather
     * than relying on the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionChangedEvent(ConnectionChangedEvent event) {
        if (isNetworkAvailable()) {
            hideSnackBar();
        } else {
            showSnackBar(getString(R.string.no_connection_message));
        }
    }

    /**
     * The up arrow finishes the screen and returns to the one below it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
