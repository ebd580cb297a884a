/*
 * Validates an opened direct-message payload against the phone's account binding, then merges it
 * into the cached "viewState" kept in SecureState. The payload must be of kind "message", come
 * from the account named in the sender binding, and belong to the same institution. It must list
 * exactly two distinct members that include both the local account and the author, and its
 * conversation id must match a hash of the sorted member pair. Under ViewCache.LOCK the message is
 * merged into that peer's list, sorted and bounded. The binding is checked again before the write,
 * so an account change during the merge aborts it.
 */
package com.valtatia.persomes.preview;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackgroundMessages {
    /**
     * Returns false when the payload is not a message or the peer is blocked. Throws
     * SecurityException when the scope, members, conversation or date fail validation.
     */
    static boolean store(Context context, SecureState state, String expectedBinding, JSONObject opened) throws Exception {
        JSONObject payload = opened.getJSONObject("payload");
        JSONObject sender = opened.getJSONObject("binding");
        if (!"message".equals(payload.optString("kind"))) return false;
        JSONObject binding = paired(state, expectedBinding);
        JSONObject ownBinding = new JSONObject(binding.getString("payload"));
        String own = ownBinding.getString("accountId");
        String author = payload.optString("authorId");
        String id = payload.optString("id");
        JSONArray members = payload.optJSONArray("memberIds");
        String body = payload.optString("body", null);
        // Account ids must be 24 lowercase hex characters. The body may be empty but at most
        // 10,000 characters; the message id must be 1 to 80 characters.
        if (!own.matches("[a-f0-9]{24}") || !author.equals(sender.optString("accountId")) || !ownBinding.optString("institutionId").equals(sender.optString("institutionId")) || members == null || members.length() != 2 || body == null || body.length() > 10000 || id.isEmpty() || id.length() > 80) throw new SecurityException("Arka plan mesaj kapsamı geçersiz.");
        String first = members.getString(0);
        String second = members.getString(1);
        if (!first.matches("[a-f0-9]{24}") || !second.matches("[a-f0-9]{24}") || first.equals(second) || !Arrays.asList(first, second).contains(own) || !Arrays.asList(first, second).contains(author)) throw new SecurityException("Arka plan alıcısı geçersiz.");
        String peer = own.equals(first) ? second : first;
        // Both members compute the same id whatever the order: members [b…, a…] are sorted to
        // "a…:b…", hashed, and the first 24 characters are kept.
        String conversation = CryptoCore.hash(CryptoCore.bytes(first.compareTo(second) < 0 ? first + ":" + second : second + ":" + first)).substring(0, 24);
        if (!conversation.equals(payload.optString("conversationId"))) throw new SecurityException("Arka plan sohbeti geçersiz.");
        Object date = payload.opt("createdAt");
        // createdAt must be an integral number within ±9,007,199,254,740,991 (2^53 − 1), so 1.5
        // and 1e16 are both rejected.
        if (!(date instanceof Number) || ((Number) date).doubleValue() != ((Number) date).longValue() || Math.abs(((Number) date).doubleValue()) > 9_007_199_254_740_991d) throw new SecurityException("Mesaj tarihi geçersiz.");
        // A message from a blocked peer is dropped silently: false is returned and nothing is
        // stored.
        if (AccountBlocks.blocked(context, peer)) return false;
        JSONObject message = new JSONObject()
                .put("id", id)
                .put("authorId", author)
                .put("body", body)
                .put("createdAt", date)
                .put("sent", true);
        // Attachment metadata is validated before it is stored with the message.
        if (payload.has("file")) {
            FileCrypto.validate(payload.getJSONObject("file"));
            message.put("file", payload.getJSONObject("file"));
        }
        synchronized (ViewCache.LOCK) {
            paired(state, expectedBinding);
            Object cached = state.get("viewState");
            JSONObject previous = cached instanceof JSONObject ? (JSONObject) cached : null;
            // The existing state is reused only if it belongs to this account. Otherwise a fresh
            // skeleton with a placeholder name and cursor 0 is used, so another account's cache is
            // never merged in.
            JSONObject incoming = previous != null && previous.optJSONObject("me") != null && own.equals(previous.getJSONObject("me").optString("id"))
                    ? new JSONObject(previous.toString())
                    : new JSONObject().put("me", new JSONObject().put("id", own).put("name", "Personel")).put("cursor", 0);
            // The copy's messages are replaced with just this one message under the peer; merge
            // combines it with the earlier history.
            incoming.put("messages", new JSONObject().put(peer, new JSONArray().put(message)));
            FileTransfers.get(context).history().archive(incoming);
            JSONObject merged = ViewCache.merge(previous, incoming, own);
            JSONArray list = merged.getJSONObject("messages").getJSONArray(peer);
            List<JSONObject> ordered = new ArrayList<>();
            for (int index = 0; index < list.length(); index++) ordered.add(list.getJSONObject(index));
            // Sorted by createdAt, then by id, so messages with equal timestamps keep a stable
            // order.
            ordered.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("createdAt")).thenComparing(item -> item.optString("id")));
            merged.getJSONObject("messages").put(peer, new JSONArray(ordered));
            JSONObject bounded = ViewCache.bound(merged);
            // Checked once more right before writing, so a binding that changed during the merge
            // throws instead of overwriting another account's view.
            paired(state, expectedBinding);
            state.put("viewState", bounded);
        }
        return true;
    }

    /**
     * Requires a stored binding object whose "payload" string equals the expected one; anything
     * else throws SecurityException.
     */
    private static JSONObject paired(SecureState state, String expected) throws Exception {
        Object binding = state.get("binding");
        if (!(binding instanceof JSONObject) || !expected.equals(((JSONObject) binding).optString("payload"))) {
            throw new SecurityException("Telefon hesabı değişti.");
        }
        return (JSONObject) binding;
    }
}
