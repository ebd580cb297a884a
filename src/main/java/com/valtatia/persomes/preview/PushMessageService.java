/*
 * Routes Firebase messaging callbacks: a new token reschedules registration, a validated wake
 * message queues a wake job for its id, and dropped messages queue a catch-up poll when push is
 * ready.
 */
package com.valtatia.persomes.preview;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PushMessageService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushMessaging.ensure(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (PushMessaging.validWake(this, message.getData())) {
            PushMessaging.wake(this, message.getData().get("wakeId"));
        }
    }

    @Override
    public void onDeletedMessages() {
        if (PushMessaging.ready(this)) PushMessaging.catchUp(this);
    }
}
