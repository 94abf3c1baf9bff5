/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. Each message's data map is copied
 * into a Bundle and handed to NotificationStrategy.from, which picks how the push is handled. A
 * new token is stored on the application and then triggers a device status document update.
 */
package com.prirero.android.firebase;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.DeviceStatus;
import com.prirero.android.services.gcm.strategies.NotificationStrategy;

import java.util.Map;

import timber.log.Timber;

public class PrireRoFirebaseMessagingService extends FirebaseMessagingService {

    public PrireRoFirebaseMessagingService() {
        // Required empty constructor
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.d("FCM message received" + remoteMessage.getData());

        // A message without a data map is dropped before any notification strategy is built.
        if (remoteMessage.getData() == null) {
            return;
        }

        Bundle data = new Bundle();
        // Every key/value pair is copied as a String, so the strategy sees the same flat map the
        // push carried.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }

        NotificationStrategy.from(data, getApplicationContext()).handlePushNotification();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The token is saved on the application before updateDeviceStatusDocument runs.
        PrireRoApplication.getInstance().setGcmRegistrationToken(token);

        DeviceStatus.updateDeviceStatusDocument();
        Timber.d("FCM token received: " + token);
    }

}
