/*
 * Plays a looping ringtone for the stored pending call until a deadline or until the call changes.
 * start and stop post to the main looper, and the player, ringing id and expiry poll are static
 * and changed only there, so one ringtone plays at a time. startOnMain checks the stored call and
 * device settings, then prepares the player asynchronously. It also starts a 250 ms poll, and
 * every stop path goes through stopOnMain.
 */
package com.valtatia.persomes.preview;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

/** Looping ringtone for a pending incoming call, stopped at its deadline. */
final class IncomingCallSound {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static String current = "";
    private static Runnable expiry;

    /**
     * stopAt is compared with SystemClock.elapsedRealtime, so it must use that clock rather than
     * wall time.
     */
    static void start(Context context, String requestedId, long stopAt) {
        Context appContext = context.getApplicationContext();
        main.post(() -> startOnMain(appContext, requestedId, stopAt));
    }

    private static void startOnMain(Context appContext, String requestedId, long deadline) {
        // A repeat request for the call already ringing keeps it playing; any other request first
        // stops the current sound.
        if (requestedId.equals(current) && player != null) return;
        stopOnMain();
        try {
            SecureState state = SecureState.getInstance(appContext);
            JSONObject call = state.get("pendingCall") instanceof JSONObject value ? value : null;
            if (call == null || !requestedId.equals(call.optString("id")) || MessagingService.visible) return;
            NotificationManager manager = appContext.getSystemService(NotificationManager.class);
            NotificationChannel channel = manager.getNotificationChannel("persomes-call-alerts-v2");
            AudioManager audio = appContext.getSystemService(AudioManager.class);
            // Sound is suppressed when notifications are off or the call channel is missing or
            // below default importance. It is also suppressed under Do Not Disturb filtering, a
            // non-normal ringer, or an explicitly disabled ringtone setting.
            if (!manager.areNotificationsEnabled() || channel == null || channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT
                    || manager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL
                    || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                    || Boolean.FALSE.equals(state.get("callRingtoneEnabled"))) {
                CallAlertDiagnostics.mark(appContext, "soundSuppressed");
                return;
            }
            // Set before setup so the prepared listener and the poll recognise this call; a setup
            // failure resets it through stopOnMain.
            current = requestedId;
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            Object configured = state.get("callSoundUri");
            String customUri = configured instanceof String ? (String) configured : "";
            // An empty setting, or one equal to the system default ringtone URI, plays the bundled
            // asset.
            if (customUri.isEmpty() || customUri.equals(String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)))) {
                try (AssetFileDescriptor defaultSound = appContext.getAssets().openFd("sounds/incoming-call.wav")) {
                    player.setDataSource(defaultSound.getFileDescriptor(), defaultSound.getStartOffset(), defaultSound.getLength());
                }
            } else {
                player.setDataSource(appContext, Uri.parse(customUri));
            }
            player.setLooping(true);
            player.setOnPreparedListener(ready -> {
                // Playback starts only if this is still the live player and call, so a sound
                // stopped during preparation never begins.
                if (player == ready && requestedId.equals(current)) {
                    ready.start();
                    CallAlertDiagnostics.mark(appContext, "soundStarted");
                }
            });
            player.setOnErrorListener((source, what, extra) -> {
                CallAlertDiagnostics.error(appContext, "ringtone", new IllegalStateException());
                stopOnMain();
                // Returning true marks the error as handled, so MediaPlayer does not also call an
                // OnCompletionListener.
                return true;
            });
            player.prepareAsync();
            expiry = new Runnable() {
                @Override public void run() {
                    try {
                        Object value = state.get("pendingCall");
                        // A newer call has taken over, so this stale poll ends without stopping
                        // it.
                        if (!requestedId.equals(current)) return;
                        long now = SystemClock.elapsedRealtime();
                        // Stops once the deadline passes, the app UI becomes visible, or the
                        // stored call is gone or has another id.
                        if (now >= deadline || MessagingService.visible || !(value instanceof JSONObject)
                                || !requestedId.equals(((JSONObject) value).optString("id"))) stopOnMain();
                        else main.postDelayed(this, 250);
                    } catch (Exception ignored) {
                        // A damaged stored call must not keep ringing indefinitely.
                        stopOnMain();
                    }
                }
            };
            main.postDelayed(expiry, 250);
        } catch (Exception error) {
            // A ringtone failure is logged and the player released.
            CallAlertDiagnostics.error(appContext, "ringtone", error);
            stopOnMain();
        }
    }

    static void stop(String maybeId) {
        main.post(() -> {
            // A null id stops whatever is ringing.
            if (maybeId == null || maybeId.equals(current)) stopOnMain();
        });
    }

    private static void stopOnMain() {
        // Cleared first so a prepare callback arriving later finds no matching call.
        current = "";
        if (expiry != null) {
            main.removeCallbacks(expiry);
            expiry = null;
        }
        if (player != null) {
            // stop throws if the player never reached a prepared state; release still runs.
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
            player = null;
        }
    }
}
