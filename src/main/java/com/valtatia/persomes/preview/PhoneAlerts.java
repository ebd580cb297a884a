/*
 * Shows and removes incoming-call alerts. incoming checks a call, stores it as the single
 * pendingCall entry in SecureState under that object's lock, then shows the on-screen overlay or
 * posts a notification through postIfCurrent. postIfCurrent re-reads the stored call through
 * pending before it posts and starts the ring sound. Each call ID gets a random token that travels
 * in the answer intents, so pending returns the call only while the intent still matches it.
 * silenceDecline marks a call as declining and cancel clears it. haptic plays a vibration once per
 * ID.
 */
package com.valtatia.persomes.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.service.notification.StatusBarNotification;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneAlerts {
    /**
     * Notification ID used for every call notification, so a new post replaces the previous one
     * and cancelAll removes it by this ID.
     */
    static final int INCOMING = 4102;
    static final String CHANNEL = "persomes-call-alerts-v2", CALL_ID = "persomes.call.id", CALL_ENDED = "com.valtatia.persomes.preview.CALL_ENDED";
    static final String SCREEN_CHANNEL = "persomes-call-on-screen";

    /**
     * Returns the call channel and creates it only when it is missing. On creation it copies
     * importance and vibration from the older "persomes-incoming-calls" channel and moves that
     * channel's sound URI into SecureState, because the new channel is silent and the ring is
     * played through IncomingCallSound.start.
     */
    static NotificationChannel channel(Context context) throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel existing = manager.getNotificationChannel(CHANNEL); if (existing != null) return existing;
        SecureState state = SecureState.getInstance(context);
        NotificationChannel old = manager.getNotificationChannel("persomes-incoming-calls");
        // Seeded only when unset, so an existing choice is kept: true when there is no old channel
        // or the old one had a sound.
        if (state.get("callRingtoneEnabled") == null) state.put("callRingtoneEnabled", old == null || old.getSound() != null);
        if (old != null && old.getSound() != null) state.put("callSoundUri", old.getSound().toString());
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Gelen arama uyarıları", old == null ? NotificationManager.IMPORTANCE_HIGH : old.getImportance());
        channel.setDescription("Arayan ve cevaplama düğmeleri. Zil sesi PersoMes tarafından çağrı boyunca çalınır."); channel.setSound(null, null);
        channel.enableVibration(old == null || old.shouldVibrate());
        // Returns the channel as the manager holds it after creation, not the local object.
        manager.createNotificationChannel(channel); return manager.getNotificationChannel(CHANNEL); }

    static void haptic(Context context, String id) throws Exception {
        // IDs that are null or not 1 to 64 letters, digits, underscores or hyphens are ignored
        // without vibrating.
        if (id == null || !id.matches("[a-zA-Z0-9_-]{1,64}")) return;
        // Persist the delivered haptic ID before vibrating so the same ID is never replayed.
        SecureState state = SecureState.getInstance(context); synchronized (state) {
            Object raw = state.get("haptics"); JSONArray ids = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray();
            for (int i = 0; i < ids.length(); i++) if (id.equals(ids.optString(i))) return;
            // Keeps at most the newest 249 stored IDs plus the new one, capping the list at 250;
            // with 300 stored, indices 51 to 299 are copied.
            JSONArray next = new JSONArray(); for (int i = Math.max(0, ids.length() - 249); i < ids.length(); i++) next.put(ids.get(i));
            next.put(id); state.put("haptics", next);
        }
        // On API 31 and later the default vibrator comes from VibratorManager; older releases use
        // the legacy vibrator service.
        Vibrator vibrator = Build.VERSION.SDK_INT >= 31 ? context.getSystemService(VibratorManager.class).getDefaultVibrator() : (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // Three 300 ms bursts separated by 100 ms pauses.
        long[] timings = {0, 300, 100, 300, 100, 300};
        // With amplitude control the on segments run at full strength 255; otherwise the device
        // default is used. The -1 repeat index plays the pattern once.
        VibrationEffect effect = vibrator.hasAmplitudeControl()
                ? VibrationEffect.createWaveform(timings, new int[]{0, 255, 0, 255, 0, 255}, -1)
                : VibrationEffect.createWaveform(timings, -1);
        vibrator.vibrate(effect, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build());
    }

    /**
     * delay is the time left for the call, as computed by IncomingCallPolicy.remaining, and a
     * local test is capped at 20 seconds. The method returns without alerting for an ID that is
     * not 32 lowercase hex characters, an expired call, a missing binding, or a callee that is not
     * the bound account.
     */
    static void incoming(Context context, JSONObject call, String rawName, long serverNow) throws Exception {
        String name = MessagePreview.senderName(rawName); String id = call.getString("id"); long delay = IncomingCallPolicy.remaining(call.optLong("createdAt"), serverNow);
        if (call.optBoolean("localTest")) delay = Math.min(20000L, delay);
        if (!id.matches("[a-f0-9]{32}") || delay <= 0) return;
        SecureState state = SecureState.getInstance(context); synchronized (state) {
        // Only calls addressed to the bound account are shown.
        Object binding = state.get("binding");
        if (!(binding instanceof JSONObject)) return;
        String owner = new JSONObject(((JSONObject) binding).getString("payload")).optString("accountId");
        if (!owner.equals(call.optString("callee"))) return;
        JSONObject pending = state.get("pendingCall") instanceof JSONObject ? (JSONObject) state.get("pendingCall") : new JSONObject();
        // A repeat delivery of the stored call for the same owner is "same". A declining call is
        // not revived. A new call replaces the entry with a fresh random token, so intents built
        // for the previous call no longer match.
        boolean same = id.equals(pending.optString("id")) && owner.equals(pending.optString("owner"));
        if (same && pending.optBoolean("declining")) return;
        if (!same) pending = new JSONObject().put("id", id).put("token", UUID.randomUUID().toString());
        // On a repeat delivery the deadline can only move earlier: a stored 50000 against a newly
        // computed 60000 keeps 50000.
        long expiresElapsed = SystemClock.elapsedRealtime() + delay; if (same) expiresElapsed = Math.min(expiresElapsed, pending.optLong("expiresElapsed", expiresElapsed));
        pending.put("caller", call.optString("caller")).put("owner", owner).put("name", name).put("kind", call.optString("kind")).put("localTest", call.optBoolean("localTest")).put("expiresElapsed", expiresElapsed); decorateCaller(state, call, pending); state.put("pendingCall", pending);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // If this call's notification is already showing, only the sound is restarted, so a repeat
        // does not post a second time.
        for (StatusBarNotification active : manager.getActiveNotifications())
            if (active.getId() == INCOMING && IncomingCallPolicy.sameNotification(id, active.getNotification().extras.getString(CALL_ID))) {
                IncomingCallSound.start(context, id, expiresElapsed);
                return; } channel(context);
        // Both answer intents carry the call ID and token that pending later compares against the
        // stored call.
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("answerCall", id).putExtra("answerToken", pending.getString("token"));
        Intent full = new Intent(context, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("answerCall", id).putExtra("answerToken", pending.getString("token"));
        // Request codes come from id.hashCode(), and FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing PendingIntent with the same code.
        PendingIntent answer = PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent decline = PendingIntent.getBroadcast(context, id.hashCode(), new Intent(context, CallActionReceiver.class).setAction("decline").putExtra("callId", id), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent ui = PendingIntent.getActivity(context, id.hashCode(), full, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Bundle extras = new Bundle(); extras.putString(CALL_ID, id);
        String body = call.optBoolean("localTest") ? "Arka plan arama testi" : "video".equals(call.optString("kind")) ? "Gelen görüntülü arama" : "Gelen sesli arama";
        // Copies for the lambdas, which cannot capture delay or expiresElapsed because both are
        // reassigned above.
        long timeout = delay, deadline = expiresElapsed;
        // Prefer the on-screen caller overlay; otherwise post the regular call notification.
        Runnable legacy = () -> postIfCurrent(context, full, name, body, timeout, deadline, ui, answer, decline, extras, true, false);
        Runnable afterOverlay = () -> postIfCurrent(context, full, name, body, timeout, deadline, ui, answer, decline, extras, false, false);
        // An attached overlay gets only the silent status notification. A failed attach falls back
        // to the full-screen-capable notification. afterOverlay posts the call-channel
        // notification without a full-screen intent.
        if (IncomingCallOverlay.eligible(context, pending)) IncomingCallOverlay.show(context, full, attached -> {
            if (attached) postIfCurrent(context, full, name, body, timeout, deadline, ui, answer, decline, extras, false, true);
            else legacy.run();
        }, afterOverlay); else legacy.run();
        } }

    /**
     * Copies gender, title and department from the viewState person whose id equals the caller.
     * With no match the defaults "neutral" and empty strings are stored, and a match with a
     * missing field stores an empty string.
     */
    private static void decorateCaller(SecureState state, JSONObject call, JSONObject pending) throws Exception {
        String gender = "neutral", title = "", department = "";
        JSONObject view = state.get("viewState") instanceof JSONObject ? (JSONObject) state.get("viewState") : null;
        JSONArray people = view == null ? null : view.optJSONArray("people");
        if (people != null) for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            if (person != null && call.optString("caller").equals(person.optString("id"))) {
                gender = person.optString("gender"); title = person.optString("title"); department = person.optString("department"); break;
            }
        }
        pending.put("gender", gender).put("title", title).put("department", department);
    }

    /**
     * May run later from overlay callbacks, so it re-reads the stored call through pending. It
     * returns silently when the call is gone or declining, when MessagingService.visible is set,
     * or when backgroundEnabled is explicitly false; an unset value does not block posting.
     */
    private static void postIfCurrent(Context context, Intent source, String name, String body, long timeout, long expiresElapsed, PendingIntent ui, PendingIntent answer, PendingIntent decline, Bundle extras, boolean allowFullScreen, boolean overlay) {
        try {
            JSONObject live = pending(context, source);
            if (live == null || live.optBoolean("declining") || MessagingService.visible
                    || Boolean.FALSE.equals(SecureState.getInstance(context).get("backgroundEnabled"))) {
                return;
            }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            String channelId = CHANNEL;
            if (overlay) {
                // The overlay's companion notification uses a low-importance channel with no sound
                // or vibration, so the overlay stays the only alert.
                NotificationChannel silentChannel = new NotificationChannel(SCREEN_CHANNEL, "Ekrandaki araman\u0131n durumu", NotificationManager.IMPORTANCE_LOW);
                silentChannel.setSound(null, null); silentChannel.enableVibration(false);
                manager.createNotificationChannel(silentChannel); channelId = SCREEN_CHANNEL;
            }
            // On API 34 and later a full-screen intent is used only when the system grants it.
            boolean fullScreen = allowFullScreen && (Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent());
            // The timeout passed on is the smaller of the original timeout and the time left to
            // the deadline, never below 1 ms; a 30000 timeout with 12000 left gives 12000, and a
            // passed deadline gives 1.
            long remaining = Math.max(1L, Math.min(timeout, expiresElapsed - SystemClock.elapsedRealtime()));
            try {
                manager.notify(INCOMING, buildIncoming(context, channelId, name, body, remaining,
                        ui, answer, decline, extras, fullScreen));
            } catch (IllegalArgumentException incompatibleStyle) { if (!fullScreen) throw incompatibleStyle; fullScreen = false;
                CallAlertDiagnostics.mark(context, "styleFallback");
                // The full-screen call style was rejected; retry with the plain notification style.
                manager.notify(INCOMING, buildIncoming(context, channelId, name, body, remaining,
                        ui, answer, decline, extras, false)); }
            CallAlertDiagnostics.mark(context, overlay ? "onScreenPresentation" : fullScreen ? "fullScreenPresentation" : "compatiblePresentation");
            CallAlertDiagnostics.mark(context, "notificationPosted");
            IncomingCallSound.start(context, live.getString("id"), expiresElapsed);
        }
        catch (Exception error) { CallAlertDiagnostics.error(context, "notification-post", error);
            if (overlay) { IncomingCallOverlay.hide(source.getStringExtra("answerCall"));
                postIfCurrent(context, source, name, body, timeout, expiresElapsed, ui, answer, decline, extras, false, false);
            } }
    }

    /**
     * Builds an ongoing call notification that alerts only once and times out after timeout ms.
     * useCallStyle adds the full-screen intent and, on API 31 and later, CallStyle.
     */
    private static Notification buildIncoming(Context context, String channelId, String name,
                                              String body, long timeout, PendingIntent ui,
                                              PendingIntent answer, PendingIntent decline, Bundle extras,
                                              boolean useCallStyle) {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call).setColor(Color.rgb(20, 133, 94))
                .setContentTitle(name).setContentText(body).setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setOngoing(true).setOnlyAlertOnce(true)
                .setTimeoutAfter(timeout)
                .setContentIntent(ui).addExtras(extras);
        if (useCallStyle) builder.setFullScreenIntent(ui, true);
        if (Build.VERSION.SDK_INT >= 31 && useCallStyle) {
            builder.setStyle(Notification.CallStyle.forIncomingCall(new Person.Builder()
                    .setName(name).setImportant(true).build(), decline, answer)
                    .setAnswerButtonColorHint(Color.rgb(20, 133, 94))
                    .setDeclineButtonColorHint(Color.rgb(192, 49, 72)));
        } else {
            // Keep answer and decline actions visible without the call style.
            builder.setStyle(new Notification.BigTextStyle().bigText(body));
            builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_call, "Cevapla", answer).build());
            builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Meşgule at", decline).build());
        }
        return builder.build();
    }

    /**
     * Returns the stored call only when the bound account owns it and IncomingCallPolicy.liveToken
     * accepts the intent's ID and token against the stored ID, token and deadline at the current
     * elapsed time. Otherwise it returns null, including when source is null.
     */
    static JSONObject pending(Context context, Intent source) throws Exception {
        if (source == null) return null;
        SecureState state = SecureState.getInstance(context);
        Object raw = state.get("pendingCall"); Object binding = state.get("binding");
        if (!(raw instanceof JSONObject) || !(binding instanceof JSONObject)) return null;
        JSONObject pending = (JSONObject) raw;
        JSONObject bound = new JSONObject(((JSONObject) binding).getString("payload"));
        return bound.optString("accountId").equals(pending.optString("owner"))
                && IncomingCallPolicy.liveToken(source.getStringExtra("answerCall"), source.getStringExtra("answerToken"),
                pending.optString("id"), pending.optString("token"), pending.optLong("expiresElapsed"), SystemClock.elapsedRealtime()) ? pending : null;
    }

    /**
     * Hides any overlay, stops any sound, removes the call notification and sends CALL_ENDED
     * limited to this app's package.
     */
    static void cancelAll(Context context) { IncomingCallOverlay.hide(null); IncomingCallSound.stop(null); context.getSystemService(NotificationManager.class).cancel(INCOMING); context.sendBroadcast(new Intent(CALL_ENDED).setPackage(context.getPackageName())); }

    /**
     * For the matching call, sets declining and stops its sound but keeps the entry, so incoming
     * ignores later repeats of the same call. A different ID does nothing.
     */
    static void silenceDecline(Context context, String callId) throws Exception {
        SecureState state = SecureState.getInstance(context); synchronized (state) {
            Object raw = state.get("pendingCall");
            if (raw instanceof JSONObject && callId.equals(((JSONObject) raw).optString("id"))) {
                JSONObject pending = (JSONObject) raw; pending.put("declining", true); state.put("pendingCall", pending); IncomingCallSound.stop(callId);
            } } }

    /**
     * Clears only when the ID matches the stored call, so a late cancel for an older call does not
     * remove a newer call's alert.
     */
    static void cancel(Context context, String callId) throws Exception { SecureState state = SecureState.getInstance(context); synchronized (state) { Object raw = state.get("pendingCall"); if (raw instanceof JSONObject && callId.equals(((JSONObject) raw).optString("id"))) { state.put("pendingCall", JSONObject.NULL); cancelAll(context); } } }
}
