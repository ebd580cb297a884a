package com.valtatia.persomes.preview;

import static org.junit.Assert.*;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test: a new device (the start example's Host around the real MainActivity) and a new gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected GatewayStub gateway;
    protected Host host;
    protected JSONObject qr;

    @Before public void open() throws Exception {
        for (Class<?> type : new Class<?>[]{SecureState.class, FileTransfers.class, AppUpdater.class, MediaCache.class}) set(type, "instance", null);
        MessagingService.running = MessagingService.connected = MessagingService.visible = false;
        synchronized (RecordingWebView.SCRIPTS) { RecordingWebView.SCRIPTS.clear(); }
        gateway = GatewayStub.start(0);
        host = Host.start(folder.newFolder("device"));
    }

    @After public void close() throws Exception {
        host.close();
        gateway.close();
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The reply's value; fails unless the bridge answered ok. */
    protected Object ok(String command, Object input) throws Exception {
        JSONObject reply = host.call(command, input.toString());
        assertTrue(command + ": " + reply.opt("value"), reply.getBoolean("ok"));
        return reply.opt("value");
    }

    /** The message the bridge refused with. */
    protected String refused(String command, Object input) throws Exception {
        JSONObject reply = host.call(command, input.toString());
        assertFalse(command + " answered " + reply.opt("value"), reply.getBoolean("ok"));
        return reply.getString("value");
    }

    protected Object request(String method, String path, Object body) throws Exception {
        return ok("request", new JSONObject().put("method", method).put("path", path).put("body", body == null ? "" : body.toString()));
    }

    /** Pairs as the page does with the code the gateway shows. */
    protected void pair() throws Exception {
        qr = new JSONObject(gateway.pairingCode());
        ok("configure", new JSONObject().put("qr", qr));
        ok("claim", new JSONObject());
        JSONObject result = (JSONObject) ok("pairResult", new JSONObject());
        ok("completePair", new JSONObject().put("binding", result.getJSONObject("binding")));
    }

    protected String me() throws Exception { return qr.getString("accountId"); }

    /** The first colleague in the gateway's directory. */
    protected String colleague() throws Exception { return ((JSONArray) request("GET", "/v1/directory", null)).getJSONObject(0).getString("id"); }

    protected SecureState state() throws Exception { return SecureState.getInstance(host.activity); }

    /** Lets the device run until done holds, failing after the given seconds. */
    protected void until(String what, double seconds, Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); !done.call(); host.waitFor(0.05))
            if (System.currentTimeMillis() > end) fail("waited in vain for " + what);
    }

    protected void until(String what, Callable<Boolean> done) throws Exception { until(what, 20, done); }

    /** A GET of url as the WebView hands it to the app's client. */
    protected static WebResourceRequest page(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Every script the app evaluated since the last look, joined. */
    protected String scripts() { return String.join("\n", host.scripts()); }
}
