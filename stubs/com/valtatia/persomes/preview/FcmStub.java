/*
 * Stands in for FCM, Google's push service, and for Play services' part of it on the device, which
 * can't be had here. It gives FirebaseApp options with its own project id (the app's Firebase
 * strings stay empty: the project has no Firebase project), answers FirebaseMessaging.getToken with
 * a token it makes for this device, and hands pushed data to the app's FirebaseMessagingService as
 * Play services does. The gateway stand-in, started with push, offers this project id and prints
 * each wake it would push as "PUSH {data}".
 */
package com.valtatia.persomes.preview;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

public final class FcmStub {
    public static final String PROJECT = "persomes-stand-in";
    private static String token;

    /** FirebaseMessaging as far as the app calls it; its token comes from here, not from Play services. */
    @Implements(FirebaseMessaging.class)
    public static class Messaging {
        /** An instance whose constructor, Play services' setup, never runs. */
        @Implementation protected static FirebaseMessaging getInstance() throws Exception {
            Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            FirebaseMessaging messaging = (FirebaseMessaging) ((Unsafe) unsafe.get(null)).allocateInstance(FirebaseMessaging.class);
            ReflectionHelpers.callInstanceMethod(messaging, "$$robo$init"); // what Robolectric's constructor does first: joins this shadow
            return messaging;
        }

        @Implementation protected void setAutoInitEnabled(boolean enabled) { }

        @Implementation protected Task<String> getToken() {
            synchronized (FcmStub.class) {
                if (token == null) token = CryptoCore.hex(CryptoCore.random(32));
                return Tasks.forResult(token);
            }
        }
    }

    /** Gives the default FirebaseApp this stand-in's project, as google-services values would. */
    public static void install(Context context) {
        if (FirebaseApp.getApps(context).isEmpty())
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setProjectId(PROJECT).setApplicationId("1:0:android:0").setApiKey("stand-in").build());
    }

    /** A data message arrives: the app's messaging service gets its string values, as Play services hands it on. */
    public static void deliver(JSONObject data) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String key : data.keySet()) values.put(key, data.getString(key));
        service(fcm -> fcm.onMessageReceived(new RemoteMessage.Builder(PROJECT + "@fcm.googleapis.com").setData(values).build()));
    }

    /** FCM dropped messages for this device. */
    public static void deleted() { service(FirebaseMessagingService::onDeletedMessages); }

    private static void service(Consumer<FirebaseMessagingService> event) {
        ServiceController<PushMessageService> service = Robolectric.buildService(PushMessageService.class).create();
        event.accept(service.get());
        service.destroy();
    }
}
