/*
 * Subclasses call reconnectIfNeeded while they need the network and releaseWifi when done. Both
 * methods work on one lock shared by every worker in the process.
 */
package com.zalvovo.alertable.workers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Base of the workers that keep the device reachable for push messages: holds a Wi-Fi lock while
 * needed and asks Wi-Fi to reconnect when there is no connection.
 */
public abstract class BaseConnectionWorker extends Worker {

    /**
     * Static, so it is created once with the first caller's tag and reused by every later worker.
     */
    private static WifiManager.WifiLock wifiLock;

    public BaseConnectionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    void releaseWifi() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    void reconnectIfNeeded(String tag) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiLock == null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, tag);
        }
        // Wi-Fi locks count acquisitions by default; acquiring only when not held keeps a single
        // count, so one releaseWifi frees the lock.
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A reconnect is requested only when no network is connected and Wi-Fi is switched on.
        if ((networkInfo == null || !networkInfo.isConnected()) && wifiManager.isWifiEnabled()) {
            Log.d(tag, "No connection, asking Wi-Fi to reconnect");
            wifiManager.reconnect();
        }
    }
}
