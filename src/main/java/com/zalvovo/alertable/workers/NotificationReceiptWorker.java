/*
 * Runs one synchronous API call on WorkManager's background thread and maps its outcome to a work
 * result.
 */
package com.zalvovo.alertable.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalvovo.alertable.api.ApiManager;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Tells the server that an alert notification reached this device (input "reg_id" and
 * "alert_id", sent as the form fields id and alert_id).
 */
public class NotificationReceiptWorker extends Worker {

    public NotificationReceiptWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // A missing input key gives null, which is passed on as it is.
        String regId = getInputData().getString("reg_id");
        String alertId = getInputData().getString("alert_id");
        try {
            Response<ResponseBody> response = ApiManager.getInstance().getService().logNotificationReceipt(regId, alertId).execute();
            // Closing whichever body came back frees the underlying connection; its content is not
            // needed.
            ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();
            if (body != null) {
                body.close();
            }
            // A server error fails the work for good, while a network error below asks WorkManager
            // to retry later with its backoff.
            return response.isSuccessful() ? Result.success() : Result.failure();
        } catch (IOException e) {
            return Result.retry();
        }
    }
}
