/*
 * Exercises the bridge commands the page sends through the native bridge, calling them as the page
 * would. The helpers `ok` and `refused` run a command with JSON arguments and return its result or
 * its refusal message, `request` goes through the bridge's `request` command, and `state` reads
 * the stored app state. The `gateway` hands out fresh pairing codes and logs each request it
 * receives as "METHOD path", which lets tests prove that a refusal happened before anything was
 * sent. Pairing runs in a fixed order: configure, claim, pairResult, then completePair with the
 * returned binding.
 */
package com.valtatia.persomes.preview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 (open), 2 (pair), 3 (status), 4 (gateway requests), 20 (unlink, copyText), then their rules. */
public class PairingAndStatusTest extends AppCase {
    /**
     * The packaged page the activity must load at start; `load` feeds this URL and altered copies
     * of it to the WebView client.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";
    /**
     * The single refusal expected for any malformed field of a pairing code, shared by the
     * typed-code and QR-rule tests.
     */
    private static final String NOT_A_CODE = "Geçerli PersoMes telefon eşleştirme kodu gerekli.";

    /** What the WebView gets from the app's client when the page loads url. */
    private WebResourceResponse load(String url) {
        // Asks the app's WebView client directly, so the test sees the exact body and MIME type
        // the page would get.
        return shadowOf(host.web).getWebViewClient().shouldInterceptRequest(host.web, page(url, java.util.Map.of()));
    }

    /**
     * Takes a genuine code from the gateway, overrides one field and wraps it under "qr" as
     * configure expects; for example, code("expiresAt", 1) keeps every other field valid, so only
     * the expiry can cause the refusal.
     */
    private JSONObject code(String key, Object value) throws Exception {
        return new JSONObject().put("qr", new JSONObject(gateway.pairingCode()).put(key, value));
    }

    @Test public void opensThePageWithTheBridgeAndAsksThePageOnBack() throws Exception {
        assertEquals(PAGE, shadowOf(host.web).getLastLoadedUrl());
        WebResourceResponse page = load(PAGE);
        assertEquals("text/html", page.getMimeType());
        // The served HTML must carry the bridge call, or the page could not reach native code.
        assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("PersoMesNative.invoke("));
        // Another host, a path that climbs out of the assets folder, and a missing file must each
        // get an empty text/plain body rather than any content.
        for (String other : new String[]{"https://example.com/assets/index.html", PAGE.replace("index.html", "../AndroidManifest.xml"), PAGE.replace("index", "missing")}) {
            WebResourceResponse empty = load(other);
            assertEquals(other, "text/plain", empty.getMimeType());
            assertEquals(other, 0, empty.getData().readAllBytes().length);
        }
        JSONObject info = (JSONObject) ok("info", "{}");
        assertTrue(info.getBoolean("native"));
        assertEquals("0.4.29-preview", info.getString("version"));
        // A command the bridge does not know gets the generic "not supported" refusal.
        assertEquals("Bu mobil işlem desteklenmiyor.", refused("pairNow", "{}"));

        host.activity.onBackPressed();
        // Back is first offered to the page's own handler; if the page has none, the script
        // evaluates to false.
        assertEquals("window.__persomesBack ? window.__persomesBack() : false", shadowOf(host.web).getLastEvaluatedJavascript());
        ValueCallback<String> reply = shadowOf(host.web).getLastEvaluatedJavascriptCallback();
        // The same callback is fed both answers: "true" means the page handled back, so the
        // activity stays open, and "false" lets it finish.
        reply.onReceiveValue("true");
        assertFalse("the page handled back", host.activity.isFinishing());
        reply.onReceiveValue("false");
        assertTrue(host.activity.isFinishing());
    }

    @Test public void scansThePairingCodeWithTheQrScreen() throws Exception {
        assertEquals(true, ok("scanPairCode", "{}"));
        // scanPairCode starts the QR screen for a result; the test builds that screen from the
        // same intent and closes it before a result is delivered.
        Intent scan = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        ActivityController<QrPairingActivity> scanner = Robolectric.buildActivity(QrPairingActivity.class, scan).setup();
        assertEquals(0xff102d49, scanner.get().getWindow().getStatusBarColor());
        scanner.pause().stop().destroy();

        String code = gateway.pairingCode();
        assertEquals(2206, host.answer(code));
        host.pump();
        // After the looper runs, the page is told by a DOM event that a scan is waiting, and it
        // then pulls the scan with pairScanResult.
        assertTrue(scripts().contains("window.dispatchEvent(new Event('persomes-pair-scan'))"));
        JSONObject result = (JSONObject) ok("pairScanResult", "{}");
        assertEquals(code, result.getString("code"));
        // The scan is consumed by the first read, so a second read returns an empty object.
        assertEquals("handed out once", 0, ((JSONObject) ok("pairScanResult", "{}")).length());
        assertEquals(true, ((JSONObject) ok("configure", new JSONObject().put("qr", new JSONObject(code)))).getBoolean("ready"));

        ok("scanPairCode", "{}");
        // A null answer reports a cancelled scan, and a QR code that is not a PersoMes code
        // reports an error text.
        host.answer(null);
        assertTrue(((JSONObject) ok("pairScanResult", "{}")).getBoolean("cancelled"));
        ok("scanPairCode", "{}");
        host.answer("https://example.com/");
        assertEquals("Bu bir PersoMes eşleştirme QR kodu değil. PC’de Telefon eşleştirme bölümünden yeni kod oluşturun.",
            ((JSONObject) ok("pairScanResult", "{}")).getString("error"));
    }

    @Test public void pairsByTypedCodeAndRefusesOtherCodes() throws Exception {
        // An empty token gives the generic refusal, and an expiry of 1 is treated as expired;
        // claim is refused until configure has accepted a code.
        assertEquals(NOT_A_CODE, refused("configure", code("token", "")));
        assertEquals("Eşleştirme kodunun süresi dolmuş.", refused("configure", code("expiresAt", 1)));
        assertEquals("Önce PCdeki eşleştirme kodunu gir.", refused("claim", "{}"));

        qr = new JSONObject(gateway.pairingCode());
        assertTrue(((JSONObject) ok("configure", new JSONObject().put("qr", qr))).getBoolean("ready"));
        assertTrue(((JSONObject) ok("claim", "{}")).getBoolean("claimed"));
        JSONObject result = (JSONObject) ok("pairResult", "{}");
        assertEquals("approved", result.getString("status"));
        // completePair takes the binding exactly as pairResult returned it.
        assertTrue(((JSONObject) ok("completePair", new JSONObject().put("binding", result.getJSONObject("binding")))).getBoolean("paired"));
        JSONObject connection = (JSONObject) state().get("connection");
        assertEquals(qr.getString("endpoint"), connection.getString("endpoint"));
        assertEquals(qr.getString("fingerprint"), connection.getString("fingerprint"));
        // The stored binding is compared through NativeBridge.canonical on both sides.
        assertEquals(NativeBridge.canonical(result.getJSONObject("binding")), NativeBridge.canonical(state().get("binding")));
        // MessagingService only shows as running after the main looper has run.
        host.pump();
        assertTrue("messaging started", MessagingService.running);

        // Obtains a real binding for another account, which completePair must reject as not meant
        // for this phone.
        JSONObject colleagueBinding = ((JSONArray) request("POST", "/v1/bundles", new JSONObject().put("accountIds", new JSONArray().put(colleague())))).getJSONObject(0);
        ok("configure", new JSONObject().put("qr", new JSONObject(gateway.pairingCode())));
        ok("claim", "{}");
        ok("pairResult", "{}");
        assertEquals("Eşleşme bu telefon/hesap için değil.", refused("completePair", new JSONObject().put("binding", colleagueBinding)));
        // While paired, a code for a different account is refused until the existing pairing is
        // removed.
        assertEquals("Başka bir hesap için önce mevcut eşleşmeyi kaldırmalısın.", refused("configure", code("accountId", colleague())));
        // resetPair drops only the pending pairing: claim is refused again, but the binding for
        // me() remains.
        assertEquals(true, ok("resetPair", "{}"));
        assertEquals("Önce PCdeki eşleştirme kodunu gir.", refused("claim", "{}"));
        assertEquals(me(), new JSONObject(((JSONObject) state().get("binding")).getString("payload")).getString("accountId"));
    }

    @Test public void reportsIdentityBindingAndConnection() throws Exception {
        JSONObject before = (JSONObject) ok("info", "{}");
        assertTrue(before.isNull("binding"));
        assertFalse(before.getJSONObject("connection").getBoolean("running"));
        pair();
        // Waits until the messaging socket reports connected before reading connection details.
        until("the socket", () -> MessagingService.connected);
        JSONObject info = (JSONObject) ok("info", "{}"), connection = info.getJSONObject("connection");
        JSONObject bound = new JSONObject(info.getJSONObject("binding").getString("payload"));
        assertEquals(me(), bound.getString("accountId"));
        // The bound deviceId must be this phone's own identity.
        assertEquals(info.getJSONObject("identity").getString("deviceId"), bound.getString("deviceId"));
        assertTrue(info.getBoolean("clockSynchronized"));
        assertTrue(connection.getBoolean("running") && connection.getBoolean("connected"));
        assertEquals("socket", connection.getString("transport"));

        JSONObject alerts = (JSONObject) ok("callAlertStatus", "{}");
        assertTrue(alerts.getBoolean("foreground"));
        assertTrue(alerts.getBoolean("notificationsAllowed"));
        assertTrue(alerts.getBoolean("ringtoneEnabled"));
        assertTrue(alerts.getJSONObject("report").has("foregroundAt"));
        // readVisible is true only while the window has focus and the activity is resumed; pausing
        // also clears `foreground` in the alert status.
        host.controller.windowFocusChanged(true);
        assertEquals(true, ok("readVisible", "{}"));
        host.controller.pause();
        assertEquals(false, ok("readVisible", "{}"));
        assertFalse(((JSONObject) ok("callAlertStatus", "{}")).getBoolean("foreground"));
    }

    @Test public void requestsAreSignedPinnedAndListed() throws Exception {
        // Before pairing, every gateway request is refused by the bridge.
        assertEquals("Önce PC hesabınla eşleştirmelisin.", refused("request", new JSONObject().put("method", "GET").put("path", "/v1/directory")));
        pair();
        assertEquals("Mehmet Demir", ((JSONArray) request("GET", "/v1/directory", null)).getJSONObject(0).getString("name"));
        assertEquals("Mobil istek yolu geçersiz.", refused("request", new JSONObject().put("method", "GET").put("path", "/v1/admin")));
        // The path outside the allow-list never reached the gateway.
        assertFalse(gateway.requests().contains("GET /v1/admin"));
        // A request with no method fails with the generic retry message.
        assertEquals("İşlem tamamlanamadı. Tekrar deneyebilirsin.", refused("request", new JSONObject().put("path", "/v1/directory")));

        String blocked = colleague();
        request("POST", "/v1/account/blocks", new JSONObject().put("ids", new JSONArray().put(blocked)));
        assertEquals(blocked, ((JSONObject) ok("accountBlocks", "{}")).getJSONArray("ids").getString(0));
        // The bridge caches the block list together with the account that owns it.
        JSONObject cached = (JSONObject) state().get("accountBlocks");
        assertEquals(me(), cached.getString("owner"));
        assertTrue(AccountBlocks.blocked(host.activity, blocked));
        ok("unlink", "{}");
        // After unlink, the cached block no longer applies.
        assertFalse("the cache is the owner's only", AccountBlocks.blocked(host.activity, blocked));
    }

    @Test public void unlinkWipesThePairingAndAlertsAndCopyTextFillsTheClipboard() throws Exception {
        pair();
        until("the socket", () -> MessagingService.connected);
        // Pauses the activity first, so the ring must surface as a notification rather than in the
        // page.
        host.controller.pause();
        gateway.ring(false);
        NotificationManager notifications = host.activity.getSystemService(NotificationManager.class);
        until("the call alert", () -> shadowOf(notifications).getNotification(null, PhoneAlerts.INCOMING) != null);

        // Unlink tells the gateway, clears the call notification, broadcasts CALL_ENDED, stops
        // messaging, clears the pairing state keys, and refuses requests again.
        assertEquals(true, ok("unlink", "{}"));
        host.pump();
        assertTrue(gateway.requests().contains("POST /v1/devices/unlink"));
        assertNull(shadowOf(notifications).getNotification(null, PhoneAlerts.INCOMING));
        assertTrue(shadowOf(host.activity.getApplication()).getBroadcastIntents().stream().anyMatch(sent -> PhoneAlerts.CALL_ENDED.equals(sent.getAction())));
        assertFalse(MessagingService.running);
        for (String key : new String[]{"binding", "connection", "pendingCall"}) assertEquals(key, JSONObject.NULL, state().get(key));
        assertEquals("Önce PC hesabınla eşleştirmelisin.", refused("request", new JSONObject().put("method", "GET").put("path", "/v1/directory")));

        assertEquals(true, ok("copyText", new JSONObject().put("text", "Oda 214")));
        ClipboardManager clipboard = host.activity.getSystemService(ClipboardManager.class);
        assertEquals("PersoMes", clipboard.getPrimaryClip().getDescription().getLabel());
        assertEquals("Oda 214", clipboard.getPrimaryClip().getItemAt(0).getText());
        // Text one character past 32,768 is refused.
        assertEquals("Kopyalanacak metin çok büyük.", refused("copyText", new JSONObject().put("text", "x".repeat(32_769))));
    }

    @Test public void allowListTakesWholePathsOnly() {
        // A call id is 32 lowercase hexadecimal characters.
        String call = "0123456789abcdef0123456789abcdef";
        // Each allowed pair has a fixed method and path shape; poll takes a number after "after=",
        // and a file chunk path takes a 24-character hexadecimal id plus a chunk index.
        String[][] allowed = {{"GET", "/v1/poll?after=42"}, {"POST", "/v1/calls/" + call + "/answer"}, {"POST", "/v1/calls/" + call + "/invite"},
            {"DELETE", "/v1/devices/push"}, {"GET", "/v1/notifications/" + call}, {"POST", "/v1/files/0123456789abcdef01234567/chunks/7"}};
        // Refused pairs include a known path with the wrong method, an empty or extra query,
        // uppercase hexadecimal, a trailing slash, dot segments, another API version and a null
        // path.
        String[][] refused = {{"DELETE", "/v1/directory"}, {"PUT", "/v1/messages"}, {"GET", "/v1/poll?after="}, {"GET", "/v1/poll?after=1&x=2"},
            {"GET", "/v1/devices/push"}, {"GET", "/v1/calls/" + call + "/invite"}, {"POST", "/v1/notifications/" + call}, {"GET", "/v1/notifications/" + call.toUpperCase()},
            {"GET", "/v1/health/"}, {"GET", "/v1/../v1/health"}, {"GET", "/v2/health"}, {"GET", null}};
        // The message names the method and path, so a failing assertion shows which case broke.
        for (String[] pair : allowed) assertTrue(pair[0] + " " + pair[1], NativeBridge.allowedRequest(pair[0], pair[1]));
        for (String[] pair : refused) assertFalse(pair[0] + " " + pair[1], NativeBridge.allowedRequest(pair[0], pair[1]));
    }

    @Test public void qrCodeRules() throws Exception {
        // Each entry spoils one field: the wrong type, version 2, a short fingerprint, a
        // 63-character token, an uppercase account id, a 25-character institution id, or an expiry
        // of 0.
        Object[][] malformed = {{"type", "persomes-pc-pair"}, {"version", 2}, {"fingerprint", "AB"}, {"token", "0".repeat(63)},
            {"accountId", "ABCDEF0123456789ABCDEF01"}, {"institutionId", "0".repeat(25)}, {"expiresAt", 0}};
        for (Object[] field : malformed) assertEquals(field[0].toString(), NOT_A_CODE, refused("configure", code((String) field[0], field[1])));
        String origin = new JSONObject(gateway.pairingCode()).getString("endpoint");
        // Refused endpoints: plain http, an added path, user info, a query, and a fragment.
        for (String endpoint : new String[]{origin.replace("https", "http"), origin + "/v1", origin.replace("//", "//user@"), origin + "?x=1", origin + "#top"})
            assertEquals(endpoint, "Geçit adresi geçersiz.", refused("configure", code("endpoint", endpoint)));
        // Every refusal so far was decided locally, without contacting the gateway.
        assertTrue("nothing reached the gateway", gateway.requests().isEmpty());
        // A bare trailing slash on the origin is still accepted.
        assertTrue(((JSONObject) ok("configure", code("endpoint", origin + "/"))).getBoolean("ready"));

        // A stored scan captured 301,000 ms ago is just past five minutes (300,000 ms), so
        // pairScanResult drops it and returns an empty object.
        state().put("pendingPairScan", new JSONObject().put("code", gateway.pairingCode()).put("capturedAt", System.currentTimeMillis() - 301_000));
        assertEquals("a scan over five minutes old", 0, ((JSONObject) ok("pairScanResult", "{}")).length());
    }

    @Test public void refusesAGatewayWithAnotherCertificate() throws Exception {
        String other = "0".repeat(64);
        // The gateway presents a certificate that does not match this fingerprint, so configure
        // fails and leaves no pending pairing to claim.
        assertEquals("Geçidin sertifikası değişmiş.", refused("configure", code("fingerprint", other)));
        assertEquals("Önce PCdeki eşleştirme kodunu gir.", refused("claim", "{}"));
        pair();
        // After pairing, the pinned fingerprint in the stored connection is changed to one the
        // gateway does not match.
        state().put("connection", ((JSONObject) state().get("connection")).put("fingerprint", other));
        int seen = gateway.requests().size();
        assertEquals("Geçidin sertifikası değişmiş.", refused("request", new JSONObject().put("method", "GET").put("path", "/v1/directory")));
        // Only requests logged after `seen` are checked, proving the pin check refused the request
        // before it was sent.
        assertFalse(gateway.requests().subList(seen, gateway.requests().size()).contains("GET /v1/directory"));
    }
}
