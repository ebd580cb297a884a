package com.valtatia.persomes.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;

import java.time.Duration;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 14-18: incoming call alert, answer/decline/minimize, ongoing call, missed calls, call settings. */
public class CallJobsTest extends AppCase {
    private Context app;
    private NotificationManager notifications;

    /**
     * Static fields of the ringtone, overlay and diagnostics classes outlive a test in the same
     * JVM, so they are reset by name through reflection. A renamed field makes set() throw and
     * fails every test here. Note that current is reset to "" rather than null.
     */
    @Before public void calls() throws Exception {
        set(IncomingCallSound.class, "player", null);
        set(IncomingCallSound.class, "current", "");
        set(IncomingCallSound.class, "expiry", null);
        for (String name : new String[]{"window", "view", "owner", "hidden", "watch"}) set(IncomingCallOverlay.class, name, null);
        set(IncomingCallOverlay.class, "current", "");
        set(CallAlertDiagnostics.class, "data", new JSONObject());
        // The application context serves the system-service lookups and the shadowOf calls on its
        // started activities.
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
    }

    /** The posted notification with this tag and id, or null. */
    private Notification active(String tag, int id) {
        // Objects.equals on the tag means a null tag matches only untagged notifications.
        // Missed-call notices are tagged "missed-call-<id>", so active(null,
        // MissedCalls.NOTIFICATION) would not find them.
        for (StatusBarNotification posted : notifications.getActiveNotifications())
            if (posted.getId() == id && Objects.equals(tag, posted.getTag())) return posted.getNotification();
        return null;
    }

    /** Paired and in the background when the colleague rings; the call alert once posted. */
    private Notification ringing(boolean video) throws Exception {
        // The order matters: pair first so the gateway knows the device, then home so the call
        // arrives with the app in the background.
        pair();
        host.home();
        gateway.ring(video);
        // Polls for up to 15 s, then pumps once more so whatever the alert set off has run before
        // the caller inspects it.
        until("the call alert", 15, () -> active(null, PhoneAlerts.INCOMING) != null);
        host.pump();
        return active(null, PhoneAlerts.INCOMING);
    }

    private static String callId(Notification alert) { return alert.extras.getString(PhoneAlerts.CALL_ID); }

    /**
     * The shadow exposes the intent a PendingIntent wraps, so tests can relaunch it as is or with
     * a forged extra.
     */
    private static Intent saved(PendingIntent pending) { return shadowOf(pending).getSavedIntent(); }

    /**
     * Looks the call up in the gateway's /v1/calls rows through the bridge's request command, and
     * throws AssertionError when no row has that id.
     */
    private JSONObject call(String id) throws Exception {
        JSONArray rows = (JSONArray) request("GET", "/v1/calls", null);
        for (int i = 0; i < rows.length(); i++) if (id.equals(rows.getJSONObject(i).getString("id"))) return rows.getJSONObject(i);
        throw new AssertionError("no call " + id);
    }

    @Test public void incomingCallAlertsFullScreenWithRingtoneUntilCancelled() throws Exception {
        Notification alert = ringing(false);
        String id = callId(alert);
        assertEquals(PhoneAlerts.CHANNEL, alert.getChannelId());
        assertEquals("Gelen sesli arama", alert.extras.getString(Notification.EXTRA_TEXT));
        until("the ringtone", 10, () -> host.playing().contains("incoming-call.wav"));
        IncomingCallActivity screen = host.screen();
        assertNotNull("the full-screen intent shows no call screen", screen);
        assertNotNull(Host.view(screen.getWindow().getDecorView(), "Cevapla"));

        // Ending the call on the gateway must withdraw the alert, finish the call screen and stop
        // the ringtone.
        gateway.cancel(id);
        until("the alert withdrawn", 15, () -> active(null, PhoneAlerts.INCOMING) == null);
        host.pump();
        assertTrue("the call screen stays after CALL_ENDED", screen.isFinishing());
        assertFalse(host.playing().contains("incoming-call.wav"));
    }

    @Test public void answerFromTheCallScreenOpensTheCallInTheApp() throws Exception {
        Notification alert = ringing(true);
        String id = callId(alert);
        Intent full = saved(alert.fullScreenIntent);
        // Only answerToken differs from the real full-screen intent, so a missing call screen
        // shows that the token is checked.
        host.launch(new Intent(full).putExtra("answerToken", "forged"));
        assertNull("a forged token opens the call screen", host.screen());
        // A forged token sent straight to MainActivity must leave callEntry empty.
        host.launch(new Intent(app, MainActivity.class).putExtra("answerCall", id).putExtra("answerToken", "forged"));
        assertEquals("{}", ok("callEntry", "{}").toString());
        host.home();

        IncomingCallActivity screen = (IncomingCallActivity) host.launch(full);
        host.press("Cevapla");
        assertTrue(screen.isFinishing());
        // Keeps the intent that delivered the answer so it can be replayed at the end to prove the
        // token is single-use.
        Intent answer = host.activity.getIntent();
        JSONObject entry = (JSONObject) ok("callEntry", "{}");
        assertEquals(id, entry.getString("id"));
        assertEquals("video", entry.getString("kind"));
        // The WebView stays invisible from the answer until callPresented.
        assertEquals("covered while the page opens the call", View.INVISIBLE, host.web.getVisibility());
        assertNull(active(null, PhoneAlerts.INCOMING));
        // An unrelated 32-character id gets {}. The right id yields the answer once, and a second
        // callAction gets {}.
        assertEquals("{}", ok("callAction", new JSONObject().put("callId", "0".repeat(32))).toString());
        assertEquals(id, ((JSONObject) ok("callAction", new JSONObject().put("callId", id))).getString("answer"));
        assertEquals("answered once", "{}", ok("callAction", new JSONObject().put("callId", id)).toString());
        ok("callPresented", new JSONObject().put("callId", id));
        assertEquals(View.VISIBLE, host.web.getVisibility());
        assertEquals(true, ok("callNavigate", "{}"));
        assertEquals(true, ok("callLeave", new JSONObject().put("callId", id)));
        assertEquals("{}", ok("callEntry", "{}").toString());
        // Replaying the saved answer intent must not bring the call back.
        host.launch(answer);
        assertEquals("a used token answers again", "{}", ok("callEntry", "{}").toString());
    }

    @Test public void minimizeKeepsTheAlertAndDeclineFromTheNotificationTellsTheGateway() throws Exception {
        Notification alert = ringing(false);
        String id = callId(alert);
        IncomingCallActivity screen = host.screen();
        // The button is found by its content description. Minimizing finishes the screen but keeps
        // the alert, and pendingCall in secure state records screenDismissed.
        host.press("Arama ekranını küçült");
        assertTrue(screen.isFinishing());
        assertNotNull(active(null, PhoneAlerts.INCOMING));
        assertTrue(((JSONObject) state().get("pendingCall")).getBoolean("screenDismissed"));

        host.tap(PhoneAlerts.INCOMING, "Decline");
        // Declining from the notification must reach the gateway as POST .../answer. The row then
        // reads "declined", and no missed-call notice is posted.
        until("the decline", 15, () -> gateway.requests().contains("POST /v1/calls/" + id + "/answer") && active(null, PhoneAlerts.INCOMING) == null);
        assertEquals("declined", call(id).getString("state"));
        assertNull("a declined call is no missed call", active("missed-call-" + id, MissedCalls.NOTIFICATION));
    }

    @Test public void ongoingCallRunsCallServiceWhoseEndActionEndsTheCall() throws Exception {
        pair();
        // The app stays in the foreground here; the call is answered by posting to the gateway
        // through the bridge.
        String id = gateway.ring(true);
        request("POST", "/v1/calls/" + id + "/answer", new JSONObject().put("accepted", true));
        // A malformed call id is refused with that message before media starts.
        assertEquals("Görüşme kimliği geçersiz.", refused("mediaStart", new JSONObject().put("callId", "abc").put("video", true)));
        ok("mediaStart", new JSONObject().put("callId", id).put("video", true));
        host.pump();
        // 4101 is the ongoing-call notification id, with no constant for it here.
        Notification ongoing = active(null, 4101);
        assertNotNull("no ongoing call notification", ongoing);
        assertEquals("persomes-call", ongoing.getChannelId());
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue("video calls start on the speaker", audio.isSpeakerphoneOn());
        ok("audioRoute", new JSONObject().put("speaker", false));
        assertFalse(audio.isSpeakerphoneOn());

        // With the ringtone setting off, only the incoming tone stays silent; the outgoing tone
        // still plays until playing is false.
        ok("callRingtone", new JSONObject().put("enabled", false));
        ok("ring", new JSONObject().put("playing", true).put("kind", "incoming"));
        assertFalse("ringtone off mutes the incoming tone", host.playing().contains("incoming-call.wav"));
        ok("ring", new JSONObject().put("playing", true).put("kind", "outgoing"));
        assertTrue(host.playing().contains("outgoing-call.wav"));
        ok("ring", new JSONObject().put("playing", false));
        assertFalse(host.playing().contains("outgoing-call.wav"));

        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // The vibrator is cancelled after the first haptic. A repeat of "nudge-1" or an id
        // containing a space must then leave it still.
        ok("haptic", new JSONObject().put("id", "nudge-1"));
        assertTrue(shadowOf(vibrator).isVibrating());
        vibrator.cancel();
        ok("haptic", new JSONObject().put("id", "nudge-1"));
        ok("haptic", new JSONObject().put("id", "bad id"));
        assertFalse("a haptic is replayed or a bad id vibrates", shadowOf(vibrator).isVibrating());

        // Only a trace of type persomes-call-startup with format 1 is stored; info returns it as
        // lastCallTrace.
        JSONObject trace = new JSONObject().put("type", "persomes-call-startup").put("format", 1).put("steps", new JSONArray().put("media"));
        ok("saveCallTrace", new JSONObject().put("value", trace));
        assertEquals(trace.toString(), ((JSONObject) ok("info", "{}")).getJSONObject("lastCallTrace").toString());
        assertEquals("Arama raporu geçersiz.", refused("saveCallTrace", new JSONObject().put("value", new JSONObject().put("type", "other").put("format", 1))));

        // Drains the earlier scripts so the wake check sees only scripts evaluated after the tap.
        scripts();
        host.tap(4101, "Görüşmeyi bitir");
        until("the end request", 15, () -> "ended".equals(call(id).getString("state")));
        until("the page woken", 5, () -> scripts().contains("persomes-connection',{detail:'wake'}"));
        ok("mediaStop", "{}");
        host.pump();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // Exactly one end request reaches the gateway, even after mediaStop.
        assertEquals(1, Collections.frequency(gateway.requests(), "POST /v1/calls/" + id + "/end"));
    }

    @Test public void unansweredCallLeavesAMissedCallNoticeThatOpensTheCallsTab() throws Exception {
        String id = callId(ringing(false));
        gateway.cancel(id);
        until("the missed call notice", 15, () -> active("missed-call-" + id, MissedCalls.NOTIFICATION) != null);
        Notification missed = active("missed-call-" + id, MissedCalls.NOTIFICATION);
        assertEquals(MissedCalls.CHANNEL, missed.getChannelId());
        assertEquals("Cevapsız arama · Personel", missed.extras.getString(Notification.EXTRA_TITLE));
        // A forged missedCallToken yields no navigation. The real notification's tap yields tab
        // "calls" once, and the next read is empty again.
        host.launch(new Intent(saved(missed.contentIntent)).putExtra("missedCallToken", "forged"));
        assertEquals("{}", ok("navigationAction", "{}").toString());
        host.tap(MissedCalls.NOTIFICATION, null);
        assertEquals("calls", ((JSONObject) ok("navigationAction", "{}")).getString("tab"));
        assertEquals("{}", ok("navigationAction", "{}").toString());
    }

    @Test public void callSettingsOpenAndTheLocalTestCallRingsAndEnds() throws Exception {
        pair();
        ok("incomingScreenSettings", "{}");
        // Picking notification-only in the dialog turns directScreenEnabled off.
        host.choose("Yalnız bildirim kullan");
        assertFalse(((JSONObject) ok("callAlertStatus", "{}")).getBoolean("directScreenEnabled"));
        ok("notificationSettings", "{}");
        // getNextStartedActivity takes the next started intent off the shadow's queue, so each
        // call sees a different launch.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(PhoneAlerts.CHANNEL, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // With notifications disabled, the test call opens the app's notification settings instead
        // of ringing.
        shadowOf(notifications).setNotificationsEnabled(false);
        ok("testBackgroundCall", "{}");
        assertEquals("notifications off: their settings open instead", Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        shadowOf(notifications).setNotificationsEnabled(true);

        ok("testBackgroundCall", "{}");
        host.pump();
        assertFalse("the task stays in front", MessagingService.visible);
        // idleFor advances the main looper's clock: the test alert appears within 3 s and is gone
        // after 20 more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Notification test = active(null, PhoneAlerts.INCOMING);
        assertNotNull("the test call does not ring", test);
        assertEquals("Arka plan arama testi", test.extras.getString(Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull("the test call does not end", active(null, PhoneAlerts.INCOMING));
    }

    @Test public void theRingWindowBoundsTheAlert() throws Exception {
        pair();
        host.home();
        long created = System.currentTimeMillis();
        // "ab" repeated 16 times gives a 32-character lowercase id; the test expects the uppercase
        // variant to be rejected.
        JSONObject row = new JSONObject().put("id", "ab".repeat(16)).put("state", "ringing").put("caller", colleague()).put("callee", me()).put("kind", "audio").put("createdAt", created);
        // The last argument acts as the current time. At created+60 000 ms the call is too old,
        // and at created-5 001 ms it is too early.
        PhoneAlerts.incoming(app, row, "Mehmet Demir", created + 60_000);
        PhoneAlerts.incoming(app, row, "Mehmet Demir", created - 5_001);
        PhoneAlerts.incoming(app, new JSONObject(row.toString()).put("id", "AB".repeat(16)), "Mehmet Demir", created);
        host.pump();
        assertNull("an old, early or malformed call rings", active(null, PhoneAlerts.INCOMING));
        PhoneAlerts.incoming(app, row, "Mehmet Demir", created + 59_000);
        host.pump();
        // At created+59 000 ms the alert times out after 60 000 - 59 000 = 1 000 ms.
        assertEquals(1_000, active(null, PhoneAlerts.INCOMING).getTimeoutAfter());
        JSONObject pending = (JSONObject) state().get("pendingCall");
        PhoneAlerts.incoming(app, row, "Mehmet Demir", created);
        // A second delivery of the same call must leave pendingCall exactly as the first one
        // stored it.
        assertEquals("a redelivery moves the deadline", pending.toString(), state().get("pendingCall").toString());
    }
}
