/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging):
 * the service the push host hands new tokens and received messages to. Subclasses override the
 * two callbacks; the host (here Robolectric's service controller, or a test) calls them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    /**
     * Messages come as calls, not through a binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
