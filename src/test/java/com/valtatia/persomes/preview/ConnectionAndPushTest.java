/*
 * Robolectric tests that drive the app through its bridge commands, a gateway it pairs with and
 * FcmStub, covering the background socket service, the message notification and its tap, push
 * wakes and the rules a wake's data must meet. device() runs before each test and gives it a fresh
 * WorkManager, so unique work enqueued by an earlier test is not seen by the work() and finished()
 * helpers. Push tests read gateway.pushes() by index: the count is taken before gateway.send, so
 * pushed(before) returns the wake for that message, which is then handed to FcmStub.deliver. The
 * tests then wait with until() for the preview notification, the catch-up work or the service
 * flags the app sets.
 */
package com.valtatia.persomes.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Jobs 11 (background connection), 12 (message notification tap), 13 (push), then the push wake rules. */
public class ConnectionAndPushTest extends AppCase {
    /**
     * Application context of the current device, reset in device() for each test.
     */
    private Context app;
    /**
     * Notification manager whose Robolectric shadow is read for the status notification (id 3100),
     * message previews (id 3101) and the incoming-call alert.
     */
    private NotificationManager notifications;

    /**
     * Prepares each test's device: an empty diagnostics record, a fresh WorkManager and the
     * notification manager.
     */
    @Before public void device() throws Exception {
        set(CallAlertDiagnostics.class, "data", new JSONObject());
        app = host.activity.getApplicationContext();
        // WorkManager is a process singleton that androidx.startup made once for the first test's
        // device: its work ends with that device, and this device gets a WorkManager of its own.
        WorkManager.getInstance(app).cancelAllWork();
        set(WorkManagerImpl.class, "sDelegatedInstance", null);
        set(WorkManagerImpl.class, "sDefaultInstance", null);
        // Clearing both static instances first is what lets this run again, because WorkManager
        // refuses a second initialize while an instance exists.
        WorkManager.initialize(app, new Configuration.Builder().build());
        notifications = app.getSystemService(NotificationManager.class);
    }

    /**
     * Blocks on the future; a unique name with nothing enqueued under it gives an empty list.
     */
    private List<WorkInfo> work(String name) throws Exception { return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get(); }

    /**
     * False when nothing was enqueued under the name; otherwise only the first WorkInfo is
     * checked, and isFinished covers success, failure and cancellation alike.
     */
    private boolean finished(String name) throws Exception { return !work(name).isEmpty() && work(name).get(0).getState().isFinished(); }

    /** The colleague's message preview, or null. */
    private Notification preview(String colleague) { return shadowOf(notifications).getNotification("message-" + colleague, 3101); }

    /**
     * String.valueOf turns a missing text into "null", so an assertion reports a mismatch instead
     * of throwing.
     */
    private static String text(Notification notification) { return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    /** Pairs with a gateway that offers push; the app's registration runs through the FCM stand-in. */
    private void pairWithPush() throws Exception {
        // Push must be offered before pairing so the app registers for it as part of pairing.
        gateway.offerPush(true);
        pair();
        until("the push registration", () -> PushMessaging.ready(app));
        // The registration must have reached the gateway, not only been marked ready on the
        // device.
        assertTrue(gateway.requests().contains("POST /v1/devices/push"));
    }

    /** The data of the next wake the gateway pushes, once it has. */
    private JSONObject pushed(int before) throws Exception {
        // Waits until the list grows past the count taken earlier and returns the first new entry;
        // with before = 2 this is pushes().get(2).
        until("the push", () -> gateway.pushes().size() > before);
        return gateway.pushes().get(before);
    }

    private Map<String, String> wakeData(String wakeId) throws Exception {
        // Map.of is immutable, so it is copied into a HashMap, letting tests put or remove single
        // fields; these four fields form a well-formed wake for the paired institution.
        return new HashMap<>(Map.of("type", "persomes-wake", "version", "1", "wakeId", wakeId, "institutionId", qr.getString("institutionId")));
    }

    @Test public void backgroundConnectionAlertsAndTheTapOpensTheChat() throws Exception {
        pair();
        String colleague = colleague();
        // Stopping the connection must also stop the service and record backgroundEnabled as
        // false.
        ok("connectionStop", "{}");
        host.pump();
        assertFalse(MessagingService.running);
        assertEquals(false, state().get("backgroundEnabled"));

        scripts();
        StringBuilder page = new StringBuilder();
        ok("connectionStart", "{}");
        // Scripts are collected across polls, so the connected event is found even if it arrived
        // between two polls.
        until("the connected event", () -> page.append(scripts()).indexOf("new CustomEvent('persomes-connection',{detail:'connected'})") >= 0);
        assertTrue(MessagingService.connected);
        assertTrue(gateway.requests().contains("GET /v1/connect"));
        // Notification 3100 is the connection-status notification the running service shows.
        assertEquals("Kurum ağına bağlı", text(shadowOf(notifications).getNotification(3100)));

        // The app goes to the background first so the incoming message is shown as a notification
        // preview.
        host.home();
        gateway.send("Yarın toplantı var");
        until("the message preview", () -> preview(colleague) != null);
        Notification note = preview(colleague);
        assertEquals("Mehmet Demir", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yarın toplantı var", text(note));

        // Relaunches with the tap's saved intent but a messageToken that was not issued;
        // navigationAction must come back as an empty object.
        host.launch(new Intent(shadowOf(note.contentIntent).getSavedIntent()).putExtra("messageToken", "forged"));
        assertEquals("a forged link opens nothing", 0, ((JSONObject) ok("navigationAction", "{}")).length());
        host.home();
        // A real tap on notification 3101 yields the colleague's accountId, and only on the first
        // navigationAction call.
        host.tap(3101, null);
        assertEquals(colleague, ((JSONObject) ok("navigationAction", "{}")).getString("accountId"));
        assertEquals("handed out once", 0, ((JSONObject) ok("navigationAction", "{}")).length());
    }

    @Test public void pushWakeFetchesItsNotificationAndAlerts() throws Exception {
        pairWithPush();
        String colleague = colleague();
        assertFalse("push replaces the socket service", MessagingService.running);
        // With push active, info reports the transport as "fcm".
        assertEquals("fcm", ((JSONObject) ok("info", "{}")).getJSONObject("connection").getString("transport"));

        host.home();
        // Counted before sending so pushed(sent) returns this message's wake and not an earlier
        // one.
        int sent = gateway.pushes().size();
        gateway.send("Push ile geldi");
        JSONObject wake = pushed(sent);
        // Delivering the wake makes the app fetch the notification named by its wakeId, which the
        // assertion below checks against the gateway's request log.
        FcmStub.deliver(wake);
        until("the pushed preview", () -> preview(colleague) != null);
        assertTrue(gateway.requests().contains("GET /v1/notifications/" + wake.getString("wakeId")));
        assertEquals("Push ile geldi", text(preview(colleague)));

        // This message's push is never delivered; FcmStub.deleted() reports dropped pushes, and
        // the catch-up work must then fetch it and leave a numeric cursor in state.
        gateway.send("Kaçırılan mesaj");
        FcmStub.deleted();
        until("the catch-up", () -> finished("persomes-push-catchup"));
        assertEquals("Kaçırılan mesaj", text(preview(colleague)));
        assertTrue(state().get("pushCatchupCursor") instanceof Number);

        host.open();
        sent = gateway.pushes().size();
        // The background call test is carried by push, and the alert is raised without bringing
        // the task to the front.
        ok("testBackgroundCall", "{}");
        host.pump();
        assertFalse("the task stays in front", MessagingService.visible);
        FcmStub.deliver(pushed(sent));
        until("the test call", () -> shadowOf(notifications).getNotification(PhoneAlerts.INCOMING) != null);
        assertEquals("Arka plan arama testi", text(shadowOf(notifications).getNotification(PhoneAlerts.INCOMING)));

        // Once the gateway stops offering push, reopening the app drops the push registration and
        // connects the socket again.
        gateway.offerPush(false);
        host.open();
        until("the fall back to the socket", () -> MessagingService.connected);
        assertFalse("the gateway turned push down", PushMessaging.ready(app));
        assertEquals("socket", ((JSONObject) ok("info", "{}")).getJSONObject("connection").getString("transport"));
    }

    /** With push ready, the socket service kept for a ringing call is stopped once that call is cleared. */
    @Test public void theSocketServiceStopsOnceTheCallThatKeptItEnds() throws Exception {
        pair();
        until("the socket service", () -> MessagingService.connected);
        host.home();
        // The call is left ringing so that it is pending when push becomes ready.
        String call = gateway.ring(false);
        until("the call alert", () -> state().get("pendingCall") instanceof JSONObject);
        gateway.offerPush(true);
        // Push becomes ready while the call is still pending, and the service must keep running
        // for that call.
        PushMessaging.ensure(app); // as the daily refresh does
        until("the push registration", () -> PushMessaging.ready(app));
        host.pump();
        assertTrue("a ringing call keeps the socket service", MessagingService.running);
        // Only after the call is withdrawn and the app is opened does the service stop.
        gateway.cancel(call);
        until("the call withdrawn", () -> JSONObject.NULL.equals(state().get("pendingCall")));
        host.open();
        host.pump();
        assertFalse(MessagingService.running);
    }

    @Test public void pushWakeValidation() throws Exception {
        // A wakeId of 32 lowercase hex characters, built by repeating a 16-character string twice.
        String wakeId = "0123456789abcdef".repeat(2);
        // The pairing code is read before pairing so wakeData can take its institutionId.
        qr = new JSONObject(gateway.pairingCode());
        // Before pairing, even a well-formed wake is refused.
        assertFalse("not paired", PushMessaging.validWake(app, wakeData(wakeId)));
        pairWithPush();
        assertTrue(PushMessaging.validWake(app, wakeData(wakeId)));
        // Each row changes one field: another type, another version, uppercase hex, one character
        // short (31) and another institution.
        String[][] wrong = {{"type", "persomes-call"}, {"version", "2"}, {"wakeId", wakeId.toUpperCase()}, {"wakeId", wakeId.substring(1)},
            {"institutionId", "0".repeat(24)}};
        for (String[] field : wrong) {
            Map<String, String> data = wakeData(wakeId);
            data.put(field[0], field[1]);
            assertFalse(field[0] + "=" + field[1], PushMessaging.validWake(app, data));
        }
        // A wake without institutionId is refused.
        Map<String, String> missing = wakeData(wakeId);
        missing.remove("institutionId");
        assertFalse(PushMessaging.validWake(app, missing));

        // A wake with a key beyond the four expected ones is delivered for real; after half a
        // second no work may be enqueued under its name and no notification fetched.
        Map<String, String> extra = wakeData(wakeId);
        extra.put("body", "Merhaba");
        FcmStub.deliver(new JSONObject(extra));
        host.waitFor(0.5);
        assertTrue(work("persomes-push-" + wakeId).isEmpty());
        assertFalse(gateway.requests().contains("GET /v1/notifications/" + wakeId));
    }
}
