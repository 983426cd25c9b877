/*
 * Runs as a WorkManager job. When the priority-sound preference is on, it briefly keeps the CPU
 * awake and asks the base class to reconnect. When the preference is off, it calls the base
 * class's releaseWifi instead. A process-wide counter spaces the wake-lock acquisitions four runs
 * apart.
 */
package com.zalvovo.alertable.workers;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.zalvovo.alertable.managers.PrefsManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WakeWorker extends BaseConnectionWorker {

    public static final String TAG = "alertable:WakeWorker";

    /**
     * These fields are static, so the lock and counter carry over between worker instances in the
     * same process.
     */
    private static PowerManager.WakeLock wakeLock;
    private static final int wakeLockFrequency = 4;
    private static final int wakeLockDurationSeconds = 30; // Hold the wake lock for 30 seconds
    /**
     * Starting at the frequency makes the first run acquire the lock, since 4 increments to 5 and
     * passes the check. After the reset, runs 1 to 3 skip and run 4 acquires.
     */
    private static int wakeCount = wakeLockFrequency;


    public WakeWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork: keep connection active");

        try {
            if (!PrefsManager.getInstance().getPrioritySound()) {
                releaseWifi();
            } else {
                // Increment the counter and check if we need to wake the device
                wakeCount++;
                if (wakeCount >= wakeLockFrequency) {
                    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        // Reuse or create a partial WakeLock that keeps the CPU running
                        if (wakeLock == null) {
                            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                            Log.d(TAG, "Created new WakeLock");
                        }
                        // The timed acquire releases itself after 30000 ms, so no explicit release
                        // follows.
                        wakeLock.acquire(wakeLockDurationSeconds * 1000L); // Acquire for 30 seconds
                        Log.d(TAG, "WakeLock acquired, will release in " + wakeLockDurationSeconds + " seconds");
                    }
                    // The counter resets even when PowerManager is null, so that cycle is skipped.
                    wakeCount = 0;  // Reset the counter
                }

                reconnectIfNeeded(TAG);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("FailingMethod", "alertable:WakeWorker:doWork");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Success is returned even after a caught exception, so the failure is only reported, not
        // retried.
        return Result.success();
    }
}
