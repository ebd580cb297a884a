/*
 * Foreground service kept running during a call. onCreate saves the audio mode and speakerphone
 * state, switches to communication mode on the earpiece and requests voice focus. onStartCommand
 * posts an ongoing notification, which carries an end action when activeCall is set, and runs in
 * the foreground with the microphone type, plus camera for video. onDestroy restores the audio,
 * clears activeCall and asks the server to end that call on a background thread.
 */
package com.valtatia.persomes.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import org.json.JSONObject;

public final class CallService extends Service {
    private AudioManager audio;
    private AudioFocusRequest focus;
    /**
     * previousSpeaker and previousMode are restored in onDestroy.
     */
    private boolean previousSpeaker;
    private int previousMode;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audio = getSystemService(AudioManager.class);
        previousMode = audio.getMode();
        previousSpeaker = audio.isSpeakerphoneOn();
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(false);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setOnAudioFocusChangeListener(change -> {})
                .build();
        audio.requestAudioFocus(focus);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start turns on the speaker for video, and later starts leave it
        // unchanged.
        if (startId == 1 && intent != null && intent.getBooleanExtra("video", false)) {
            audio.setSpeakerphoneOn(true);
        }

        var manager = getSystemService(NotificationManager.class);
        // This runs on every start, and recreating a channel with an existing id does not add a
        // second one.
        manager.createNotificationChannel(new NotificationChannel(
                "persomes-call",
                "Devam eden görüşme",
                NotificationManager.IMPORTANCE_LOW
        ));
        var open = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        var notice = new Notification.Builder(this, "persomes-call")
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle("PersoMes görüşmesi sürüyor")
                .setContentText("Görüşmeye dönmek için dokunabilirsiniz.")
                .setContentIntent(open)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL);
        try {
            // If reading the state fails, the notification simply has no end action.
            var active = SecureState.getInstance(this).get("activeCall");
            if (active instanceof String) {
                // Using the call id's hash as the request code keeps each call's end intent
                // separate. CallActionReceiver later checks the id against activeCall again.
                notice.addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        "Görüşmeyi bitir",
                        PendingIntent.getBroadcast(this, active.hashCode(), new Intent(this, CallActionReceiver.class).setAction("end").putExtra("callId", (String)active), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                ).build());
            }
        } catch (Exception ignored) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(
                    4101,
                    notice.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | (intent != null && intent.getBooleanExtra("video", false) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0)
            );
        } else {
            startForeground(4101, notice.build());
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            audio.abandonAudioFocusRequest(focus);
            audio.setSpeakerphoneOn(previousSpeaker);
            audio.setMode(previousMode);
        } catch (Exception ignored) {}
        String ending = null;
        try {
            var state = SecureState.getInstance(this);
            var active = state.get("activeCall");
            // activeCall is cleared before the server request, so a later "end" action no longer
            // matches it.
            state.put("activeCall", JSONObject.NULL);
            if (active instanceof String) ending = (String) active;
        } catch (Exception ignored) {}
        var callId = ending;
        new Thread(() -> {
            NativeBridge bridge = null;
            try {
                // Only a 32-character lowercase hex id triggers the request. The thread runs on
                // after super.onDestroy returns.
                if (callId != null && callId.matches("[a-f0-9]{32}")) {
                    bridge = new NativeBridge(null, this);
                    bridge.perform("POST", "/v1/calls/" + callId + "/end", "{}");
                }
            } catch (Exception ignored) {
            } finally {
                if (bridge != null) bridge.close();
            }
        }, "PersoMes-call-release").start();
        super.onDestroy();
    }
}
