package com.valtatia.persomes.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayPairingTest {
    private GatewayStub gateway;
    private WebView web;
    private NativeBridge bridge;
    private int next;

    @After public void stop() throws Exception { if (gateway != null) gateway.close(); }

    /** Calls the bridge as the page does and waits for the reply with this call's id. */
    private Object call(String command, JSONObject input) throws Exception {
        String id = "t" + (++next), marker = "window.__persomesNativeResult({\"id\":\"" + id + "\"";
        bridge.invoke(id, command, input.toString());
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                String script = shadowOf(web).getLastEvaluatedJavascript();
                if (script != null && script.startsWith(marker)) {
                    JSONObject reply = new JSONObject(script.substring("window.__persomesNativeResult(".length(), script.length() - 1));
                    assertTrue(command + ": " + reply.opt("value"), reply.getBoolean("ok"));
                    return reply.get("value");
                }
            }
        }
        throw new AssertionError("no reply to " + command);
    }

    private Object request(String method, String path, Object body) throws Exception {
        return call("request", new JSONObject().put("method", method).put("path", path).put("body", body == null ? "" : body.toString()));
    }

    @Test public void pairsMessagesAndRings() throws Exception {
        for (Class<?> owner : new Class<?>[] {SecureState.class, FileTransfers.class}) {
            java.lang.reflect.Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AndroidKeyStoreStub.install();
        Robolectric.buildContentProvider(androidx.startup.InitializationProvider.class).create("com.valtatia.persomes.preview.androidx-startup");
        gateway = GatewayStub.start(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = SmokeTest.find(activity.getWindow().getDecorView());
        bridge = (NativeBridge) shadowOf(web).getJavascriptInterface("PersoMesNative");

        JSONObject qr = new JSONObject(gateway.pairingCode());
        call("configure", new JSONObject().put("qr", qr));
        call("claim", new JSONObject());
        JSONObject result = (JSONObject) call("pairResult", new JSONObject());
        call("completePair", new JSONObject().put("binding", result.getJSONObject("binding")));

        String me = qr.getString("accountId");
        JSONArray people = (JSONArray) request("GET", "/v1/directory", null);
        String colleague = people.getJSONObject(0).getString("id");
        JSONArray bundles = (JSONArray) request("POST", "/v1/bundles", new JSONObject().put("accountIds", new JSONArray().put(me).put(colleague)));
        JSONArray recipients = new JSONArray();
        for (int i = 0; i < bundles.length(); i++) recipients.put(new JSONObject(bundles.getJSONObject(i).getString("payload")));
        String conversation = CryptoCore.hash(CryptoCore.bytes(me.compareTo(colleague) < 0 ? me + ":" + colleague : colleague + ":" + me)).substring(0, 24);
        JSONObject payload = new JSONObject().put("kind", "message").put("id", "m1").put("authorId", me).put("body", "Merhaba PC")
            .put("createdAt", System.currentTimeMillis()).put("memberIds", new JSONArray().put(me).put(colleague)).put("conversationId", conversation);
        call("sendMessage", new JSONObject().put("payload", payload).put("recipients", recipients));
        assertEquals("Merhaba PC", gateway.received().get(0).getString("body"));

        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        WebSocket socket = bridge.events(new WebSocketListener() { @Override public void onMessage(WebSocket socket, String text) { events.add(text); } });
        assertEquals("{\"type\":\"ready\"}", events.poll(10, TimeUnit.SECONDS));
        gateway.send("Selam telefon");
        assertEquals("{\"type\":\"wake\"}", events.poll(10, TimeUnit.SECONDS));
        JSONArray items = ((JSONObject) request("GET", "/v1/poll?after=0", null)).getJSONArray("items");
        JSONObject opened = (JSONObject) call("open", new JSONObject().put("envelope", items.getJSONObject(items.length() - 1).getJSONObject("envelope")));
        assertEquals("Selam telefon", opened.getJSONObject("payload").getString("body"));
        assertEquals(colleague, opened.getJSONObject("binding").getString("accountId"));

        String callId = gateway.ring(true);
        assertEquals("{\"type\":\"call\"}", events.poll(10, TimeUnit.SECONDS));
        JSONObject row = ((JSONArray) request("GET", "/v1/calls", null)).getJSONObject(0);
        assertEquals(callId, row.getString("id"));
        assertEquals("ringing", row.getString("state"));
        assertEquals(me, row.getString("callee"));
        gateway.cancel(callId);
        assertEquals("cancelled", ((JSONArray) request("GET", "/v1/calls", null)).getJSONObject(0).getString("state"));
        socket.cancel();
    }
}
