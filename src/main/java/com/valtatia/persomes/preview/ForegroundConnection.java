/*
 * Holds one event socket open while the app is in the foreground and turns server events into
 * broadcasts limited to this package. Every connect attempt runs on one scheduled worker thread. A
 * failure or close schedules the next attempt with a doubling delay. close() sets the flag that
 * every callback checks, cancels the socket and stops the worker.
 */
package com.valtatia.persomes.preview;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

final class ForegroundConnection implements AutoCloseable {
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Context context;
    private final NativeBridge bridge;
    private volatile WebSocket socket;
    private volatile boolean closed = false;
    /**
     * Reconnect delay in seconds: 1, 2, 4, 8, then capped at 15, and reset to 1 once a socket
     * opens.
     */
    private int retry = 1;

    ForegroundConnection(Context value) throws Exception {
        context = value.getApplicationContext();
        bridge = new NativeBridge(null, context);
    }

    void start() { worker.execute(this::connect); }

    private void announce(String event) {
        if (!closed) context.sendBroadcast(new Intent("com.example.persomes.preview.CONNECTION")
                .setPackage(context.getPackageName()).putExtra("event", event));
    }

    private void connect() {
        // Returns when a socket already exists, so an extra scheduled attempt does nothing.
        if (closed || socket != null) return;
        try {
            WebSocket opened = bridge.events(new WebSocketListener() {
                @Override public void onOpen(WebSocket ws, Response response) {
                    if (closed) { ws.cancel(); return; }
                    retry = 1;
                    CallAlertDiagnostics.mark(context, "foregroundSocketConnected");
                    announce("wake");
                }
                @Override public void onMessage(WebSocket ws, String text) {
                    // Messages over 2048 characters or that are not valid JSON are dropped. The
                    // ready, wake and call types all become the same wake broadcast.
                    if (closed || text.length() > 2048) return;
                    try {
                        String event = new JSONObject(text).optString("type");
                        if ("ready".equals(event) || "wake".equals(event) || "call".equals(event)) announce("wake");
                        else if ("presence".equals(event)) announce("presence");
                    } catch (JSONException ignored) {}
                }
                @Override public void onFailure(WebSocket ws, Throwable failure, Response response) { failed(); }
                @Override public void onClosed(WebSocket ws, int code, String reason) { failed(); }
            });
            // close() may run while events() is still opening. This check cancels the new socket
            // instead of storing it; it holds close()'s lock, so close() cannot run in between.
            synchronized (this) { if (closed) { opened.cancel(); bridge.close(); } else socket = opened; }
        } catch (Exception error) { CallAlertDiagnostics.error(context, "foreground-socket", error); failed(); }
    }

    private synchronized void failed() {
        socket = null;
        if (closed || worker.isShutdown()) return;
        // Scheduling can race with shutdown, so a rejected task is ignored. A socket can fail
        // before connect() stores it, so the worker clears the field again after connect() returns.
        try { worker.execute(() -> socket = null); worker.schedule(this::connect, retry, TimeUnit.SECONDS); retry = Math.min(15, retry * 2); } catch (RejectedExecutionException ignored) {}
    }

    @Override public synchronized void close() {
        closed = true; WebSocket previous = socket; socket = null;
        if (previous != null) previous.cancel(); bridge.close(); worker.shutdownNow();
    }
}
