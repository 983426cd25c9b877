/*
 * Tests WakeWorker with the synchronous WorkManager from TestWork. It first checks that the unique
 * work was already enqueued at app start, then cancels it. Five runs then record how often one
 * wake lock was acquired. Last, it checks that BaseConnectionWorker's Wi-Fi lock follows the
 * priority sound preference.
 */
package com.zalvovo.alertable.workers;

import android.content.Context;
import android.os.PowerManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zalvovo.alertable.managers.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The keep-alive worker is scheduled at start and wakes the device on runs 1, 5, 9... */
@RunWith(RobolectricTestRunner.class)
public class WakeWorkerTest {

    /**
     * getResult().get() only waits for the request to be enqueued; idling the main looper is what
     * makes the worker run before the caller looks at the locks.
     */
    private static void runWakeWorker(Context app) throws Exception {
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(WakeWorker.class)).getResult().get();
        // The worker is started from the main thread.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void scheduledAtStartAndTakesWakeLockOnFirstAndEveryFourthRun() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<WorkInfo> scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WakeWorker.TAG).get();
        assertEquals(1, scheduled.size());
        // Its own runs must not interleave with the counted ones.
        WorkManager.getInstance(app).cancelUniqueWork(WakeWorker.TAG).getResult().get();
        Thread.sleep(200);

        TestWork.install(app);
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WakeWorker.class, "wakeLock", null);
        // wakeCount starts at 4, so the first of the five runs wakes. With wakes on runs 1, 5,
        // 9..., the fifth run wakes again, giving times held 1, 1, 1, 1, 2.
        ReflectionHelpers.setStaticField(WakeWorker.class, "wakeCount", 4);
        PrefsManager.getInstance().savePrioritySound(true);

        List<Integer> timesHeld = new ArrayList<>();
        for (int run = 0; run < 5; run++) {
            runWakeWorker(app);
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            // A run before any lock exists records 0. Otherwise getTimesHeld counts acquisitions
            // so far on the latest lock.
            timesHeld.add(lock == null ? 0 : shadowOf(lock).getTimesHeld());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        }
        assertEquals(Arrays.asList(1, 1, 1, 1, 2), timesHeld);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The Wi-Fi lock is read from BaseConnectionWorker's static field. It is held while
        // priority sound is on, and one run after turning that off releases it.
        android.net.wifi.WifiManager.WifiLock wifiLock = ReflectionHelpers.getStaticField(BaseConnectionWorker.class, "wifiLock");
        assertTrue(wifiLock.isHeld());
        PrefsManager.getInstance().savePrioritySound(false);
        runWakeWorker(app);
        assertFalse(wifiLock.isHeld());
    }
}
