// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), a Google cloud service the app cannot reach here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** No message or token arrives from the cloud here; tests and runners call the callbacks directly. */
public class FirebaseMessagingService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }
}
