/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (stubs/, not the real
 * library): a plain Service. Whoever delivers a message calls onMessageReceived with it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
