/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService: the service a push arrives at. No
 * push service exists here, so nothing arrives by itself; a test can call onNewToken or
 * onMessageReceived on a subclass directly. Binding is not supported.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) { }

    public void onMessageReceived(RemoteMessage message) { }
}
