/*
 * Receives push wakes and catch-up runs, pulls the matching notification items from the server
 * through the bridge, and turns them into call alerts, nudge haptics and per-account message
 * notifications. The binding payload is snapshotted at construction, and stillPaired is rechecked
 * after each network round trip, so results fetched for a pairing that has since changed are
 * dropped. receive picks either the single-item wake path or the cursor-based poll path, and both
 * feed dispatch. dispatch filters out items the UI already shows, handles calls and nudges, and
 * then hands plain messages to postMessagePreviews. postMessagePreviews fetches author bundles and
 * names, opens each envelope, keeps the newest per account and publishes through publishPreview.
 */
package com.valtatia.persomes.preview;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushInbox implements AutoCloseable {
    /**
     * Static, so the same progress tracker is shared by every PushInbox created in the process;
     * handleCall consults it before acting on any call update.
     */
    private static final IncomingCallProgress callProgress = new IncomingCallProgress();
    private final Context context;
    private final SecureState state;
    private final NativeBridge bridge;
    /**
     * Binding payload as it was at construction; stillPaired compares the current binding against
     * it, and handleCall reads the own account id from it.
     */
    private final String bindingPayload;

    PushInbox(Context context) throws Exception {
        this.context = context;
        state = SecureState.getInstance(context);
        bridge = new NativeBridge(null, context);
        bindingPayload = PushMessaging.binding(state);
        // Registering a channel id that already exists does not create a second channel, so this
        // runs on every construction.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("persomes-messages", "Kurum mesajları", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * True only while push is ready and the stored binding still equals the snapshot, so a
     * re-pairing mid-run stops all further work.
     */
    private boolean stillPaired() throws Exception {
        return PushMessaging.ready(context)
                && bindingPayload.equals(PushMessaging.binding(state));
    }

    /**
     * Returns true when the work is finished, including early exits on lost pairing or a bad id;
     * returns false only after two poll pages each advanced the cursor and the server still
     * reported hasMore.
     */
    boolean receive(String wakeId) throws Exception {
        if (!stillPaired()) return true;
        AccountBlocks.sync(context, bridge);
        if (wakeId != null) {
            // A malformed id (anything but 32 lowercase hex characters) ends the run as done
            // rather than issuing a request.
            if (!wakeId.matches("[a-f0-9]{32}")) return true;
            JSONObject response = (JSONObject) bridge.perform(
                    "GET", "/v1/notifications/" + wakeId, "");
            // Rechecked after the request, because the pairing may have changed while it was in
            // flight.
            if (!stillPaired()) return true;
            JSONObject item = response.optJSONObject("item");
            if (item != null) dispatch(new JSONArray().put(item));
            context.sendBroadcast(new Intent("com.example.persomes.preview.CONNECTION")
                    .setPackage(context.getPackageName()).putExtra("event", "wake"));
            return true;
        }
        // Catch-up path: starts from the larger of the saved catch-up cursor and the cursor the UI
        // last cached; for example, saved 40 and cached 55 polls after 55.
        Object stored = state.get("pushCatchupCursor");
        long cursor = stored instanceof Number ? ((Number) stored).longValue() : 0L;
        Object cached = state.get("viewState");
        if (cached instanceof JSONObject) {
            cursor = Math.max(cursor, ((JSONObject) cached).optLong("cursor"));
        }
        for (int pages = 0; pages < 2; pages++) {
            JSONObject poll = (JSONObject) bridge.perform(
                    "GET", "/v1/poll?after=" + cursor, "");
            if (!stillPaired()) return true;
            dispatch(poll.getJSONArray("items"));
            // A missing cursor defaults to the current one, so a page that does not advance ends
            // the run instead of fetching the same page again.
            long next = poll.optLong("cursor", cursor);
            if (next <= cursor) return true;
            cursor = next;
            // Saved only after dispatch succeeds, so if dispatch throws, the cursor is unchanged
            // and the same items are fetched on the next run.
            state.put("pushCatchupCursor", cursor);
            if (!poll.optBoolean("hasMore")) return true;
        }
        // Both pages were consumed and more remain.
        return false;
    }

    private void dispatch(JSONArray items) throws Exception {
        if (!stillPaired()) return;
        Object cached = state.get("viewState");
        // Highest sequence the UI has already rendered, or 0 when there is no cached view state.
        long displayed = cached instanceof JSONObject
                ? ((JSONObject) cached).optLong("cursor") : 0L;
        // Calls are always handled; other items only when newer than what the UI already shows.
        JSONArray pollItems = new JSONArray();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            boolean call = "call".equals(item.optString("kind"));
            // With displayed = 100, a message at seq 100 is dropped and one at seq 101 is kept; a
            // call item is kept whatever its seq.
            boolean alreadyVisible = !call && item.optLong("seq") <= displayed;
            if (!alreadyVisible) pollItems.put(item);
        }
        for (int index = 0; index < pollItems.length(); index++) {
            JSONObject item = pollItems.getJSONObject(index);
            if ("call".equals(item.optString("kind"))
                    && item.optJSONObject("call") != null) {
                // The return value is not used here; handleCall applies its own pairing, id and
                // callee checks.
                handleCall(item.getJSONObject("call"), bridge.serverNow());
            }
            JSONObject envelope = item.optJSONObject("envelope");
            // A haptic fires only for notify-flagged nudges while the app is not visible and only
            // within 10 seconds of the envelope's createdAt, measured against server time.
            if (item.optBoolean("notify") && envelope != null
                    && "nudge".equals(envelope.optString("purpose"))
                    && !MessagingService.visible
                    && bridge.serverNow() - envelope.optLong("createdAt") < 10_000L) {
                PhoneAlerts.haptic(context, envelope.optString("id"));
            }
        }
        // When the app is visible, no message notifications are posted.
        if (!MessagingService.visible) {
            postMessagePreviews(pollItems);
        }
    }

    private void postMessagePreviews(JSONArray pollItems) throws Exception {
        // Own account id from the stored binding; this throws if no binding is stored.
        String own = new JSONObject(((JSONObject) state.get("binding")).getString("payload")).getString("accountId");
        LinkedHashSet<String> wanted = new LinkedHashSet<>();
        for (int index = 0; index < pollItems.length(); index++) {
            JSONObject item = pollItems.getJSONObject(index);
            JSONObject envelope = item.optJSONObject("envelope");
            // Only notify-flagged envelopes with an empty purpose count as plain messages; nudges
            // and other purposes are skipped here and again in the opening loop below.
            if (!item.optBoolean("notify") || envelope == null
                    || !envelope.optString("purpose").isEmpty()) continue;
            JSONObject binding = envelope.optJSONObject("binding");
            String author = binding == null ? "" : binding.optString("author");
            // Authors must be 24 lowercase hex characters, not the own account, and not blocked;
            // the LinkedHashSet removes duplicates and keeps first-seen order for the bundle
            // request.
            if (author.matches("[a-f0-9]{24}") && !author.equals(own)
                    && !AccountBlocks.blocked(context, author)) wanted.add(author);
        }
        // Without a wanted author, the bundle and directory requests are skipped entirely.
        if (wanted.isEmpty()) return;
        JSONArray bundles = (JSONArray) bridge.perform("POST", "/v1/bundles",
                new JSONObject().put("accountIds", new JSONArray(wanted)).toString());
        Map<String, JSONObject> authors = new HashMap<>();
        for (int index = 0; index < bundles.length(); index++) {
            JSONObject bundle = bundles.getJSONObject(index);
            // Bundles are keyed by the deviceId inside their payload, which is then matched
            // against each envelope's "from" field.
            authors.put(new JSONObject(bundle.getString("payload")).getString("deviceId"), bundle);
        }
        JSONArray people;
        try {
            people = (JSONArray) bridge.perform("GET", "/v1/directory", "");
        } catch (Exception error) {
            Object cached = state.get("viewState");
            people = cached instanceof JSONObject ? ((JSONObject) cached).optJSONArray("people") : null;
            if (people == null) people = new JSONArray();
        }
        Map<String, String> names = new HashMap<>();
        for (int index = 0; index < people.length(); index++) {
            JSONObject person = people.getJSONObject(index);
            names.put(person.optString("id"), MessagePreview.senderName(person.optString("name")));
        }
        Map<String, MessagePreview> freshest = new LinkedHashMap<>();
        Map<String, Long> sequences = new HashMap<>();
        for (int index = 0; index < pollItems.length(); index++) {
            // Each item is opened in its own try block, so one item that fails to open, store or
            // validate is skipped without affecting the others.
            try {
                JSONObject item = pollItems.getJSONObject(index);
                JSONObject envelope = item.optJSONObject("envelope");
                if (!item.optBoolean("notify") || envelope == null
                        || !envelope.optString("purpose").isEmpty()) continue;
                JSONObject opened = bridge.openNotification(envelope, authors.get(envelope.optString("from")));
                JSONObject payload = opened.getJSONObject("payload");
                // Stored before the preview is built, so the message is kept even when project
                // returns null.
                BackgroundMessages.store(context, state, bindingPayload, opened);
                JSONArray rawMembers = payload.optJSONArray("memberIds");
                String[] members = rawMembers == null ? null : new String[rawMembers.length()];
                if (members != null) {
                    for (int offset = 0; offset < members.length; offset++) {
                        members[offset] = rawMembers.optString(offset);
                    }
                }
                String body = payload.optString("body", null);
                // For attachments, the file metadata is validated first, and the preview text
                // becomes a clip marker plus the file name instead of the body.
                if (payload.optJSONObject("file") != null) {
                    FileCrypto.validate(payload.getJSONObject("file"));
                    body = "📎 " + payload.getJSONObject("file").getString("name");
                }
                MessagePreview preview = MessagePreview.project(
                        own, opened.getJSONObject("binding").optString("accountId"),
                        payload.optString("authorId"), payload.optString("kind"),
                        payload.optString("id"), payload.optString("conversationId"),
                        members, body);
                // Keeps only the highest-seq preview per account; for example, seq 5 and then seq
                // 3 for the same account keeps seq 5. The default of -1 lets seq 0 in, but
                // publishPreview later discards it.
                if (preview != null && item.optLong("seq") > sequences.getOrDefault(preview.accountId, -1L)) {
                    freshest.put(preview.accountId, preview);
                    sequences.put(preview.accountId, item.optLong("seq"));
                }
            } catch (Exception ignored) {
            }
        }
        // Visibility is checked again after the network work, since the app may have come to the
        // foreground meanwhile.
        if (MessagingService.visible) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // cancel(id) clears only the untagged notification with this id; the per-account tagged
        // ones are replaced by notify with the same tag.
        manager.cancel(3101);
        for (MessagePreview preview : freshest.values()) {
            publishPreview(manager, preview, names.getOrDefault(preview.accountId, "Personel"),
                    sequences.getOrDefault(preview.accountId, 0L));
        }
    }

    /**
     * Locks the state object so that reading, comparing and rewriting the saved per-account
     * sequences cannot interleave with another caller holding the same lock.
     */
    private void publishPreview(NotificationManager manager, MessagePreview preview,
                                String sender, long sequence) throws Exception {
        if (sequence <= 0L) return;
        synchronized (state) {
            if (MessagingService.visible || !stillPaired()) return;
            Object saved = state.get("pushPreviewSequences");
            JSONObject sequences = saved instanceof JSONObject ? (JSONObject) saved : new JSONObject();
            // Sequences are persisted per account, so a preview already shown at this or a higher
            // sequence is not posted again on a later run.
            if (sequence <= sequences.optLong(preview.accountId, -1L)) return;
            // The tag is per account and the id is shared, so each account has at most one message
            // notification.
            manager.notify("message-" + preview.accountId, 3101,
                    MessageNotifications.build(context, state, preview, sender));
            sequences.put(preview.accountId, sequence);
            // Caps the map at 512 accounts by removing whichever key the iterator returns first.
            while (sequences.length() > 512) {
                sequences.remove(sequences.keys().next());
            }
            state.put("pushPreviewSequences", sequences);
        }
    }

    /**
     * Looks up the caller's display name only in the cached view state, with no network request,
     * and falls back to the default name.
     */
    private String callerName(String accountId) throws Exception {
        Object cached = state.get("viewState");
        JSONArray people = cached instanceof JSONObject ? ((JSONObject) cached).optJSONArray("people") : null;
        if (people != null) {
            for (int index = 0; index < people.length(); index++) {
                JSONObject person = people.optJSONObject(index);
                if (person != null && accountId.equals(person.optString("id"))) {
                    return MessagePreview.senderName(person.optString("name"));
                }
            }
        }
        return "Personel";
    }

    /**
     * Returns true only when a ringing call for this account is still within its ring window; an
     * alert is raised only if the app is also not visible.
     */
    private boolean handleCall(JSONObject call, long now) throws Exception {
        if (!stillPaired()) return false;
        String accountId = new JSONObject(bindingPayload).getString("accountId");
        String callId = call.optString("id");
        String status = call.optString("state");
        // Rejects ids that are not 32 lowercase hex characters and any id/status pair that
        // callProgress does not accept.
        if (!callId.matches("[a-f0-9]{32}") || !callProgress.accept(callId, status)) return false;
        // Any non-ringing status clears that call's alert. This runs before the callee check, so
        // the alert is cleared whichever account the call targets.
        if (!"ringing".equals(status)) PhoneAlerts.cancel(context, callId);
        if (!accountId.equals(call.optString("callee"))) return false;
        // IncomingCallPolicy.remaining decides from createdAt and server time whether the ring
        // window is still open.
        if ("ringing".equals(status)
                && IncomingCallPolicy.remaining(call.optLong("createdAt"), now) > 0L) {
            CallAlertDiagnostics.mark(context, "ringingSeen");
            if (!MessagingService.visible) {
                PhoneAlerts.incoming(context, call, call.optBoolean("localTest")
                        ? "PersoMes arama testi" : callerName(call.optString("caller")), now);
            } else CallAlertDiagnostics.mark(context, "foregroundCall");
            return true;
        }
        return false;
    }

    @Override
    public void close() { bridge.close(); }
}
