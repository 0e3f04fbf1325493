/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Android Service with
 * the two methods the app overrides. Delivering a push is the host's part: it creates the service
 * and calls onMessageReceived (or onNewToken) itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
