package com.zalvovo.alertable;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.zalvovo.alertable.fcm.NotificationHelper;
import com.zalvovo.alertable.managers.AlertsManager;
import com.zalvovo.alertable.workers.WakeWorker;

import java.util.concurrent.TimeUnit;

public class AlertableApp extends Application {

    private static AlertableApp instance;

    public static AlertableApp getInstance() {
        return instance;
    }

    public static AlertsManager getAlertsManager() {
        return AlertsManager.getInstance();
    }

    @Override
    public void onCreate() {
        // Set first: PrefsManager, ApiManager and the messaging service read it.
        instance = this;
        super.onCreate();

        // Initialised here because the library's startup provider is not merged into the manifest;
        // NotificationHelper uses the no-argument WorkManager.getInstance().
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(this, new Configuration.Builder()
                    .setDefaultProcessName(getPackageName())
                    .build());
        }

        NotificationHelper.createNotificationChannels(this);

        // Keeps the connection alive for priority sound (the worker checks the setting), every 15
        // minutes, the shortest period allowed.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(WakeWorker.TAG, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(WakeWorker.class, 15, TimeUnit.MINUTES).build());
    }
}
