/*
 * Runs a foreground service that keeps an event WebSocket open through NativeBridge and reconnects
 * with a doubling back-off or when the default network changes. Socket events trigger paged
 * polling of a message queue and checks for incoming calls. Almost all connection and polling work
 * runs on one single-thread scheduled executor, so connect, drain and network handlers never
 * overlap, and a generation counter makes callbacks from replaced sockets do nothing. Draining
 * reads from a persisted cursor and raises call alerts, haptic nudges and per-sender message
 * notifications while the app is not visible. Static volatile flags and a package-scoped broadcast
 * report status to the rest of the app, and the service stops itself once pairing or the
 * background flag is gone, or on a 403.
 */
package com.valtatia.persomes.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessagingService extends Service {
	static final String EVENT = "com.example.persomes.preview.CONNECTION";
	/**
	 * Read by other components without binding; this class never writes visible, and while it is
	 * true drain only announces "wake" instead of notifying.
	 */
	static volatile boolean running = false;
	static volatile boolean connected = false;
	static volatile boolean visible = false;
	static volatile String lastError = "";
	/**
	 * A single worker thread, so connect, drain and network changes run strictly one after
	 * another.
	 */
	private final ScheduledExecutorService work = Executors.newSingleThreadScheduledExecutor();
	private NativeBridge bridge, callBridge;
	private IncomingCallMonitor callMonitor;
	private final IncomingCallProgress callProgress = new IncomingCallProgress();
	private SecureState state;
	private volatile String bindingPayload = "";
	private volatile boolean closed = false;
	private volatile WebSocket socket;
	// Bumped on every new socket or network change so callbacks from stale sockets are ignored.
	private volatile long generation = 0;
	/**
	 * Back-off delay in seconds for the next reconnect; doubles after each failure up to 30 and
	 * returns to 1 once a socket opens.
	 */
	private int retry = 1;
	/**
	 * True while a drain task is queued or running; drainAgain records a request that arrives
	 * meanwhile so exactly one more pass follows.
	 */
	private final AtomicBoolean drainQueued = new AtomicBoolean();
	private volatile boolean drainAgain = false;
	/**
	 * The pending scheduled connect, if any; schedule refuses to add a second while this one is
	 * not done.
	 */
	private ScheduledFuture<?> reconnect;
	private ConnectivityManager connectivity;
	private ConnectivityManager.NetworkCallback networks;
	private Network currentNetwork;
	private final Handler main = new Handler(Looper.getMainLooper());
	private Runnable testCall;
	/**
	 * Started-only service; binding is not supported.
	 */
	@Override public IBinder onBind(Intent intent) { return null; }
	@Override public void onCreate() {
		// Foreground starts before state loading, which can fail; API 34 and later needs the
		// remote-messaging service type here.
		super.onCreate(); running = true;
		NotificationManager manager = getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel("persomes-connection", "Kurum bağlantısı", NotificationManager.IMPORTANCE_LOW));
		manager.createNotificationChannel(new NotificationChannel("persomes-messages", "Kurum mesajları", NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = notification("persomes-connection", "PersoMes", "Kurum bağlantısı hazırlanıyor…").setOngoing(true).build();
		if (Build.VERSION.SDK_INT >= 34) startForeground(3100, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
		else startForeground(3100, notification);
		// If state or either bridge cannot be created, the service stops before registering the
		// network callback, so onDestroy finds networks still null and skips unregistering.
		try {
			state = SecureState.getInstance(this); bridge = new NativeBridge(null, this);
			callBridge = new NativeBridge(null, this); callMonitor = new IncomingCallMonitor(this::processCalls);
			Object stored = state.get("binding");
			if (stored instanceof JSONObject) bindingPayload = ((JSONObject) stored).optString("payload");
		} catch (Exception e) { stopSelf(); return; }
		connectivity = getSystemService(ConnectivityManager.class);
		networks = new ConnectivityManager.NetworkCallback() {
			// Connectivity callbacks arrive on a system thread; routing them to the worker keeps
			// currentNetwork and socket changes serial with connect.
			@Override public void onAvailable(Network network) { background(() -> networkChanged(network)); }
			@Override public void onLost(Network network) {
				// Only losing the tracked network counts; loss of any other network is ignored.
				background(() -> { if (network.equals(currentNetwork)) networkChanged(null); });
			}
		};
		try { connectivity.registerDefaultNetworkCallback(networks); } catch (Exception ignored) {}
		callMonitor.start();
		schedule(0);
	}
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "stop".equals(intent.getAction())) {
			// Persisting the flag as false makes a later connect, such as after a sticky restart,
			// stop the service again.
			try { state.put("backgroundEnabled", false); } catch (Exception ignored) {}
			stopSelf(); return START_NOT_STICKY;
		}
		if (intent != null && "test-call".equals(intent.getAction())) scheduleCallTest();
		if (callMonitor != null) callMonitor.signal();
		// schedule(0) is a no-op when a connect is already pending, so repeated start commands do
		// not stack connects.
		schedule(0); return START_STICKY;
	}
	private Notification.Builder notification(String channel, String title, String text) {
		Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent that opens MainActivity.
		PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(this, channel).setSmallIcon(android.R.drawable.stat_notify_chat)
			.setContentTitle(title).setContentText(text).setContentIntent(pending).setVisibility(Notification.VISIBILITY_PRIVATE)
			.setCategory(Notification.CATEGORY_MESSAGE);
	}
	/**
	 * After shutdownNow the executor rejects tasks; the rejection is swallowed so late callbacks
	 * are dropped quietly.
	 */
	private void background(Runnable action) { if (closed) return; try { work.execute(action); } catch (RejectedExecutionException ignored) {} }
	private synchronized void schedule(int seconds) {
		if (closed || work.isShutdown() || (reconnect != null && !reconnect.isDone())) return;
		// reconnect is cleared under the lock before connect runs, so a failure inside connect can
		// schedule the next attempt.
		try { reconnect = work.schedule(() -> { synchronized (this) { reconnect = null; } connect(); }, seconds, TimeUnit.SECONDS); }
		catch (RejectedExecutionException ignored) {}
	}
	private void networkChanged(Network next) {
		// A switch to a different network, or to none, bumps generation before cancelling, so the
		// cancelled socket's onFailure is stale and adds no retry of its own. Example: Wi-Fi
		// tracked, cellular becomes available, the Wi-Fi socket is cancelled and a connect is
		// scheduled at 0 s; losing the tracked network schedules at 1 s.
		if (closed) return; if (currentNetwork != null && !currentNetwork.equals(next)) {
			generation++; if (socket != null) socket.cancel(); socket = null;
			connectionState(false, "");
		}
		currentNetwork = next; if (socket == null) schedule(next == null ? 1 : 0);
	}
	/**
	 * setPackage keeps the status broadcast inside this app.
	 */
	private void announce(String type) { if (closed) return; sendBroadcast(new Intent(EVENT).setPackage(getPackageName()).putExtra("event", type)); }
	private void connectionState(boolean nextConnected, String nextError) {
		// Reposting under id 3100 replaces the ongoing foreground notification text.
		connected = nextConnected; lastError = nextError; getSystemService(NotificationManager.class).notify(3100,
			notification("persomes-connection", "PersoMes", nextConnected ? "Kurum ağına bağlı" : "Bağlantı yeniden deneniyor…").setOngoing(true).build());
		announce(nextConnected ? "connected" : "disconnected");
	}
	private void connect() {
		// A non-null socket means one is open or opening, which prevents duplicate connections.
		if (closed || bridge == null || socket != null) return;
		try {
			if (!(state.get("binding") instanceof JSONObject) || !Boolean.TRUE.equals(state.get("backgroundEnabled"))) { stopSelf(); return; }
			// The listener captures this value, and every callback compares it with the live
			// generation.
			long current = ++generation;
			socket = bridge.events(new WebSocketListener() {
				@Override public void onOpen(WebSocket active, Response response) {
					if (closed || current != generation) { active.cancel(); return; }
					// Resets the back-off and catches up on calls and messages missed while
					// disconnected.
					retry = 1; connectionState(true, ""); if (callMonitor != null) callMonitor.signal(); queueDrain();
				}
				@Override public void onMessage(WebSocket active, String message) {
					if (closed || current != generation) return;
					// Oversized events close the socket with 1009; the resulting onClosed or
					// onFailure goes through failed, which schedules a reconnect.
					if (message.length() > 2048) { active.close(1009, "Olay boyutu"); return; }
					try {
						String type = new JSONObject(message).optString("type");
						if ("call".equals(type)) CallAlertDiagnostics.mark(MessagingService.this, "socketCall");
						if ("wake".equals(type) || "ready".equals(type) || "call".equals(type)) {
							if (callMonitor != null) callMonitor.signal(); queueDrain();
						}
						if ("presence".equals(type)) announce("presence");
					} catch (Exception ignored) {}
				}
				@Override public void onClosed(WebSocket active, int code, String reason) { failed(current, null); }
				@Override public void onFailure(WebSocket active, Throwable error, Response response) { failed(current, response); }
			});
		} catch (Exception e) { socket = null; connectionState(false, "Kurum geçidine bağlanılamadı."); schedule(Math.min(30, retry)); retry = Math.min(30, retry * 2); }
	}
	private void failed(long current, Response response) {
		// A stale generation, meaning a socket already replaced or cancelled, leaves socket and
		// retry alone.
		if (closed || current != generation) return; socket = null;
		connectionState(false, response != null && response.code() == 403 ? "Telefon yetkisini PC'den kontrol edebilirsiniz." : "Kurum geçidine bağlanılamadı.");
		// A 403 stops the service with no retry; every other failure backs off.
		if (response != null && response.code() == 403) { stopSelf(); return; }
		schedule(Math.min(30, retry)); retry = Math.min(30, retry * 2);
	}
	private void queueDrain() {
		if (closed || work.isShutdown()) return;
		// Coalesces requests: while a drain is queued, a new request only marks drainAgain.
		if (!drainQueued.compareAndSet(false, true)) { drainAgain = true; return; }
		try { work.execute(() -> {
			// Clearing drainAgain before draining means a request that arrives during the drain
			// triggers one more pass.
			try { drainAgain = false; drain(); } finally {
				drainQueued.set(false); if (drainAgain) queueDrain();
			}
		}); }
		catch (RejectedExecutionException ignored) { drainQueued.set(false); }
	}
	private void drain() {
		if (closed) return;
		// Block lists sync first so postMessagePreviews filters blocked senders against fresh
		// data.
		try { AccountBlocks.sync(this, bridge); } catch (Exception ignored) {}
		if (visible) { announce("wake"); return; }
		try { bridge.flushPending(); } catch (Exception ignored) {}
		try {
			// Starts from the larger of the stored notification cursor and the UI's cached cursor,
			// e.g. 40 and 55 give 55.
			long cursor = 0; Object stored = state.get("notificationCursor"); Object cached = state.get("viewState");
			if (stored instanceof Number) cursor = ((Number) stored).longValue();
			if (cached instanceof JSONObject) cursor = Math.max(cursor, ((JSONObject) cached).optLong("cursor"));
			// At most 20 pages per pass; on the last page another drain is queued instead of
			// looping further.
			for (int page = 0; page < 20 && !closed; page++) {
				JSONObject result = (JSONObject) bridge.perform("GET", "/v1/poll?after=" + cursor, "");
				Object currentBinding = state.get("binding");
				// If the pairing changed mid-poll, returns without saving the cursor or posting
				// anything.
				if (closed || !(currentBinding instanceof JSONObject) || !bindingPayload.equals(((JSONObject) currentBinding).optString("payload"))) return;
				JSONArray items = result.getJSONArray("items");
				if (items.length() == 0) break;
				for (int index = 0; index < items.length(); index++) {
					JSONObject item = items.getJSONObject(index);
					// A failing call item is logged and the loop continues with the rest of the
					// page.
					if ("call".equals(item.optString("kind")) && item.optJSONObject("call") != null) try {
						CallAlertDiagnostics.mark(this, "queueCall");
						handleCall(item.getJSONObject("call"), bridge.serverNow());
					} catch (Exception error) { CallAlertDiagnostics.error(this, "queue-call", error); }
					if (item.optBoolean("notify") && "envelope".equals(item.optString("kind"))) {
						JSONObject envelope = item.optJSONObject("envelope");
						// A nudge vibrates only while its createdAt is less than 10000 behind the
						// server clock, so replayed old nudges stay silent.
						if (envelope != null && "nudge".equals(envelope.optString("purpose")) && !visible
							&& bridge.serverNow() - envelope.optLong("createdAt") < 10000L) {
							PhoneAlerts.haptic(this, envelope.optString("id"));
						}
					}
				}
				// The cursor must strictly advance, otherwise the loop stops to avoid polling the
				// same page forever.
				long next = result.optLong("cursor", cursor); if (next <= cursor) break; cursor = next;
				// Preview failures are swallowed, so the cursor below is saved and these items are
				// not notified again.
				try { if (!visible) postMessagePreviews(items); } catch (Exception ignored) {}
				state.put("notificationCursor", cursor); announce("wake");
				if (page == 19) queueDrain();
			}
		} catch (Exception e) {
			// Poll failures set an error and announce disconnected but leave the socket and
			// connected flag untouched.
			if (!closed) { lastError = "Mesajlar bağlantı yenilendiğinde eşitlenecek."; announce("disconnected"); }
		}
	}
	private void postMessagePreviews(JSONArray items) throws Exception {
		JSONObject binding = (JSONObject) state.get("binding"); String own = new JSONObject(binding.getString("payload")).getString("accountId");
		LinkedHashSet<String> senders = new LinkedHashSet<>();
		for (int index = 0; index < items.length(); index++) {
			JSONObject item = items.getJSONObject(index), envelope = item.optJSONObject("envelope");
			// Only notify-flagged envelopes with an empty purpose count as messages; nudges carry
			// a purpose and are skipped.
			if (!item.optBoolean("notify") || envelope == null || !envelope.optString("purpose").isEmpty()) continue;
			JSONObject certificate = envelope.optJSONObject("binding"); String sender = certificate == null ? "" : certificate.optString("author");
			// Senders must be 24 lowercase hex characters, not this account and not blocked; the
			// set removes duplicates and keeps order.
			if (sender.matches("[a-f0-9]{24}") && !sender.equals(own) && !AccountBlocks.blocked(this, sender)) senders.add(sender);
		}
		if (senders.isEmpty()) return;
		JSONArray bundles = (JSONArray) bridge.perform("POST", "/v1/bundles", new JSONObject().put("accountIds", new JSONArray(senders)).toString());
		Map<String, JSONObject> trusted = new HashMap<>();
		for (int index = 0; index < bundles.length(); index++) { JSONObject bundle = bundles.getJSONObject(index);
			// Bundles are keyed by the deviceId in their payload and matched later against each
			// envelope's "from" field.
			trusted.put(new JSONObject(bundle.getString("payload")).getString("deviceId"), bundle); }
		// If the directory request fails, falls back to cached people, then to an empty list, so
		// names default to "Personel".
		JSONArray directory; try { directory = (JSONArray) bridge.perform("GET", "/v1/directory", ""); }
		catch (Exception ignored) { Object cached = state.get("viewState"); directory = cached instanceof JSONObject ? ((JSONObject) cached).optJSONArray("people") : null; if (directory == null) directory = new JSONArray(); }
		Map<String, String> names = new HashMap<>();
		for (int index = 0; index < directory.length(); index++) { JSONObject person = directory.getJSONObject(index);
			names.put(person.optString("id"), MessagePreview.senderName(person.optString("name"))); }
		// Keyed by account, so a later message from the same sender replaces the earlier preview
		// but keeps its first position.
		Map<String, MessagePreview> previews = new LinkedHashMap<>();
		for (int index = 0; index < items.length(); index++) {
			try { JSONObject item = items.getJSONObject(index), envelope = item.optJSONObject("envelope");
				if (!item.optBoolean("notify") || envelope == null || !envelope.optString("purpose").isEmpty()) continue;
				// Any opening, storing or validation error skips just this item.
				JSONObject notification = bridge.openNotification(envelope, trusted.get(envelope.optString("from")));
				JSONObject message = notification.getJSONObject("payload");
				BackgroundMessages.store(this, state, bindingPayload, notification);
				JSONArray memberIds = message.optJSONArray("memberIds"); String[] members = memberIds == null ? null : new String[memberIds.length()];
				if (members != null) for (int offset = 0; offset < members.length; offset++) members[offset] = memberIds.optString(offset);
				// A file message shows a paperclip and the file name instead of its body, and only
				// after the file metadata validates.
				String body = message.optString("body", null); if (message.optJSONObject("file") != null) { FileCrypto.validate(message.getJSONObject("file")); body = "📎 " + message.getJSONObject("file").getString("name"); }
				MessagePreview preview = MessagePreview.project(own, notification.getJSONObject("binding").optString("accountId"),
					message.optString("authorId"), message.optString("kind"), message.optString("id"), message.optString("conversationId"), members, body);
				if (preview != null) previews.put(preview.accountId, preview);
			} catch (Exception ignored) {}
		}
		// Visibility is checked again after the slow network calls; the untagged 3101 is cleared,
		// and each sender's notification is tagged "message-" plus the account id, so it replaces
		// that sender's earlier one.
		if (visible) return; NotificationManager manager = getSystemService(NotificationManager.class);
		manager.cancel(3101);
		for (MessagePreview preview : previews.values())
			manager.notify("message-" + preview.accountId, 3101, MessageNotifications.build(this, state, preview, names.getOrDefault(preview.accountId, "Personel")));
	}
	private boolean stillPaired() throws Exception {
		// True only while the service is open, the stored binding payload still equals the one
		// loaded at start, and background mode is on.
		Object current = state.get("binding"); return !closed && current instanceof JSONObject
			&& bindingPayload.equals(((JSONObject) current).optString("payload")) && Boolean.TRUE.equals(state.get("backgroundEnabled"));
	}
	private String callerName(String accountId) throws Exception {
		// Uses only cached view state with no network call; an unknown caller becomes "Personel".
		Object cached = state.get("viewState"); JSONArray people = cached instanceof JSONObject ? ((JSONObject) cached).optJSONArray("people") : null;
		if (people != null) for (int index = 0; index < people.length(); index++) {
			JSONObject person = people.optJSONObject(index);
			if (person != null && accountId.equals(person.optString("id"))) return MessagePreview.senderName(person.optString("name"));
		}
		return "Personel";
	}
	/**
	 * Returns true only for a live ringing call addressed to this account; callProgress.accept
	 * rejects ids or states it does not accept.
	 */
	private boolean handleCall(JSONObject call, long serverNow) throws Exception {
		if (!stillPaired()) return false;
		String own = new JSONObject(bindingPayload).getString("accountId"), id = call.optString("id"), status = call.optString("state");
		if (!id.matches("[a-f0-9]{32}") || !callProgress.accept(id, status)) return false;
		// A non-ringing state cancels any alert for that id, even for calls where this account is
		// not the callee.
		if (!"ringing".equals(status)) PhoneAlerts.cancel(this, id);
		if (!own.equals(call.optString("callee"))) return false;
		if ("ringing".equals(status) && IncomingCallPolicy.remaining(call.optLong("createdAt"), serverNow) > 0) {
			CallAlertDiagnostics.mark(this, "ringingSeen");
			if (!visible) PhoneAlerts.incoming(this, call, callerName(call.optString("caller")), serverNow);
			else CallAlertDiagnostics.mark(this, "foregroundCall");
			return true;
		}
		return false;
	}
	private void processCalls() {
		try {
			// Pairing is checked again after the network call, since it may be removed while the
			// status request is in flight.
			if (!stillPaired()) return;
			JSONArray calls = (JSONArray) callBridge.callStatus();
			if (!stillPaired()) return;
			CallAlertDiagnostics.mark(this, "checked"); long serverNow = callBridge.serverNow();
			for (int index = 0; index < calls.length(); index++) handleCall(calls.getJSONObject(index), serverNow);
			Object pending = state.get("pendingCall");
			// A pending call alert whose expiresElapsed has passed on the elapsed-realtime clock
			// is cancelled.
			if (pending instanceof JSONObject && ((JSONObject) pending).optLong("expiresElapsed") <= SystemClock.elapsedRealtime())
				PhoneAlerts.cancel(this, ((JSONObject) pending).optString("id"));
		} catch (Exception error) { if (!closed) CallAlertDiagnostics.error(this, "call-status", error); }
	}
	private void scheduleCallTest() {
		// A new request replaces any test still waiting, so only one fires.
		if (testCall != null) main.removeCallbacks(testCall);
		testCall = () -> { try {
			if (!stillPaired() || visible) return;
			// The test is skipped while visible, during an active call, or while a real (not
			// localTest) pending call exists.
			Object active = state.get("activeCall"); if (active instanceof String && !((String) active).isEmpty()) return;
			Object pending = state.get("pendingCall"); if (pending instanceof JSONObject && !((JSONObject) pending).optBoolean("localTest")) return;
			// The dashless UUID gives 32 hex characters, matching the call id format that
			// handleCall accepts.
			String own = new JSONObject(bindingPayload).getString("accountId"), id = UUID.randomUUID().toString().replace("-", "");
			long now = System.currentTimeMillis();
			PhoneAlerts.incoming(this, new JSONObject().put("id", id).put("callee", own).put("kind", "audio")
				.put("createdAt", now).put("localTest", true), "PersoMes arama testi", now);
			// The fake alert cancels itself after 20 seconds.
			main.postDelayed(() -> { try { PhoneAlerts.cancel(this, id); } catch (Exception ignored) {} }, 20_000L);
		} catch (Exception e) { CallAlertDiagnostics.error(this, "local-test", e); } };
		main.postDelayed(testCall, 3000);
	}
	@Override public void onDestroy() {
		// closed is set first so queued tasks and callbacks bail out; bumping generation makes
		// callbacks from the cancelled socket stale, and clearing the main handler drops a pending
		// test call.
		closed = true; main.removeCallbacksAndMessages(null); IncomingCallOverlay.hide(null); IncomingCallSound.stop(null); running = false; connected = false; generation++;
		if (socket != null) socket.cancel(); try { if (networks != null) connectivity.unregisterNetworkCallback(networks); } catch (Exception ignored) {}
		if (callMonitor != null) callMonitor.close(); if (callBridge != null) callBridge.close();
		// shutdownNow discards queued work and interrupts a running drain or connect.
		if (bridge != null) bridge.close(); work.shutdownNow(); super.onDestroy();
	}
}
