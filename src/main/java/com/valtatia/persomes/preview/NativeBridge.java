/*
 * Connects a WebView page to native Android services, the paired gateway and local storage. The
 * page calls invoke with an id, a command name and JSON; executorFor queues the work on one of
 * three single-thread executors, execute dispatches on the command name, and reply hands the
 * result back to a page callback. Every gateway call goes through request, which checks the method
 * and path against allowedRequest, pins the gateway certificate by hash, syncs a clock offset
 * once, and attaches a signed device proof. Outgoing messages are sealed into signed envelopes,
 * kept in the stored "outbox", and posted and pruned by flushPending. The instance shares
 * SecureState, the clock fields, a cached TLS factory, a chunk client and an event client across
 * threads, and close tears all of them down.
 */
package com.valtatia.persomes.preview;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instances are not reusable after close, because the three executors are shut down there and no
 * new ones are created.
 */
final class NativeBridge {
    /**
     * Default queue for commands that executorFor does not route elsewhere; being single-threaded,
     * these commands run one at a time in arrival order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds call and media commands, sealing and opening, and most requests made while a call is
     * active, so they never wait behind work queued on worker.
     */
    private final ExecutorService callWorker = Executors.newSingleThreadExecutor();
    /**
     * Used only for callNavigate and callLeave, which block on futures for up to 40 and 5 seconds,
     * so that waiting does not hold up callWorker.
     */
    private final ExecutorService navigationWorker = Executors.newSingleThreadExecutor();
    private final MainActivity activity;
    private final Context context;
    private final SecureState state;
    /**
     * Server time minus local time in milliseconds, added by now(). For example, a health
     * serverTime of 1_000_500 read at local time 1_000_000 gives 500.
     */
    private long clockOffset;
    /**
     * When true, ensureClock skips the health round trip. Configure and ensureClock set it, and
     * unlink clears it so the next signed request measures the offset again.
     */
    private boolean clockKnown;
    /**
     * Set only by close; fileChunks checks it so no new chunk client is handed out after shutdown.
     */
    private boolean closed;
    private FileChunkClient chunkClient;
    /**
     * Cached socket factory for HttpsURLConnection. It is rebuilt in request only while null or
     * when the endpoint's fingerprint differs from sslPin.
     */
    private SSLSocketFactory sslFactory;
    private String sslPin = "";
    /**
     * Package-visible OkHttp client for the event socket; events replaces it on every call, and
     * close cancels it.
     */
    OkHttpClient eventClient;
    /**
     * The first four features are always present. The optional ones are added only for capability
     * flags that are exactly true, and optBoolean reads missing keys as false. Example:
     * {"files":true,"conferenceCalls":true} gives [messages, nudge, audio, video, files,
     * conference].
     */
    static JSONArray advertisedFeatures(JSONObject capabilities) {
        JSONArray items = new JSONArray().put("messages").put("nudge").put("audio").put("video");
        if (capabilities.optBoolean("files")) items.put("files");
        if (capabilities.optBoolean("messageRemoval")) items.put("message-removal");
        if (capabilities.optBoolean("messageEditing")) items.put("message-editing");
        if (capabilities.optBoolean("conferenceCalls")) items.put("conference");
        return items;
    }

    /**
     * Only the application context is kept, so no Activity is retained through it. The activity
     * argument may be null, and several commands check for that case.
     */
    NativeBridge(MainActivity activity, Context context) throws Exception {
        this.activity = activity;
        this.context = context.getApplicationContext();
        state = SecureState.getInstance(context);
    }

    NativeBridge(MainActivity activity) throws Exception { this(activity, activity); }

    /**
     * Exact paths with narrower method sets are checked first and return at once. DELETE is
     * therefore allowed on /v1/devices/push, while GET is rejected there and is not checked
     * against the general pattern. Any other path needs GET or POST and a full match, because
     * String.matches anchors the whole string. A null path or method returns false. Example:
     * "/v1/poll?after=42" passes, but 17 digits after "after=" fails.
     */
    static boolean allowedRequest(String method, String path) {
        if ("/v1/devices/push".equals(path)) return "POST".equals(method) || "DELETE".equals(method);
        if ("/v1/devices/push/test".equals(path)) return "POST".equals(method);
        if (path != null && path.matches("/v1/calls/[a-f0-9]{32}/invite")) return "POST".equals(method);
        if (path != null && path.matches("/v1/notifications/[a-f0-9]{32}")) return "GET".equals(method);
        return Arrays.asList("GET", "POST").contains(method) && path != null && path.matches(
            "/v1/(health|capabilities|account/blocks|pair/claim|pair/result|directory|bundles|devices|devices/revoke|devices/unlink|devices/validate|devices/features|messages|poll(?:\\?after=[0-9]{1,16})?|ack|calls|calls/[a-f0-9]{32}/(?:answer|end|media)|files|files/[a-f0-9]{24}/chunks/[0-9]{1,7})"
        );
    }

    /**
     * Requires a stored connection object. It sends a signed request with the default 20-second
     * timeout.
     */
    Object perform(String method, String path, String body) throws Exception {
        Object connection = state.get("connection");
        if (!(connection instanceof JSONObject)) throw new SecurityException("Telefon eşleştirilmemiş.");
        return request((JSONObject)connection, method, path, body, true);
    }

    /**
     * Same guard as perform, but polls /v1/calls with a 5-second timeout instead of 20.
     */
    Object callStatus() throws Exception {
        Object connection = state.get("connection");
        if (!(connection instanceof JSONObject)) throw new SecurityException("Telefon eşleştirilmemiş.");
        return request((JSONObject)connection, "GET", "/v1/calls", "", true, 5000);
    }

    /**
     * When PushMessaging.ready is true, running and connected are reported as true, transport is
     * "fcm" and error is empty. Otherwise the values come from MessagingService's static flags.
     */
    JSONObject connectionStatus() throws Exception {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // A missing call channel counts as allowed below, so only a channel that exists with
        // importance lower than HIGH reports false.
        NotificationChannel callChannel = notifications.getNotificationChannel("persomes-call-alerts-v2");
        // fullScreenAllowed is true below API 34 without a check, because canUseFullScreenIntent
        // exists only from API 34. directScreenEnabled is true unless the stored value is exactly
        // Boolean.FALSE, so an unset preference reads as enabled.
        return new JSONObject()
            .put("running", MessagingService.running || PushMessaging.ready(context))
            .put("connected", MessagingService.connected || PushMessaging.ready(context))
            .put("transport", PushMessaging.ready(context) ? "fcm" : "socket")
            .put("error", PushMessaging.ready(context) ? "" : MessagingService.lastError)
            .put("notificationsAllowed", notifications.areNotificationsEnabled())
            .put(
                "callChannelAllowed",
                callChannel == null || callChannel.getImportance() >=
                                           NotificationManager.IMPORTANCE_HIGH
            )
            .put(
                "fullScreenAllowed",
                Build.VERSION.SDK_INT < 34 ||
                    notifications.canUseFullScreenIntent()
            )
            .put(
                "directScreenAllowed",
                Settings.canDrawOverlays(context)
            )
            .put(
                "directScreenEnabled",
                !Boolean.FALSE.equals(
                    state.get("directIncomingScreen")
                )
            );
    }

    // JSON string literal; control characters and unpaired surrogates are written as \\u escapes.
    static String quote(String input) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || (Character.isHighSurrogate(c) && (i + 1 >= input.length() || !Character.isLowSurrogate(input.charAt(i + 1)))) || (Character.isLowSurrogate(c) && (i == 0 || !Character.isHighSurrogate(input.charAt(i - 1))))) out.append(String.format(Locale.ROOT, "\\u%04x", (int)c));
                    else out.append(c);
            }
        }
        return out.append('"').toString();
    }

    // Serializes JSON with sorted object keys so signatures and comparisons are stable.
    static String canonical(Object value) throws Exception {
        // Java null and JSONObject.NULL both serialize as the literal null, so they compare equal
        // in canonical form.
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject)value;
            ArrayList<String> keys = new ArrayList<>();
            object.keys().forEachRemaining(keys::add);
            // Natural String order compares UTF-16 code units, so the key order does not depend on
            // locale.
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String key : keys) {
                // Length greater than 1 means at least one member already follows the opening
                // brace, so a separating comma is needed.
                if (out.length() > 1) out.append(',');
                out.append(quote(key)).append(':').append(canonical(object.get(key)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray)value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                out.append(canonical(array.get(i)));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) return quote((String)value);
        // Numbers are formatted by org.json's own routine, so equal numeric values of different
        // boxed types may still serialize differently.
        if (value instanceof Number) return JSONObject.numberToString((Number)value);
        if (value instanceof Boolean) return value.toString();
        // Any value that is not a JSON type ends serialization with a SecurityException, which
        // also aborts every caller that signs or compares the result.
        throw new SecurityException("JSON biçimi geçersiz");
    }

    /**
     * Called by the WebView on its bridge thread and returns at once. An invalid id, a null json,
     * or json longer than 1,500,000 characters is dropped silently with no reply, so the page
     * callback for that id never fires.
     */
    @JavascriptInterface
    public void invoke(String id, String command, String json) {
        if (id == null || !id.matches("[a-zA-Z0-9-]{1,80}") || json == null || json.length() > 1_500_000) return;
        // The executor is chosen from the raw json before it is parsed here, and a parse failure
        // inside the task is reported through reply(false).
        executorFor(command, json).execute(() -> {
            try {
                JSONObject input = new JSONObject(json);
                Object result = execute(command, input);
                reply(id, true, result);
            } catch (Exception error) {
                // Only SecurityException, IllegalArgumentException and IOException messages reach
                // the page, including InterruptedIOException as an IOException subclass.
                // JSONException and every other failure are replaced by a fixed generic text.
                reply(id, false, error instanceof SecurityException || error instanceof IllegalArgumentException || error instanceof IOException ? error.getMessage() : "İşlem tamamlanamadı. Tekrar deneyebilirsin.");
            }
        });
    }

    /**
     * Order matters. callNavigate and callLeave match before the "call" prefix test, which also
     * catches callRingtone and callAlertStatus. A call counts as active when activeCall holds a
     * String or the activity's call entry reports active.
     */
    private ExecutorService executorFor(String command, String json) {
        if (command.equals("callNavigate") || command.equals("callLeave")) return navigationWorker;
        if (command.startsWith("call") || command.equals("mediaStart") || command.equals("mediaStop") || command.equals("seal") || command.equals("open")) return callWorker;
        boolean callActive = state.get("activeCall") instanceof String || (activity != null && activity.callEntry() != null && activity.callEntry().active());
        if (command.equals("request")) try {
            String path = new JSONObject(json).optString("path");
            // Paths under /v1/calls always go to callWorker. During a call every other request
            // does too, except the three listed lookups. Example: POST /v1/messages goes to
            // callWorker during a call and to worker otherwise. Unparsable json falls through
            // without an error.
            if (path.startsWith("/v1/calls") || (callActive && !Arrays.asList("/v1/directory", "/v1/capabilities", "/v1/devices/features").contains(path))) return callWorker;
        } catch (JSONException ignored) {
        }
        // During a call, cache writes, archiving, info, ring and audio routing also move to
        // callWorker, so their order relative to call commands is kept.
        if (callActive && Arrays.asList("cache", "archiveMessages", "info", "ring", "audioRoute").contains(command)) return callWorker;
        return worker;
    }

    /**
     * Posts to the UI thread before calling activity.evaluate. The response is embedded as a JSON
     * literal in the script argument, with a null data value sent as JSON null. Any failure here
     * is swallowed, leaving that page callback unanswered.
     */
    private void reply(String id, boolean ok, Object data) {
        activity.runOnUiThread(() -> {
            try {
                JSONObject response = new JSONObject().put("id", id).put("ok", ok).put("value", data == null ? JSONObject.NULL : data);
                activity.evaluate("window.__persomesNativeResult(" + response + ")");
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Runs a command on the caller's thread and propagates its exceptions, with none of invoke's
     * id or size checks and no executor routing.
     */
    Object runCommand(String command, JSONObject input) throws Exception {
        return execute(command, input);
    }

    private Object execute(String command, JSONObject input) throws Exception {
        switch (command) {
            case "scanPairCode":
                if (activity == null) throw new SecurityException("QR tarama uygulama ekranından başlatılabilir.");
                // Only starts the scanner on the UI thread and returns true. The scanned code is
                // collected later through pairScanResult.
                activity.runOnUiThread(activity::beginPairScan);
                return true;
            case "pairScanResult": {
                Object pending = state.get("pendingPairScan");
                // The pending scan is cleared before it is checked, so each scan can be read once.
                // Stale or malformed entries are also discarded.
                state.put("pendingPairScan", JSONObject.NULL);
                if (!(pending instanceof JSONObject)) return new JSONObject();
                JSONObject scan = (JSONObject)pending;
                // A scan older than 300,000 ms (five minutes) yields an empty object. A missing
                // capturedAt defaults to 0, which always counts as stale.
                if (System.currentTimeMillis() - scan.optLong("capturedAt", 0) > 300_000) return new JSONObject();
                return scan;
            }
            case "updateStatus":
                return AppUpdater.get(context).status();
            case "updateCheck":
                return AppUpdater.get(context).check(input.optBoolean("force"));
            case "updateDownload":
                return AppUpdater.get(context).download();
            case "updateCancel":
                return AppUpdater.get(context).cancel();
            case "updateLater":
                return AppUpdater.get(context).dismiss();
            case "updateInstall": {
                AppUpdater updater = AppUpdater.get(context);
                // The install starts later on the UI thread, so the returned status is read before
                // the install runs.
                activity.runOnUiThread(() -> updater.install(activity));
                return updater.status();
            }
            case "info":
                // Gathers diagnostic state for the page in one object. callEntry is an empty
                // object when there is no activity or no entry.
                return new JSONObject()
                    .put("native", true)
                    .put("preview", true)
                    .put("version", "0.4.29-preview")
                    .put("connection", connectionStatus())
                    .put("identity", state.identity())
                    .put("binding", state.get("binding"))
                    .put("cache", state.get("viewState"))
                    .put("lastCallTrace", state.get("lastCallTrace"))
                    .put("clockOffset", clockOffset)
                    .put("clockSynchronized", clockKnown)
                    .put("callEntry", activity == null || activity.callEntry() == null ? new JSONObject() : activity.callEntry().snapshot());
            case "filePick": {
                String peer = input.getString("peer");
                activity.runOnUiThread(() -> activity.pickFile(peer));
                return true;
            }
            case "saveCallTrace": {
                JSONObject trace = input.getJSONObject("value");
                // A trace is kept only if its type equals the expected marker, its format is 1,
                // and its canonical form is at most 16,000 characters. It replaces any earlier
                // trace.
                if (!"persomes-call-startup".equals(trace.optString("type")) || trace.optInt("format") != 1 || canonical(trace).length() > 16_000)
                    throw new SecurityException("Arama raporu geçersiz.");
                state.put("lastCallTrace", trace);
                return true;
            }
            case "copyText": {
                String text = input.getString("text");
                // Limits clipboard text to 32,768 characters.
                if (text.length() > 32_768) throw new SecurityException("Kopyalanacak metin çok büyük.");
                ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("PersoMes", text));
                return true;
            }
            case "galleryPick": {
                String peer = input.getString("peer");
                activity.runOnUiThread(() -> activity.pickGallery(peer, input.optBoolean("original", false)));
                return true;
            }
            case "cameraCapture": {
                String peer = input.getString("peer");
                boolean original = input.optBoolean("original", false);
                activity.runOnUiThread(() -> activity.capturePhoto(peer, original));
                return true;
            }
            case "albumSave": {
                String peer = input.getString("peer");
                JSONArray ids = input.getJSONArray("messageIds");
                // The album must contain 1 to 100 ids. Each id's stored message and file record
                // are checked on this thread before the list goes to the UI, and any failure
                // rejects the whole album.
                if (ids.length() == 0 || ids.length() > 100) throw new SecurityException("Albüm geçersiz.");
                ArrayList<String> messageIds = new ArrayList<>();
                for (int index = 0; index < ids.length(); index++) {
                    String messageId = ids.getString(index);
                    JSONObject message = FileTransfers.get(context).history().message(peer, messageId);
                    FileCrypto.validate(message.getJSONObject("file"));
                    messageIds.add(messageId);
                }
                activity.runOnUiThread(() -> activity.saveAlbum(peer, messageIds));
                return true;
            }
            case "mediaPreview":
                return MediaCache.get(context).request(input.getString("peer"), input.getString("messageId"), input.optBoolean("full"), input.optBoolean("retry"));
            case "accountBlocks":
                return new JSONObject().put("ids", AccountBlocks.sync(context, this));
            case "filesStatus":
                return FileTransfers.get(context).status();
            case "fileCancel":
                FileTransfers.get(context).cancel(input.getString("id"));
                return true;
            case "fileOpen": {
                String id = input.getString("id");
                activity.runOnUiThread(() -> {
                    // Because the command has already returned true, an open failure is shown to
                    // the user as a toast instead of reaching the page as an error.
                    try { FileTransfers.get(context).open(activity, id); } catch (Exception ignored) { Toast.makeText(activity, "Dosya açılamadı. Android dosya yöneticisinden deneyebilirsiniz.", Toast.LENGTH_LONG).show(); }
                });
                return true;
            }
            case "fileSave": {
                String peer = input.getString("peer");
                String messageId = input.getString("messageId");
                // The message and its file record are looked up and validated off the UI thread.
                // Only the file object is passed to saveFile.
                JSONObject message = FileTransfers.get(context).history().message(peer, messageId);
                FileCrypto.validate(message.getJSONObject("file"));
                activity.runOnUiThread(() -> activity.saveFile(peer, messageId, message.optJSONObject("file")));
                return true;
            }
            case "historyPeers":
                return FileTransfers.get(context).history().peers();
            case "historyRestore":
                // The ids of transfers still in progress are passed along with the peer to the
                // restore query.
                return FileTransfers.get(context).history().recent(input.getString("peer"), FileTransfers.get(context).activeMessageIds());
            case "archiveMessages": {
                JSONObject value = input.getJSONObject("value");
                // The size limit applies to the canonical form and is thrown as an IOException, so
                // its message reaches the page.
                if (canonical(value).length() > 1_500_000) throw new IOException("Yerel mesaj kaydı çok büyük.");
                return FileTransfers.get(context).history().archive(value);
            }
            case "historyPage":
                return FileTransfers.get(context).history().page(input.getString("peer"), input.optLong("before"), input.optString("beforeId", ""));
            case "chatHide": {
                String messageId = input.getString("messageId");
                FileTransfers transfers = FileTransfers.get(context);
                // Refuses to hide a message whose file transfer is still running. The same active
                // ids are also passed to hide.
                if (transfers.activeMessageIds().contains(messageId)) throw new IOException("Aktarımı devam eden dosya kaldırılamaz.");
                transfers.history().hide(input.getString("peer"), Arrays.asList(messageId), transfers.activeMessageIds());
                return true;
            }
            case "chatClear":
                return FileTransfers.get(context).history().clear(input.getString("peer"), FileTransfers.get(context).activeMessageIds());
            case "flushMessages":
                return flushPending();
            case "readVisible":
                // True only when an activity exists, MessagingService marks the app visible, and
                // the window has focus.
                return activity != null && MessagingService.visible && activity.hasWindowFocus();
            // The order of steps matters. The QR is validated, and pairing to a different account
            // is refused while a binding exists. Then an unsigned health check needs no device
            // proof, and the clock offset is set before now() judges expiry. Example: expiresAt
            // 10_000, local time 9_000 and offset 2_000 give now() 11_000, so the code counts as
            // expired.
            case "configure": {
                JSONObject qr = input.getJSONObject("qr");
                PairingQr.validate(qr);
                Object current = state.get("binding");
                // The binding stores its payload as a JSON string, so the string is parsed before
                // its accountId is compared with the QR.
                if (current instanceof JSONObject && !new JSONObject(((JSONObject)current).getString("payload")).optString("accountId").equals(qr.getString("accountId")))
                    throw new SecurityException("Başka bir hesap için önce mevcut eşleşmeyi kaldırmalısın.");
                JSONObject health = (JSONObject)request(qr, "GET", "/v1/health", "", false);
                if (!"companion-v1".equals(health.optString("protocol"))) throw new IOException("Bu geçitte mobil destek henüz etkin değil.");
                clockOffset = health.optLong("serverTime", System.currentTimeMillis()) - System.currentTimeMillis();
                clockKnown = true;
                if (qr.getLong("expiresAt") < now()) throw new SecurityException("Eşleştirme kodunun süresi dolmuş.");
                // The pairing identity is prepared before the QR is stored, and claim later reads
                // both back.
                state.preparePairingIdentity();
                state.put("qr", qr);
                return new JSONObject().put("ready", true);
            }
            case "resetPair":
                // Clears only the pairing attempt. An existing binding and connection stay in
                // place.
                state.putAll(new JSONObject()
                    .put("qr", JSONObject.NULL)
                    .put("pendingPairScan", JSONObject.NULL)
                    .put("pairIdentityPrepared", false));
                return true;
            case "claim": {
                // Needs a QR saved by configure. The request is unsigned, and possession of the
                // device key is shown by signing a prefixed string of the token plus the canonical
                // identity, which carries a device name made from manufacturer and model.
                JSONObject config = qr();
                JSONObject self = state.identity().put("name", Build.MANUFACTURER + " " + Build.MODEL);
                String signature = state.sign("persomes-mobile-claim-v1:" + config.getString("token") + ":" + canonical(self));
                return request(config, "POST", "/v1/pair/claim", canonical(new JSONObject().put("token", config.getString("token")).put("device", self).put("signature", signature)), false);
            }
            case "pairResult": {
                JSONObject config = qr();
                // Polls the pairing outcome, signing a prefixed token string instead of a device
                // proof header.
                return request(config, "POST", "/v1/pair/result", canonical(new JSONObject().put("token", config.getString("token")).put("signature", state.sign("persomes-mobile-pair-result-v1:" + config.getString("token")))), false);
            }
            case "completePair": {
                JSONObject binding = input.getJSONObject("binding");
                JSONObject payload = new JSONObject(binding.getString("payload"));
                JSONObject config = qr();
                JSONObject self = state.identity();
                // Accepts the binding only if its payload names the QR's account and institution
                // plus this device's id and both public keys. The first 24 characters of the hash
                // of the binding's signingKey must also equal the accountId.
                if (!payload.getString("accountId").equals(config.getString("accountId")) || !payload.getString("institutionId").equals(config.getString("institutionId")) || !payload.getString("deviceId").equals(self.getString("deviceId")) || !payload.getString("signingKey").equals(self.getString("signingKey")) || !payload.getString("encryptionKey").equals(self.getString("encryptionKey")) || !CryptoCore.hash(CryptoCore.bytes(binding.getString("signingKey"))).substring(0, 24).equals(config.getString("accountId")))
                    throw new SecurityException("Eşleşme bu telefon/hesap için değil.");
                // Messaging is stopped before state is replaced and restarted on the UI thread
                // afterward. The connection keeps only endpoint, fingerprint and institutionId
                // from the QR, and the outbox, cursor and cache are reset.
                activity.stopMessaging();
                state.putAll(new JSONObject()
                    .put("connection", new JSONObject().put("endpoint", config.getString("endpoint")).put("fingerprint", config.getString("fingerprint")).put("institutionId", config.getString("institutionId")))
                    .put("binding", binding)
                    .put("qr", JSONObject.NULL)
                    .put("viewState", JSONObject.NULL)
                    .put("lastCallTrace", JSONObject.NULL)
                    .put("notificationCursor", 0)
                    .put("outbox", new JSONObject())
                    .put("backgroundEnabled", true));
                activity.runOnUiThread(activity::startMessaging);
                return new JSONObject().put("paired", true);
            }
            case "request": {
                Object connection = state.get("connection");
                if (!(connection instanceof JSONObject)) throw new SecurityException("Önce PC hesabınla eşleştirmelisin.");
                // The page picks the method, path and body, but request still applies
                // allowedRequest and the body size limit.
                return request((JSONObject)connection, input.getString("method"), input.getString("path"), input.optString("body", ""), true);
            }
            case "seal":
                return seal(input.getJSONArray("recipients"), input.getJSONObject("payload"));
            case "sendMessage": {
                JSONObject payload = input.getJSONObject("payload");
                JSONArray memberIds = payload.optJSONArray("memberIds");
                // Refuses to send if any member id in the payload is blocked. A payload without
                // memberIds skips this check.
                if (memberIds != null) for (int index = 0; index < memberIds.length(); index++) if (AccountBlocks.blocked(context, memberIds.getString(index))) throw new SecurityException("Bu personeli engellediniz.");
                String id = payload.getString("id");
                // Only four message kinds are accepted. The id must be 1 to 50 characters from
                // letters, digits, '_' and '-'.
                if (!Arrays.asList("message", "message-edit", "message-remove", "message-read").contains(payload.optString("kind")) || !id.matches("[a-zA-Z0-9_-]{1,50}")) throw new SecurityException("Mesaj kimliği geçersiz.");
                // The lock on state guards the read-modify-write of the outbox, together with the
                // removal step in flushPending.
                synchronized (state) {
                    Object current = state.get("outbox");
                    JSONObject pending = current instanceof JSONObject ? (JSONObject)current : new JSONObject();
                    JSONObject existing = pending.optJSONObject(id);
                    if (existing == null) {
                        // A new id is refused once 100 entries are pending. It is sealed once, and
                        // the envelope is stored next to its payload.
                        if (pending.length() >= 100) throw new IOException("Bekleyen mesaj sınırı doldu.");
                        pending.put(id, new JSONObject().put("payload", payload).put("envelope", seal(input.getJSONArray("recipients"), payload)));
                        state.put("outbox", pending);
                    } else {
                        // Resending an id with the same canonical payload keeps the stored
                        // envelope instead of sealing a new one. A different payload under that id
                        // is rejected.
                        if (!canonical(existing.getJSONObject("payload")).equals(canonical(payload))) throw new SecurityException("Bekleyen mesajın içeriği değişmiş.");
                    }
                }
                // Every pending entry is flushed, not only this one, so earlier failed sends are
                // retried here.
                return flushPending();
            }
            case "open":
                return open(input.getJSONObject("envelope"));
            case "cache": {
                Object value = input.get("value");
                // The size check runs before the type check, so an oversized non-object fails with
                // IOException instead of SecurityException.
                if (canonical(value).length() > 1_500_000) throw new IOException("Yerel önbellek sınırı doldu.");
                if (!(value instanceof JSONObject)) throw new SecurityException("Önbellek geçersiz.");
                // Merge, archive and store happen under ViewCache.LOCK so concurrent cache writes
                // cannot interleave. The full merged view is archived to history, and only the
                // bounded copy is stored and returned.
                synchronized (ViewCache.LOCK) {
                    LocalHistory history = FileTransfers.get(context).history();
                    Object current = state.get("viewState");
                    JSONObject merged = ViewCache.merge(current instanceof JSONObject ? (JSONObject)current : null, (JSONObject)value, history.owner());
                    history.archive(merged);
                    JSONObject bounded = ViewCache.bound(merged);
                    state.put("viewState", bounded);
                    return bounded;
                }
            }
            case "callAlertStatus": {
                JSONObject status = connectionStatus();
                AudioManager audio = context.getSystemService(AudioManager.class);
                // Adds ringer and do-not-disturb values to connectionStatus. ringerMode,
                // ringVolume and interruptionFilter are raw AudioManager and NotificationManager
                // integers.
                return status
                    .put("report", CallAlertDiagnostics.read(context))
                    .put("foreground", MessagingService.visible)
                    .put("ringtoneEnabled", !Boolean.FALSE.equals(state.get("callRingtoneEnabled")))
                    .put("ringerMode", audio.getRingerMode())
                    .put("ringVolume", audio.getStreamVolume(AudioManager.STREAM_RING))
                    .put("interruptionFilter", context.getSystemService(NotificationManager.class).getCurrentInterruptionFilter());
            }
            case "testBackgroundCall":
                activity.runOnUiThread(activity::testBackgroundCall);
                return true;
            case "callRingtone":
                // The ringtone preference defaults to enabled. Turning it off also stops any sound
                // now playing.
                state.put("callRingtoneEnabled", input.optBoolean("enabled", true));
                if (!input.optBoolean("enabled", true)) IncomingCallSound.stop(null);
                return true;
            case "incomingScreenSettings":
                activity.runOnUiThread(activity::incomingScreenSettings);
                return true;
            case "notificationSettings":
                activity.runOnUiThread(activity::openNotificationSettings);
                return true;
            case "connectionStart":
                // backgroundEnabled is saved before messaging starts, and connectionStop saves
                // false before stopping on this worker thread.
                state.put("backgroundEnabled", true);
                activity.runOnUiThread(activity::startMessaging);
                return connectionStatus();
            case "connectionStop":
                state.put("backgroundEnabled", false);
                activity.stopMessaging();
                return connectionStatus();
            case "unlink": {
                // Messaging stops first. The server unlink is attempted, but any failure is
                // ignored, so the local reset always runs.
                activity.stopMessaging();
                try {
                    Object current = state.get("connection");
                    if (current instanceof JSONObject) request((JSONObject)current, "POST", "/v1/devices/unlink", "{}", true);
                } catch (Exception ignored) {
                }
                // clockKnown is cleared so the next pairing measures the clock offset again.
                // Transfers are cancelled before the stored binding, connection, outbox and call
                // state are cleared.
                clockKnown = false;
                FileTransfers.get(context).cancelAll();
                state.putAll(new JSONObject()
                    .put("binding", JSONObject.NULL)
                    .put("pairIdentityPrepared", false)
                    .put("pushBinding", JSONObject.NULL)
                    .put("pushRegistered", false)
                    .put("pendingCallHistory", JSONObject.NULL)
                    .put("pendingChat", JSONObject.NULL)
                    .put("connection", JSONObject.NULL)
                    .put("qr", JSONObject.NULL)
                    .put("viewState", JSONObject.NULL)
                    .put("lastCallTrace", JSONObject.NULL)
                    .put("notificationCursor", 0)
                    .put("outbox", new JSONObject())
                    .put("backgroundEnabled", false)
                    .put("pendingCall", JSONObject.NULL)
                    .put("pendingAnswer", JSONObject.NULL));
                PhoneAlerts.cancelAll(context);
                return true;
            }
            case "mediaStart": {
                String callId = input.optString("callId", "");
                // callId is optional, but when present it must be 32 lowercase hex characters.
                // Storing it as activeCall is what makes executorFor route later work to
                // callWorker.
                if (!callId.isEmpty() && !callId.matches("[a-f0-9]{32}")) throw new SecurityException("Görüşme kimliği geçersiz.");
                if (!callId.isEmpty()) state.put("activeCall", callId);
                activity.runOnUiThread(() -> activity.startCall(input.optBoolean("video")));
                return true;
            }
            case "mediaStop":
                // Clearing activeCall returns later requests to worker, unless the activity's call
                // entry still reports active.
                state.put("activeCall", JSONObject.NULL);
                activity.runOnUiThread(activity::stopCall);
                return true;
            case "haptic":
                PhoneAlerts.haptic(context, input.optString("id"));
                return true;
            case "navigationAction": {
                // A pending call-history request is consumed first. It yields the calls tab only
                // when its owner matches the bound account; otherwise control falls through to the
                // chat check.
                Object pendingCalls = state.get("pendingCallHistory");
                Object binding = state.get("binding");
                if (pendingCalls instanceof JSONObject) {
                    state.put("pendingCallHistory", JSONObject.NULL);
                    if (binding instanceof JSONObject && new JSONObject(((JSONObject)binding).getString("payload")).optString("accountId").equals(((JSONObject)pendingCalls).optString("owner"))) return new JSONObject().put("tab", "calls");
                }
                Object pending = state.get("pendingChat");
                if (pending != null && pending != JSONObject.NULL) state.put("pendingChat", JSONObject.NULL);
                Object current = state.get("binding");
                // A pending chat is cleared whenever present, but its accountId is returned only
                // when its owner matches the current binding. Otherwise the result is an empty
                // object.
                if (!(pending instanceof JSONObject) || !(current instanceof JSONObject) || !new JSONObject(((JSONObject)current).getString("payload")).optString("accountId").equals(((JSONObject)pending).optString("owner"))) return new JSONObject();
                return new JSONObject().put("accountId", ((JSONObject)pending).optString("accountId"));
            }
            case "callEntry":
                return activity.callEntry() == null ? new JSONObject() : activity.callEntry().snapshot();
            case "callPresented": {
                String id = input.getString("callId");
                activity.runOnUiThread(() -> {
                    if (activity.callEntry() != null) activity.callEntry().presented(id);
                });
                return true;
            }
            case "callNavigate":
                // Returns true when there is no call entry. Otherwise it blocks navigationWorker
                // for up to 40 seconds, and a timeout surfaces to the page as the generic error.
                return activity.callEntry() == null || activity.callEntry().navigate().get(40, java.util.concurrent.TimeUnit.SECONDS);
            case "callLeave":
                // Same pattern as callNavigate, but the leave future has only 5 seconds.
                return activity.callEntry() == null || activity.callEntry().leave(input.optString("callId")).get(5, java.util.concurrent.TimeUnit.SECONDS);
            case "callAction":
                // Under the state lock, the stored answer is handed out once, and only to the
                // caller naming the same callId. Any mismatch returns an empty object and leaves
                // the stored answer in place.
                synchronized (state) {
                    Object pending = state.get("pendingAnswer");
                    String requested = input.optString("callId");
                    if (!(pending instanceof String) || !pending.equals(requested)) return new JSONObject();
                    state.put("pendingAnswer", JSONObject.NULL);
                    return new JSONObject().put("answer", pending);
                }
            case "audioRoute":
                AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                // The speaker is switched on only for an explicit true; a missing "speaker" key
                // turns it off.
                audio.setSpeakerphoneOn(input.optBoolean("speaker"));
                return true;
            case "ring":
                // The kind defaults to "incoming" when the page omits it.
                activity.runOnUiThread(() -> activity.ring(input.optBoolean("playing"), input.optString("kind", "incoming")));
                return true;
            default:
                // An unknown command raises SecurityException, so its message is passed back to
                // the page.
                throw new SecurityException("Bu mobil işlem desteklenmiyor.");
        }
    }

    /**
     * Returns the QR saved by configure and fails for claim, pairResult and completePair until one
     * exists.
     */
    private JSONObject qr() throws Exception {
        Object value = state.get("qr");
        if (!(value instanceof JSONObject)) throw new SecurityException("Önce PCdeki eşleştirme kodunu gir.");
        return (JSONObject)value;
    }

    /**
     * The outbox is read without the lock, and ids are snapshotted so later changes do not affect
     * this loop. A failed POST throws and ends the flush, leaving that entry and all later ones
     * for the next flush, while entries already sent are removed.
     */
    JSONObject flushPending() throws Exception {
        JSONArray sent = new JSONArray();
        Object current = state.get("outbox");
        JSONObject pending = current instanceof JSONObject ? (JSONObject)current : new JSONObject();
        ArrayList<String> ids = new ArrayList<>();
        pending.keys().forEachRemaining(ids::add);
        for (String id : ids) {
            JSONObject item = pending.getJSONObject(id);
            perform("POST", "/v1/messages", canonical(new JSONObject().put("envelope", item.getJSONObject("envelope"))));
            // Only plain messages are marked sent in local history. Edits, removals and read
            // markers are only posted.
            if ("message".equals(item.getJSONObject("payload").optString("kind")))
                FileTransfers.get(context).history().markSent(item.getJSONObject("payload"));
            synchronized (state) {
                Object latest = state.get("outbox");
                JSONObject updated = latest instanceof JSONObject ? (JSONObject)latest : new JSONObject();
                // An entry is removed only if the outbox still holds an identical item, compared
                // canonically. A network send in progress therefore never removes an entry that
                // was replaced meanwhile.
                if (updated.has(id) && canonical(updated.get(id)).equals(canonical(item))) {
                    updated.remove(id);
                    state.put("outbox", updated);
                }
            }
            sent.put(id);
        }
        return new JSONObject().put("sent", sent);
    }

    long serverNow() { return now(); }

    /**
     * Estimated server time: local time plus the offset from the last health check, or local time
     * alone before any check.
     */
    private long now() { return System.currentTimeMillis() + clockOffset; }

    private Object request(JSONObject endpoint, String method, String path, String body, boolean signed) throws Exception {
        // Default timeout of 20,000 ms.
        return request(endpoint, method, path, body, signed, 20_000);
    }

    private Object request(JSONObject endpoint, String method, String path, String body, boolean signed, int timeoutMilliseconds) throws Exception {
        // Body length is counted in characters, up to 1,100,000. A rejected path or body fails
        // before any network or clock work.
        if (!allowedRequest(method, path) || body.length() > 1_100_000) throw new SecurityException("Mobil istek yolu geçersiz.");
        // Signed requests may first make an unsigned /v1/health call through this same method.
        if (signed) ensureClock(endpoint, timeoutMilliseconds);
        Object activeBinding = signed ? state.get("binding") : null;
        // The binding payload is captured before the request and passed to MissedCalls, so the
        // response is attributed to the account bound when the request started.
        String activeOwner = activeBinding instanceof JSONObject ? ((JSONObject)activeBinding).optString("payload") : null;
        // Chunk transfers use the shared FileChunkClient, which gets the server-adjusted time
        // instead of the HTTP path below.
        if (signed && path.matches("/v1/files/[a-f0-9]{24}/chunks/[0-9]{1,7}")) return fileChunks(endpoint).request(method, path, body, now());
        URI origin = new URI(endpoint.getString("endpoint"));
        String expected = endpoint.getString("fingerprint");
        // The TLS context is rebuilt only on the first use or when the fingerprint changes, so
        // requests to the same gateway reuse one factory.
        if (sslFactory == null || !expected.equals(sslPin)) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            // The gateway certificate is trusted only when its hash matches the paired fingerprint.
            ssl.init(null, new TrustManager[]{new X509TrustManager() {
                // Client certificates are refused, and the server certificate must also be within
                // its validity dates. Any other error during the check is wrapped as a
                // CertificateException.
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException("Client not supported"); }
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        if (chain.length == 0 || !CryptoCore.hash(chain[0].getEncoded()).equals(expected)) throw new CertificateException("Geçidin sertifikası değişmiş.");
                        chain[0].checkValidity();
                    } catch (CertificateException error) {
                        throw error;
                    } catch (Exception error) {
                        throw new CertificateException(error);
                    }
                }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            sslFactory = ssl.getSocketFactory();
            sslPin = expected;
        }
        // Only the scheme and raw authority of the stored endpoint are used, so any path in the
        // endpoint is ignored and the checked path is appended.
        HttpsURLConnection connection = (HttpsURLConnection)new URL(origin.getScheme() + "://" + origin.getRawAuthority() + path).openConnection();
        connection.setSSLSocketFactory(sslFactory);
        // The TLS hostname must equal the endpoint host, ignoring case.
        connection.setHostnameVerifier((name, session) -> name.equalsIgnoreCase(origin.getHost()));
        // Redirects are not followed, and a 3xx status is turned into a SecurityException below.
        connection.setInstanceFollowRedirects(false);
        // The connect timeout is capped at 12 seconds while the read timeout uses the full value.
        // Example: 20,000 gives connect 12,000 and read 20,000, while 5,000 gives 5,000 for both.
        connection.setConnectTimeout(Math.min(12_000, timeoutMilliseconds));
        connection.setReadTimeout(timeoutMilliseconds);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (signed) {
                // The proof binds the device, method, path, body hash, server-adjusted time and a
                // 16-byte random nonce.
                JSONObject proof = new JSONObject().put("deviceId", state.identity().getString("deviceId")).put("method", method).put("path", path).put("bodyHash", CryptoCore.hash(CryptoCore.bytes(body))).put("at", now()).put("nonce", CryptoCore.hex(CryptoCore.random(16)));
                // The signature covers the canonical proof before the signature field is added.
                // The header then carries base64 of the proof including its signature.
                proof.put("signature", state.sign(canonical(proof)));
                connection.setRequestProperty("X-Persomes-Proof", CryptoCore.b64(CryptoCore.bytes(proof.toString())));
            }
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Only POST writes a body, so GET bodies are hashed into the proof but never sent.
                try (java.io.OutputStream output = connection.getOutputStream()) { output.write(CryptoCore.bytes(body)); }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) throw new SecurityException("Geçit başka bir adrese yönlendiremez.");
            // 4xx and 5xx use the error stream, which can be null; that case becomes an
            // IOException.
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) throw new IOException("Geçit yanıt vermedi.");
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                received.write(chunk, 0, read);
                // The response is limited to 1,500,000 bytes, checked after each 8 KiB chunk.
                if (received.size() > 1_500_000) throw new IOException("Geçit yanıtı çok büyük.");
            }
            String text = received.toString("UTF-8");
            Object value;
            try {
                // Any JSON value is accepted, including arrays and bare strings. Unparsable text
                // raises the same IOException as a protocol mismatch.
                value = new JSONTokener(text).nextValue();
            } catch (Exception malformed) {
                throw new IOException("Bu geçitte mobil destek henüz etkin değil.");
            }
            // For error statuses, the gateway's "error" text is used when the body is an object,
            // otherwise a fixed message.
            if (status >= 400) throw new IOException(value instanceof JSONObject ? ((JSONObject)value).optString("error", "Mobil bağlantı kurulamadı.") : "Mobil bağlantı kurulamadı.");
            if (signed && "GET".equals(method)) try {
                // Signed GET responses are also passed to missed-call handling. Failures there are
                // recorded in diagnostics and never fail the request.
                MissedCalls.response(context, path, value, now(), activeOwner);
            } catch (Exception error) {
                CallAlertDiagnostics.error(context, "missed-call", error);
            }
            return value;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Synchronized on this, so signed requests from all three executors wait for a single health
     * check instead of each making their own.
     */
    private synchronized void ensureClock(JSONObject endpoint, int timeoutMilliseconds) throws Exception {
        if (clockKnown) return;
        JSONObject health = (JSONObject)request(endpoint, "GET", "/v1/health", "", false, timeoutMilliseconds);
        if (!"companion-v1".equals(health.optString("protocol"))) throw new IOException("Bu geçitte mobil destek etkin değil.");
        // A missing serverTime gives an offset of about zero, but clockKnown still becomes true.
        clockOffset = health.optLong("serverTime", System.currentTimeMillis()) - System.currentTimeMillis();
        clockKnown = true;
    }

    /**
     * Shares the instance lock with ensureClock and close. The client is reused while the endpoint
     * and fingerprint are unchanged; otherwise the old one is closed and replaced. After close
     * this throws InterruptedIOException, whose message the page receives.
     */
    private synchronized FileChunkClient fileChunks(JSONObject endpoint) throws Exception {
        if (closed) throw new InterruptedIOException("Aktarım kapatıldı.");
        String configuration = endpoint.getString("endpoint") + "\n" + endpoint.getString("fingerprint");
        if (chunkClient == null || !configuration.equals(chunkClient.configuration)) {
            if (chunkClient != null) chunkClient.close();
            chunkClient = new FileChunkClient(endpoint, state);
        }
        return chunkClient;
    }

    /**
     * Requires a stored connection. It fetches capabilities and posts the advertised features,
     * both signed, before opening the socket, so a gateway failure there prevents the connection.
     */
    WebSocket events(WebSocketListener listener) throws Exception {
        Object stored = state.get("connection");
        if (!(stored instanceof JSONObject)) throw new SecurityException("Telefon eşleştirilmemiş.");
        JSONObject endpoint = (JSONObject)stored;
        JSONObject gatewayCapabilities = (JSONObject)perform("GET", "/v1/capabilities", "");
        JSONArray advertised = advertisedFeatures(gatewayCapabilities);
        perform("POST", "/v1/devices/features", canonical(new JSONObject().put("features", advertised)));
        URI origin = new URI(endpoint.getString("endpoint"));
        String expected = endpoint.getString("fingerprint");
        // Applies the same fingerprint-and-validity check as request, built fresh for each socket
        // instead of using the cached sslFactory.
        X509TrustManager trust = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException(); }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try { if (chain.length == 0 || !CryptoCore.hash(chain[0].getEncoded()).equals(expected)) throw new CertificateException("Geçit sertifikası eşleşmedi."); chain[0].checkValidity(); }
                catch (CertificateException e) { throw e; } catch (Exception e) { throw new CertificateException(e); }
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(null, new TrustManager[]{trust}, null);
        // The previous client's calls are cancelled, its pool evicted and its executor shut down,
        // so an earlier socket does not outlive the new one.
        if (eventClient != null) {
            eventClient.dispatcher().cancelAll();
            eventClient.connectionPool().evictAll();
            eventClient.dispatcher().executorService().shutdown();
        }
        // Read timeout 0 disables read timeouts on the long-lived socket, while the 10-second ping
        // keeps it active and lets a lost link fail.
        eventClient = new OkHttpClient.Builder().sslSocketFactory(ssl.getSocketFactory(), trust)
            .hostnameVerifier((host, session) -> host.equalsIgnoreCase(origin.getHost())).followRedirects(false).followSslRedirects(false)
            .connectTimeout(12, java.util.concurrent.TimeUnit.SECONDS).readTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS)
            .pingInterval(10, java.util.concurrent.TimeUnit.SECONDS).build();
        // The same proof format as request, for GET /v1/connect with the hash of an empty body.
        JSONObject proof = new JSONObject().put("deviceId", state.identity().getString("deviceId")).put("method", "GET").put("path", "/v1/connect").put("bodyHash", CryptoCore.hash(CryptoCore.bytes(""))).put("at", now()).put("nonce", CryptoCore.hex(CryptoCore.random(16)));
        proof.put("signature", state.sign(canonical(proof)));
        // The scheme is always wss, whatever scheme the endpoint uses.
        return eventClient.newWebSocket(new okhttp3.Request.Builder().url("wss://" + origin.getRawAuthority() + "/v1/connect")
            .header("X-Persomes-Proof", CryptoCore.b64(CryptoCore.bytes(proof.toString()))).build(), listener);
    }

    /**
     * Each call draws a fresh 12-byte IV. The id is passed to CryptoCore.encrypt, and decrypted
     * must receive the same id.
     */
    private JSONObject encrypted(byte[] plaintext, byte[] key, String id) throws Exception {
        byte[] iv = CryptoCore.random(12);
        return new JSONObject().put("iv", CryptoCore.b64(iv)).put("data", CryptoCore.b64(CryptoCore.encrypt(plaintext, key, iv, id)));
    }

    /**
     * Reverses encrypted, decoding data and iv from base64, and needs the same key and id used
     * when encrypting.
     */
    private byte[] decrypted(JSONObject input, byte[] key, String id) throws Exception {
        return CryptoCore.decrypt(CryptoCore.un64(input.getString("data")), key, CryptoCore.un64(input.getString("iv")), id);
    }

    private JSONObject seal(JSONArray recipients, JSONObject payload) throws Exception {
        // Limits are 1 to 256 recipients and a canonical payload of at most 200,000 characters.
        // Sealing also requires a stored binding, which is embedded in the envelope.
        if (recipients.length() == 0 || recipients.length() > 256 || canonical(payload).length() > 200_000) throw new SecurityException("Alıcı veya içerik sınırı aşıldı.");
        Object binding = state.get("binding");
        if (!(binding instanceof JSONObject)) throw new SecurityException("Telefon eşleşmemiş.");
        // One 16-byte id, one 32-byte content key and one ephemeral key pair serve the whole
        // envelope, for every recipient.
        String id = CryptoCore.hex(CryptoCore.random(16));
        byte[] key = CryptoCore.random(32);
        KeyPair ephemeral = CryptoCore.generate();
        JSONObject wrapped = new JSONObject();
        for (int index = 0; index < recipients.length(); index++) {
            JSONObject recipient = recipients.getJSONObject(index);
            String deviceId = recipient.getString("deviceId");
            if (!deviceId.matches("[a-f0-9]{24}")) throw new SecurityException("Alıcı geçersiz.");
            // Each recipient's copy of the content key is encrypted under a key from the ephemeral
            // private key and the recipient's public key, with a label containing the envelope id
            // and device id. A repeated deviceId overwrites the earlier entry.
            wrapped.put(deviceId, encrypted(key, CryptoCore.wrapKey(ephemeral.getPrivate(), recipient.getString("encryptionKey"), "persomes-mobile-wrap-v1:" + id + ":" + deviceId), id));
        }
        JSONObject envelope = new JSONObject().put("type", "persomes-mobile-envelope").put("version", 1).put("id", id).put("from", state.identity().getString("deviceId")).put("createdAt", now()).put("binding", binding).put("ephemeralKey", CryptoCore.pem(ephemeral.getPublic())).put("keys", wrapped).put("payload", encrypted(CryptoCore.bytes(canonical(payload)), key, id));
        if ("message-edit".equals(payload.optString("kind"))) envelope.put("purpose", "message-edit");
        if ("nudge".equals(payload.optString("kind"))) envelope.put("purpose", "nudge");
        // The envelope purpose is set for edits, nudges and call signals. A call-signal payload
        // without callId throws JSONException.
        if ("call-signal".equals(payload.optString("kind"))) envelope.put("purpose", "call-signal").put("callId", payload.getString("callId"));
        // The signature covers the canonical envelope without its signature field, which open
        // reproduces by removing that field before verifying.
        envelope.put("signature", state.sign(canonical(envelope)));
        return envelope;
    }

    /**
     * The signer's key is read from the binding inside the envelope. The body is copied through
     * toString, so removing the signature leaves the caller's envelope unchanged.
     */
    private JSONObject open(JSONObject envelope) throws Exception {
        JSONObject author = new JSONObject(envelope.getJSONObject("binding").getString("payload"));
        JSONObject body = new JSONObject(envelope.toString());
        body.remove("signature");
        if (!CryptoCore.verify(CryptoCore.publicKey(author.getString("signingKey")), canonical(body), envelope.getString("signature"))) throw new SecurityException("Mesaj imzası geçersiz.");
        String self = state.identity().getString("deviceId");
        String id = envelope.getString("id");
        if (!id.matches("[a-f0-9]{32}")) throw new SecurityException("Mesaj kimliği geçersiz.");
        // Unwraps with this device's private key and the envelope's ephemeral key, using the same
        // label as seal. An envelope with no key entry for this device fails with JSONException.
        byte[] key = decrypted(envelope.getJSONObject("keys").getJSONObject(self), CryptoCore.wrapKey(state.encryptionPrivate(), envelope.getString("ephemeralKey"), "persomes-mobile-wrap-v1:" + id + ":" + self), id);
        // The unwrapped content key must be 32 bytes long before the payload is decrypted.
        if (key.length != 32) throw new SecurityException("Mesaj anahtarı geçersiz.");
        return new JSONObject().put("binding", author).put("payload", new JSONObject(new String(decrypted(envelope.getJSONObject("payload"), key, id), StandardCharsets.UTF_8)));
    }

    JSONObject openNotification(JSONObject envelope, JSONObject binding) throws Exception {
        // The caller-supplied binding must match the envelope's binding canonically before any
        // field is trusted for the scope checks.
        if (binding == null || !canonical(binding).equals(canonical(envelope.getJSONObject("binding"))))
            throw new SecurityException("Bildirim cihaz yetkisi doğrulanamadı.");
        JSONObject author = new JSONObject(binding.getString("payload"));
        JSONObject own = new JSONObject(((JSONObject)state.get("binding")).getString("payload"));
        // The sender must be the binding's device and account, share this phone's institution, and
        // hold a binding unexpired by server-adjusted time. Here a missing expiresAt reads as 0
        // and so counts as expired.
        if (!author.optString("deviceId").equals(envelope.optString("from")) ||
            !author.optString("accountId").equals(binding.optString("author")) ||
            !author.optString("institutionId").equals(own.optString("institutionId")) ||
            author.optLong("expiresAt") <= now()) throw new SecurityException("Bildirim hesap kapsamı geçersiz.");
        return open(envelope);
    }

    /**
     * Synchronized with fileChunks so no chunk client is created after closed is set. shutdownNow
     * interrupts running tasks, and later invoke calls fail because the executors reject new
     * tasks.
     */
    synchronized void close() {
        closed = true;
        if (chunkClient != null) chunkClient.close();
        worker.shutdownNow();
        callWorker.shutdownNow();
        navigationWorker.shutdownNow();
        if (eventClient != null) {
            eventClient.dispatcher().cancelAll();
            eventClient.connectionPool().evictAll();
            eventClient.dispatcher().executorService().shutdown();
        }
    }
}
