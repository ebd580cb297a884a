/*
 * Stands in for the PC gateway the app pairs with. It serves the companion-v1 API over HTTPS and a
 * WebSocket on 127.0.0.1 (port from the argument or -Dgateway.port), with a self-signed certificate
 * whose SHA-256 is the pairing code's fingerprint. It holds the PC user's account and one
 * colleague's account in one institution, each with its own keys and a device; the phone joins the
 * PC user's account by the printed code. It checks every signed request's proof, stores and relays
 * sealed envelopes, calls and file chunks, and plays the colleague from the console: send <text>,
 * call, video, cancel, end, pair, quit. Started with the argument "push", it offers push through
 * the FCM stand-in (FcmStub) and prints each wake it would push to a registered phone as "PUSH {data}".
 */
package com.valtatia.persomes.preview;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GatewayStub implements AutoCloseable {
    private static final long RING_MS = 60_000, SKEW_MS = 300_000, CODE_MS = 10 * 60_000;
    private static final Pattern CALL = Pattern.compile("/v1/calls/([a-f0-9]{32})/(answer|end|media|invite)");
    private static final Pattern CHUNK = Pattern.compile("/v1/files/([a-f0-9]{24})/chunks/([0-9]{1,7})");
    private static final Pattern WAKE = Pattern.compile("/v1/notifications/([a-f0-9]{32})");
    private static final Pattern POLL = Pattern.compile("/v1/poll(?:\\?after=([0-9]{1,16}))?");

    /** A failure the client sees as status with {"error": message}. */
    private static final class Refused extends RuntimeException {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    private static final class Account {
        final String id, name; final KeyPair key; final String keyPem; final List<Device> devices = new ArrayList<>(); JSONArray blocks = new JSONArray();
        Account(String name) throws Exception { this.name = name; key = CryptoCore.generate(); keyPem = CryptoCore.pem(key.getPublic()); id = CryptoCore.hash(CryptoCore.bytes(keyPem)).substring(0, 24); }
    }

    private static final class Device {
        final Account account; final String id, name, signingKey, encryptionKey; final long createdAt = System.currentTimeMillis();
        final PrivateKey signPrivate, encryptionPrivate; // held here for the gateway's own devices, null for the phone
        final List<JSONObject> inbox = new ArrayList<>(); final Set<WebSocket> sockets = new HashSet<>();
        JSONObject binding; String pushToken; JSONArray features = new JSONArray(Arrays.asList("messages", "nudge", "audio", "video", "files", "message-removal", "message-editing")); boolean revoked;
        Device(Account account, String name, String signingKey, String encryptionKey, PrivateKey signPrivate, PrivateKey encryptionPrivate) {
            this.account = account; this.name = name; this.signingKey = signingKey; this.encryptionKey = encryptionKey; this.signPrivate = signPrivate; this.encryptionPrivate = encryptionPrivate;
            id = deviceId(signingKey, encryptionKey);
        }
    }

    private static final class Upload {
        final Device owner; final int chunks; final Set<String> targets = new HashSet<>(); final Map<Integer, String> data = new HashMap<>();
        Upload(Device owner, int chunks) { this.owner = owner; this.chunks = chunks; }
    }

    private final MockWebServer server = new MockWebServer();
    private final String institution = random(12), fingerprint;
    private final Account me, colleague;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, JSONObject> calls = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Long> nonces = new HashMap<>();
    private final Set<String> envelopes = new HashSet<>();
    private final List<JSONObject> received = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final List<JSONObject> pushes = new ArrayList<>();
    private JSONObject pairing, claimed;
    private Device approved;
    private long seq;
    private boolean push;

    private GatewayStub(int port) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().commonName("127.0.0.1").addSubjectAlternativeName("127.0.0.1").duration(30, TimeUnit.DAYS).build();
        fingerprint = CryptoCore.hash(certificate.certificate().getEncoded());
        me = account("Ayşe Yılmaz", "PC");
        colleague = account("Mehmet Demir", "Mehmet PC");
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return GatewayStub.this.dispatch(request); }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        newPairing();
    }

    public static GatewayStub start(int port) throws Exception { return new GatewayStub(port); }

    public int port() { return server.getPort(); }

    /** The QR JSON, renewed once the last code is used or expired. */
    public synchronized String pairingCode() throws Exception {
        if (approved != null || pairing.getLong("expiresAt") < now()) newPairing();
        return pairing.toString().replace("\\/", "/");
    }

    /** Requests seen so far, as "METHOD path". */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** Turns push on or off, as the gateway's settings would. */
    public synchronized void offerPush(boolean on) { push = on; }

    /** The data of each wake pushed so far. */
    public synchronized List<JSONObject> pushes() { return new ArrayList<>(pushes); }

    /** Opened payloads that reached the colleague's device. */
    public synchronized List<JSONObject> received() { return new ArrayList<>(received); }

    /** The colleague sends text to the PC user's account, sealed for each of its devices. */
    public synchronized void send(String text) throws Exception {
        Device from = colleague.devices.get(0);
        String a = colleague.id, b = me.id;
        JSONObject payload = new JSONObject().put("kind", "message").put("id", random(16)).put("authorId", a).put("body", text).put("createdAt", now())
            .put("memberIds", new JSONArray().put(a).put(b)).put("conversationId", CryptoCore.hash(CryptoCore.bytes(a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a)).substring(0, 24));
        List<Device> to = new ArrayList<>();
        for (Device device : me.devices) if (!device.revoked) to.add(device);
        store(from, seal(from, to, payload));
    }

    /** The colleague rings the PC user's account; returns the call id. */
    public synchronized String ring(boolean video) throws Exception {
        return placeCall(colleague, me, video ? "video" : "audio").getString("id");
    }

    /** The colleague withdraws a call that still rings. */
    public synchronized void cancel(String callId) throws Exception {
        expireCalls();
        JSONObject call = calls.get(callId);
        if (call == null || !"ringing".equals(call.getString("state"))) throw new IllegalStateException("No ringing call " + callId);
        finish(call, colleague);
    }

    /** The colleague ends a call, ringing or accepted. */
    public synchronized void end(String callId) throws Exception {
        expireCalls();
        JSONObject call = calls.get(callId);
        if (call == null) throw new IllegalStateException("No call " + callId);
        finish(call, colleague);
    }

    @Override public void close() throws Exception { server.shutdown(); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 && !args[0].equals("push") ? Integer.parseInt(args[0]) : Integer.getInteger("gateway.port", 8443);
        try (GatewayStub gateway = start(port)) {
            gateway.offerPush(Arrays.asList(args).contains("push"));
            System.out.println("PAIR " + gateway.pairingCode());
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String last = null;
            for (String line; (line = console.readLine()) != null; ) {
                line = line.trim();
                try {
                    if (line.equals("quit")) break;
                    else if (line.startsWith("send ")) gateway.send(line.substring(5));
                    else if (line.equals("call") || line.equals("video")) System.out.println("CALL " + (last = gateway.ring(line.equals("video"))));
                    else if (line.equals("cancel")) gateway.cancel(last);
                    else if (line.equals("end")) gateway.end(last);
                    else if (line.equals("pair")) System.out.println("PAIR " + gateway.pairingCode());
                    else if (!line.isEmpty()) System.out.println("commands: send <text> | call | video | cancel | end | pair | quit");
                } catch (Exception error) {
                    System.out.println("ERROR " + error.getMessage());
                }
            }
        }
    }

    private MockResponse dispatch(RecordedRequest request) {
        String method = request.getMethod(), path = request.getPath(), body = request.getBody().readUtf8();
        try {
            if ("/v1/connect".equals(path)) return connect(verified(method, path, body, request.getHeader("X-Persomes-Proof")));
            return reply(200, handle(method, path, body, request.getHeader("X-Persomes-Proof")));
        } catch (Refused refused) {
            return reply(refused.status, "{\"error\":" + NativeBridge.quote(refused.getMessage()) + "}");
        } catch (Exception error) {
            return reply(400, "{\"error\":\"Bad request.\"}");
        }
    }

    private static MockResponse reply(int status, Object body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(String.valueOf(body));
    }

    private synchronized Device verified(String method, String path, String body, String header) throws Exception {
        requests.add(method + " " + path);
        return verify(method, path, body, header);
    }

    private MockResponse connect(Device device) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket socket, Response response) {
                synchronized (GatewayStub.this) { device.sockets.add(socket); }
                socket.send("{\"type\":\"ready\"}");
            }
            @Override public void onClosing(WebSocket socket, int code, String reason) { gone(device, socket); socket.close(1000, null); }
            @Override public void onFailure(WebSocket socket, Throwable error, Response response) { gone(device, socket); }
        });
    }

    private synchronized void gone(Device device, WebSocket socket) { device.sockets.remove(socket); }

    private synchronized Object handle(String method, String path, String text, String proof) throws Exception {
        requests.add(method + " " + path);
        expireCalls();
        if ("GET /v1/health".equals(method + " " + path)) return new JSONObject().put("protocol", "companion-v1").put("serverTime", now());
        if ("POST /v1/pair/claim".equals(method + " " + path)) return claim(new JSONObject(text));
        if ("POST /v1/pair/result".equals(method + " " + path)) return pairResult(new JSONObject(text));
        Device device = verify(method, path, text, proof);
        Account account = device.account;
        JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        Matcher match;
        if ((match = POLL.matcher(path)).matches() && "GET".equals(method)) return poll(device, match.group(1) == null ? 0 : Long.parseLong(match.group(1)));
        if ((match = WAKE.matcher(path)).matches() && "GET".equals(method)) {
            for (JSONObject item : device.inbox) if (match.group(1).equals(item.optString("wakeId"))) return new JSONObject().put("item", item);
            throw new Refused(404, "Notification not found.");
        }
        if ((match = CALL.matcher(path)).matches() && "POST".equals(method)) return callAction(account, device, match.group(1), match.group(2), in);
        if ((match = CHUNK.matcher(path)).matches()) return chunk(device, method, match.group(1), Integer.parseInt(match.group(2)), in);
        switch (method + " " + path) {
            case "GET /v1/capabilities":
                return new JSONObject().put("accountBlocks", true).put("files", true).put("messageRemoval", true).put("messageEditing", true).put("conferenceCalls", false).put("push", push).putOpt("pushProjectId", push ? FcmStub.PROJECT : null);
            case "POST /v1/devices/features": {
                JSONArray features = in.getJSONArray("features");
                if (features.length() > 32) throw new Refused(400, "Too many features.");
                for (int i = 0; i < features.length(); i++) if (!features.getString(i).matches("[a-z-]{1,40}")) throw new Refused(400, "Feature name is invalid.");
                device.features = features;
                return new JSONObject().put("features", features);
            }
            case "GET /v1/devices":
            case "POST /v1/devices": {
                JSONArray out = new JSONArray();
                for (Device item : account.devices) out.put(new JSONObject().put("deviceId", item.id).put("name", item.name).put("features", item.features).put("createdAt", item.createdAt).put("revoked", item.revoked).put("current", item == device));
                return out;
            }
            case "POST /v1/devices/revoke": {
                Device target = devices.get(in.optString("deviceId"));
                if (target == null || target.account != account) throw new Refused(404, "Device not found.");
                revoke(target);
                return new JSONObject().put("revoked", true).put("deviceId", target.id);
            }
            case "POST /v1/devices/unlink":
                revoke(device);
                return new JSONObject().put("unlinked", true);
            case "POST /v1/devices/validate":
                return new JSONObject().put("valid", true).put("deviceId", device.id).put("accountId", account.id).put("binding", device.binding);
            case "POST /v1/devices/push":
                if (!push) throw new Refused(409, "Push is off on this gateway.");
                if (!FcmStub.PROJECT.equals(in.optString("projectId")) || in.optString("token").isEmpty()) throw new Refused(400, "Push registration is invalid.");
                device.pushToken = in.getString("token");
                System.out.println("PUSH TOKEN " + device.pushToken + " for " + device.name);
                return new JSONObject().put("registered", true).put("projectId", FcmStub.PROJECT);
            case "POST /v1/devices/push/test":
                if (!push || device.pushToken == null) throw new Refused(409, "Push is not registered for this device.");
                // A local test call, as MessagingService's own test rings it.
                deliver(device, new JSONObject().put("kind", "call").put("notify", true).put("call", new JSONObject().put("id", random(16)).put("state", "ringing").put("callee", account.id)
                    .put("kind", "audio").put("createdAt", now()).put("localTest", true)));
                return new JSONObject().put("queued", true);
            case "DELETE /v1/devices/push":
                device.pushToken = null;
                return new JSONObject().put("registered", false);
            case "GET /v1/directory": {
                JSONArray out = new JSONArray();
                for (Account other : accounts.values()) if (other != account) out.put(new JSONObject().put("id", other.id).put("name", other.name));
                return out;
            }
            case "POST /v1/bundles": {
                JSONArray ids = in.getJSONArray("accountIds"), out = new JSONArray();
                String feature = in.optString("feature", "");
                if (ids.length() > 256) throw new Refused(400, "Too many accounts.");
                for (int i = 0; i < ids.length(); i++) {
                    Account owner = accounts.get(ids.getString(i));
                    if (owner != null) for (Device item : owner.devices) if (!item.revoked && (feature.isEmpty() || item.features.toString().contains(NativeBridge.quote(feature)))) out.put(item.binding);
                }
                return out;
            }
            case "GET /v1/account/blocks":
                return new JSONObject().put("ids", account.blocks);
            case "POST /v1/account/blocks": {
                JSONArray ids = in.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) if (!ids.getString(i).matches("[a-f0-9]{24}") || ids.getString(i).equals(account.id)) throw new Refused(400, "Block list is invalid.");
                account.blocks = ids;
                // A call that still rings from a caller now blocked is ended, as new ones are refused.
                for (JSONObject call : calls.values()) if ("ringing".equals(call.getString("state")) && account.id.equals(call.getString("callee")) && blocked(account, accounts.get(call.getString("caller")))) finish(call, account);
                return new JSONObject().put("ids", ids);
            }
            case "POST /v1/messages":
                return store(device, in.getJSONObject("envelope"));
            case "POST /v1/ack": {
                long cursor = in.getLong("cursor");
                device.inbox.removeIf(item -> item.optLong("seq") <= cursor);
                return new JSONObject().put("cursor", cursor);
            }
            case "GET /v1/calls": {
                JSONArray out = new JSONArray();
                List<JSONObject> rows = new ArrayList<>(calls.values());
                Collections.reverse(rows);
                for (JSONObject call : rows) if (out.length() < 50 && involved(call, account)) out.put(new JSONObject(call.toString()));
                return out;
            }
            case "POST /v1/calls": {
                Account callee = accounts.get(in.optString("callee"));
                if (callee == null || callee == account) throw new Refused(404, "Callee not found.");
                if (!Arrays.asList("audio", "video").contains(in.optString("kind", "audio"))) throw new Refused(400, "Call kind is invalid.");
                if (blocked(callee, account)) throw new Refused(403, "This person cannot be called.");
                return new JSONObject(placeCall(account, callee, in.optString("kind", "audio")).toString());
            }
            case "POST /v1/files": {
                String id = in.getString("id");
                long size = in.getLong("size");
                int chunks = in.getInt("chunks");
                JSONArray targets = in.getJSONArray("targets");
                if (!id.matches("[a-f0-9]{24}") || size < 0 || size > 200L << 20 || chunks != Math.max(1, (size + 65535) / 65536) || targets.length() > 256) throw new Refused(400, "File is invalid.");
                Upload upload = uploads.get(id);
                if (upload != null && upload.owner != device) throw new Refused(409, "File id is taken.");
                if (upload == null) uploads.put(id, upload = new Upload(device, chunks));
                for (int i = 0; i < targets.length(); i++) {
                    Device target = devices.get(targets.getString(i));
                    if (target == null || target.revoked) throw new Refused(400, "File target is unknown.");
                    upload.targets.add(target.id);
                }
                return new JSONObject().put("id", id).put("chunks", chunks);
            }
            default:
                throw new Refused(404, "Not found.");
        }
    }

    private Device verify(String method, String path, String body, String header) throws Exception {
        JSONObject proof;
        try { proof = new JSONObject(new String(CryptoCore.un64(header), StandardCharsets.UTF_8)); } catch (Exception error) { throw new Refused(401, "Signed proof required."); }
        Device device = devices.get(proof.optString("deviceId"));
        String signature = proof.optString("signature");
        proof.remove("signature");
        long at = proof.optLong("at");
        if (device == null || !method.equals(proof.optString("method")) || !path.equals(proof.optString("path")) || !CryptoCore.hash(CryptoCore.bytes(body)).equals(proof.optString("bodyHash"))
            || Math.abs(now() - at) > SKEW_MS || !proof.optString("nonce").matches("[a-f0-9]{32}") || !CryptoCore.verify(CryptoCore.publicKey(device.signingKey), NativeBridge.canonical(proof), signature))
            throw new Refused(401, "Request proof is invalid.");
        nonces.values().removeIf(seen -> seen < now() - 2 * SKEW_MS);
        if (nonces.put(proof.getString("nonce"), at) != null) throw new Refused(401, "Request proof was already used.");
        if (device.revoked) throw new Refused(403, "This device is no longer linked.");
        return device;
    }

    private JSONObject claim(JSONObject in) throws Exception {
        String token = in.optString("token");
        JSONObject device = in.getJSONObject("device");
        if (!token.equals(pairing.getString("token")) || pairing.getLong("expiresAt") < now() || approved != null) throw new Refused(403, "Pairing code is invalid or expired.");
        String signing = device.getString("signingKey"), encryption = device.getString("encryptionKey");
        CryptoCore.publicKey(encryption);
        if (!device.getString("deviceId").equals(deviceId(signing, encryption))) throw new Refused(400, "Device id does not match its keys.");
        if (!CryptoCore.verify(CryptoCore.publicKey(signing), "persomes-mobile-claim-v1:" + token + ":" + NativeBridge.canonical(device), in.optString("signature"))) throw new Refused(401, "Claim signature is invalid.");
        if (claimed != null && !claimed.getString("deviceId").equals(device.getString("deviceId"))) throw new Refused(409, "This code was claimed by another device.");
        claimed = device;
        return new JSONObject().put("claimed", true).put("status", "pending");
    }

    /** The PC user approves at once: the phone joins the account and gets its binding. */
    private JSONObject pairResult(JSONObject in) throws Exception {
        String token = in.optString("token");
        if (!token.equals(pairing.getString("token")) || claimed == null || (approved == null && pairing.getLong("expiresAt") < now())) throw new Refused(403, "Pairing code is invalid or expired.");
        if (!CryptoCore.verify(CryptoCore.publicKey(claimed.getString("signingKey")), "persomes-mobile-pair-result-v1:" + token, in.optString("signature"))) throw new Refused(401, "Result signature is invalid.");
        if (approved == null) {
            Device known = devices.get(claimed.getString("deviceId"));
            if (known != null && known.account != me) throw new Refused(409, "Device belongs to another account.");
            approved = known != null ? known : enroll(new Device(me, claimed.optString("name", "Telefon"), claimed.getString("signingKey"), claimed.getString("encryptionKey"), null, null));
            approved.revoked = false;
            approved.features = new JSONArray(Arrays.asList("messages", "nudge", "audio", "video"));
        }
        return new JSONObject().put("status", "approved").put("binding", approved.binding);
    }

    private JSONObject store(Device from, JSONObject envelope) throws Exception {
        JSONObject body = new JSONObject(envelope.toString());
        body.remove("signature");
        if (!"persomes-mobile-envelope".equals(envelope.optString("type")) || envelope.optInt("version") != 1 || !envelope.optString("id").matches("[a-f0-9]{32}") || !from.id.equals(envelope.optString("from"))
            || !NativeBridge.canonical(from.binding).equals(NativeBridge.canonical(envelope.optJSONObject("binding"))) || !CryptoCore.verify(CryptoCore.publicKey(from.signingKey), NativeBridge.canonical(body), envelope.optString("signature")))
            throw new Refused(400, "Envelope is invalid.");
        List<Device> targets = new ArrayList<>();
        for (Iterator<String> keys = envelope.getJSONObject("keys").keys(); keys.hasNext(); ) {
            Device target = devices.get(keys.next());
            if (target == null) throw new Refused(400, "Envelope names an unknown device.");
            if (!target.revoked && target != from && !blocked(target.account, from.account)) targets.add(target);
        }
        if (envelopes.add(envelope.getString("id"))) for (Device target : targets) {
            if (target.encryptionPrivate != null) arrive(target, envelope);
            else deliver(target, new JSONObject().put("kind", "envelope").put("envelope", envelope).put("notify", target.account != from.account));
        }
        return new JSONObject().put("accepted", true).put("id", envelope.getString("id")).put("devices", targets.size());
    }

    /** Opens an envelope at one of the gateway's own devices; the colleague's are printed. */
    private void arrive(Device at, JSONObject envelope) throws Exception {
        String id = envelope.getString("id");
        JSONObject wrapped = envelope.getJSONObject("keys").getJSONObject(at.id), sealed = envelope.getJSONObject("payload");
        byte[] key = CryptoCore.decrypt(CryptoCore.un64(wrapped.getString("data")), CryptoCore.wrapKey(at.encryptionPrivate, envelope.getString("ephemeralKey"), "persomes-mobile-wrap-v1:" + id + ":" + at.id), CryptoCore.un64(wrapped.getString("iv")), id);
        JSONObject payload = new JSONObject(new String(CryptoCore.decrypt(CryptoCore.un64(sealed.getString("data")), key, CryptoCore.un64(sealed.getString("iv")), id), StandardCharsets.UTF_8));
        if (at.account != colleague) return;
        received.add(payload);
        System.out.println("COLLEAGUE GOT " + payload);
    }

    /** As NativeBridge.seal does, for one of the gateway's own devices. */
    private JSONObject seal(Device from, List<Device> to, JSONObject payload) throws Exception {
        String id = random(16);
        byte[] key = CryptoCore.random(32);
        KeyPair ephemeral = CryptoCore.generate();
        JSONObject keys = new JSONObject();
        for (Device device : to) keys.put(device.id, encrypted(key, CryptoCore.wrapKey(ephemeral.getPrivate(), device.encryptionKey, "persomes-mobile-wrap-v1:" + id + ":" + device.id), id));
        JSONObject envelope = new JSONObject().put("type", "persomes-mobile-envelope").put("version", 1).put("id", id).put("from", from.id).put("createdAt", now()).put("binding", from.binding)
            .put("ephemeralKey", CryptoCore.pem(ephemeral.getPublic())).put("keys", keys).put("payload", encrypted(CryptoCore.bytes(NativeBridge.canonical(payload)), key, id));
        return envelope.put("signature", CryptoCore.b64(CryptoCore.sign(from.signPrivate, NativeBridge.canonical(envelope))));
    }

    private static JSONObject encrypted(byte[] plain, byte[] key, String id) throws Exception {
        byte[] iv = CryptoCore.random(12);
        return new JSONObject().put("iv", CryptoCore.b64(iv)).put("data", CryptoCore.b64(CryptoCore.encrypt(plain, key, iv, id)));
    }

    /** Queues an item for a phone and wakes its sockets. */
    private void deliver(Device to, JSONObject item) throws Exception {
        to.inbox.add(item.put("seq", ++seq).put("wakeId", random(16)));
        String event = "{\"type\":\"" + ("call".equals(item.getString("kind")) ? "call" : "wake") + "\"}";
        for (WebSocket socket : to.sockets) socket.send(event);
        if (!push || to.pushToken == null) return;
        JSONObject data = new JSONObject().put("type", "persomes-wake").put("version", "1").put("wakeId", item.getString("wakeId")).put("institutionId", institution);
        pushes.add(data);
        System.out.println("PUSH " + data);
    }

    private JSONObject poll(Device device, long after) throws Exception {
        JSONArray items = new JSONArray();
        long cursor = after;
        boolean more = false;
        for (JSONObject item : device.inbox) {
            if (item.getLong("seq") <= after) continue;
            if (items.length() == 50) { more = true; break; }
            items.put(item);
            cursor = item.getLong("seq");
        }
        return new JSONObject().put("items", items).put("cursor", cursor).put("hasMore", more);
    }

    private JSONObject placeCall(Account caller, Account callee, String kind) throws Exception {
        JSONObject call = new JSONObject().put("id", random(16)).put("state", "ringing").put("caller", caller.id).put("callee", callee.id).put("kind", kind).put("createdAt", now())
            .put("endedAt", 0).put("answeredAt", 0).put("endedBy", JSONObject.NULL).put("calleeDevice", JSONObject.NULL).put("localTest", false);
        calls.put(call.getString("id"), call);
        changed(call);
        return call;
    }

    private JSONObject callAction(Account account, Device device, String id, String action, JSONObject in) throws Exception {
        JSONObject call = calls.get(id);
        if (call == null || !involved(call, account)) throw new Refused(404, "Call not found.");
        String state = call.getString("state");
        switch (action) {
            case "answer":
                if (!account.id.equals(call.getString("callee"))) throw new Refused(403, "Only the callee answers.");
                if (!"ringing".equals(state)) throw new Refused(409, "The call no longer rings.");
                if (in.optBoolean("accepted")) call.put("state", "accepted").put("answeredAt", now()).put("calleeDevice", device.id);
                else call.put("state", "declined").put("endedAt", now()).put("endedBy", account.id);
                break;
            case "end":
                if (!Arrays.asList("ringing", "accepted").contains(state)) return new JSONObject(call.toString());
                finish(call, account);
                return new JSONObject(call.toString());
            case "media":
                if (!"accepted".equals(state)) throw new Refused(409, "The call is not active.");
                if (call.optJSONObject("media") == null) call.put("media", new JSONObject());
                call.getJSONObject("media").put(account.id, in);
                break;
            default: {
                Account invitee = accounts.get(in.optString("accountId"));
                if (!"accepted".equals(state)) throw new Refused(409, "The call is not active.");
                if (invitee == null || involved(call, invitee)) throw new Refused(400, "Invitee is invalid.");
                if (call.optJSONArray("members") == null) call.put("conference", true).put("members", new JSONArray()
                    .put(new JSONObject().put("accountId", call.getString("caller")).put("state", "joined")).put(new JSONObject().put("accountId", call.getString("callee")).put("state", "joined")));
                call.getJSONArray("members").put(new JSONObject().put("accountId", invitee.id).put("state", "invited"));
            }
        }
        changed(call);
        return new JSONObject(call.toString());
    }

    /** Ends a call on behalf of one side: a ringing call is cancelled or declined, an accepted one ended. */
    private void finish(JSONObject call, Account by) throws Exception {
        String state = call.getString("state");
        if ("ringing".equals(state)) call.put("state", by.id.equals(call.getString("caller")) ? "cancelled" : "declined");
        else if ("accepted".equals(state)) call.put("state", "ended");
        else return;
        call.put("endedAt", now()).put("endedBy", by.id);
        changed(call);
    }

    private void expireCalls() throws Exception {
        for (JSONObject call : calls.values()) if ("ringing".equals(call.getString("state")) && now() - call.getLong("createdAt") >= RING_MS) {
            call.put("state", "missed").put("endedAt", call.getLong("createdAt") + RING_MS);
            changed(call);
        }
    }

    /** Every phone of every account in the call gets the new row as a poll item and a call event. */
    private void changed(JSONObject call) throws Exception {
        for (Account account : accounts.values()) if (involved(call, account)) for (Device device : account.devices)
            if (!device.revoked && device.encryptionPrivate == null) deliver(device, new JSONObject().put("kind", "call").put("call", new JSONObject(call.toString()))
                .put("notify", "ringing".equals(call.getString("state")) && account.id.equals(call.getString("callee"))));
    }

    private static boolean involved(JSONObject call, Account account) {
        return account.id.equals(call.optString("caller")) || account.id.equals(call.optString("callee")) || String.valueOf(call.optJSONArray("members")).contains("\"" + account.id + "\"");
    }

    private static boolean blocked(Account owner, Account other) { return owner.blocks.toString().contains("\"" + other.id + "\""); }

    private JSONObject chunk(Device device, String method, String id, int index, JSONObject in) throws Exception {
        Upload upload = uploads.get(id);
        if (upload == null || index >= upload.chunks) throw new Refused(404, "File not found.");
        if ("POST".equals(method)) {
            if (upload.owner != device) throw new Refused(403, "Only the sender uploads.");
            String data = in.getString("data");
            if (CryptoCore.un64(data).length > 65536 + 16) throw new Refused(400, "Chunk is too large.");
            upload.data.put(index, data);
            return new JSONObject().put("stored", true);
        }
        if (upload.owner != device && !upload.targets.contains(device.id)) throw new Refused(403, "This file is not for this device.");
        String data = upload.data.get(index);
        if (data == null) throw new Refused(404, "Chunk not uploaded yet.");
        return new JSONObject().put("data", data);
    }

    private void revoke(Device device) {
        device.revoked = true;
        for (WebSocket socket : device.sockets) socket.close(1008, "revoked");
    }

    private Account account(String name, String deviceName) throws Exception {
        Account account = new Account(name);
        accounts.put(account.id, account);
        KeyPair signing = CryptoCore.generate(), encryption = CryptoCore.generate();
        enroll(new Device(account, deviceName, CryptoCore.pem(signing.getPublic()), CryptoCore.pem(encryption.getPublic()), signing.getPrivate(), encryption.getPrivate()));
        return account;
    }

    /** Adds a device to its account with a binding signed by the account key. */
    private Device enroll(Device device) throws Exception {
        String payload = NativeBridge.canonical(new JSONObject().put("accountId", device.account.id).put("institutionId", institution).put("deviceId", device.id)
            .put("signingKey", device.signingKey).put("encryptionKey", device.encryptionKey).put("expiresAt", now() + 365L * 24 * 3600 * 1000));
        device.binding = new JSONObject().put("payload", payload).put("signingKey", device.account.keyPem).put("author", device.account.id)
            .put("signature", CryptoCore.b64(CryptoCore.sign(device.account.key.getPrivate(), payload)));
        device.account.devices.add(device);
        devices.put(device.id, device);
        return device;
    }

    private void newPairing() throws Exception {
        pairing = new JSONObject().put("type", "persomes-mobile-pair").put("version", 1).put("endpoint", "https://127.0.0.1:" + port()).put("fingerprint", fingerprint)
            .put("token", random(32)).put("accountId", me.id).put("institutionId", institution).put("expiresAt", now() + CODE_MS);
        claimed = null;
        approved = null;
    }

    private static String deviceId(String signingKey, String encryptionKey) {
        try { return CryptoCore.hash(CryptoCore.bytes(signingKey + "\n" + encryptionKey)).substring(0, 24); } catch (Exception error) { throw new IllegalStateException(error); }
    }

    private static String random(int bytes) { return CryptoCore.hex(CryptoCore.random(bytes)); }

    private static long now() { return System.currentTimeMillis(); }
}
