/*
 * Merges a fresh server snapshot of the user's view into the cached one, and trims the result to a
 * size limit. merge first checks that both belong to the given account. It then combines messages
 * per peer by id, keeps the higher cursor and joins the hidden, read-receipt, removal and
 * nudge-reset maps. bound works on a copy: it keeps the newest 2,000 read receipts, drops the
 * oldest sent messages while the JSON exceeds MAX_BYTES, and caps each conversation at 100 items
 * by removing sent ones. Neither method changes its arguments.
 */
package com.valtatia.persomes.preview;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ViewCache {
    /**
     * Limit compared with the length of CryptoCore.bytes of the serialized snapshot.
     */
    static final int MAX_BYTES = 1_000_000;
    static final Object LOCK = new Object();

    static JSONObject merge(JSONObject previous, JSONObject snapshot, String accountId) throws Exception {
        JSONObject me = snapshot.optJSONObject("me");
        // A snapshot for another account, or one without me, throws instead of being merged.
        if (me == null || !accountId.equals(me.optString("id"))) {
            throw new SecurityException("Önbellek hesabı değişti.");
        }
        JSONObject next = new JSONObject(snapshot.toString());
        if (previous == null || previous.optJSONObject("me") == null
                || !accountId.equals(previous.getJSONObject("me").optString("id"))) {
            // Nothing cached for this account: the new snapshot is taken as is.
            return next;
        }

        JSONObject messages = new JSONObject();
        // Peers are walked in order: first those from previous, then ones found only in the
        // snapshot.
        Set<String> peers = keys(previous.optJSONObject("messages"));
        peers.addAll(keys(snapshot.optJSONObject("messages")));
        for (String peer : peers) {
            LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<>();
            // Previous items go in first, so each id keeps its first position, and a snapshot copy
            // replaces the stored one with the flags combined.
            for (JSONObject user : java.util.Arrays.asList(previous, snapshot)) {
                JSONArray items = user.optJSONObject("messages") == null
                        ? null : user.getJSONObject("messages").optJSONArray(peer);
                if (items == null) continue;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = new JSONObject(items.getJSONObject(i).toString());
                    JSONObject old = byId.get(item.optString("id"));
                    if (old != null) {
                        // A message id claimed by another author keeps the earlier entry.
                        if (!old.optString("authorId").equals(item.optString("authorId"))) continue;
                        // Flags only ever turn on: old sent=true against new sent=false and
                        // read=true ends as sent=true, read=true.
                        item.put("sent", old.optBoolean("sent") || item.optBoolean("sent"));
                        item.put("read", old.optBoolean("read") || item.optBoolean("read"));
                        item.put("hidden", old.optBoolean("hidden") || item.optBoolean("hidden"));
                        Set<String> readBy = new LinkedHashSet<>();
                        for (JSONObject source : java.util.Arrays.asList(old, item)) {
                            JSONArray values = source.optJSONArray("readBy");
                            if (values == null) continue;
                            for (int j = 0; j < values.length(); j++) {
                                readBy.add(values.getString(j));
                            }
                        }
                        // readBy becomes the union of both lists in first-seen order; an empty
                        // union leaves the item's own field as it was.
                        if (!readBy.isEmpty()) item.put("readBy", new JSONArray(readBy));
                        if (item.optBoolean("sent")) {
                            // A sent message no longer carries an earlier send error.
                            item.remove("error");
                        }
                    }
                    // getString throws on an item without an id, so every message must carry one.
                    byId.put(item.getString("id"), item);
                }
            }
            messages.put(peer, new JSONArray(byId.values()));
        }
        next.put("messages", messages);
        // cursor is the larger of the two, and a missing cursor counts as 0.
        next.put("cursor", Math.max(previous.optLong("cursor"), snapshot.optLong("cursor")));

        for (String listName : java.util.Arrays.asList("hiddenMessages", "readReceipts")) {
            JSONObject merged = new JSONObject();
            for (JSONObject user : java.util.Arrays.asList(previous, snapshot)) {
                JSONObject source = user.optJSONObject(listName);
                if (source == null) continue;
                for (String peer : keys(source)) {
                    JSONObject target = merged.optJSONObject(peer);
                    // The peer entry is created even when its id map is not an object.
                    if (target == null) { target = new JSONObject(); merged.put(peer, target); }
                    JSONObject ids = source.optJSONObject(peer);
                    if (ids == null) continue;
                    for (String id : keys(ids)) {
                        if ("hiddenMessages".equals(listName)) {
                            // A message is hidden if either side marks it hidden.
                            target.put(id, target.optBoolean(id) || ids.optBoolean(id));
                        } else {
                            Set<String> readers = new LinkedHashSet<>();
                            for (JSONArray values : java.util.Arrays.asList(
                                target.optJSONArray(id), ids.optJSONArray(id))) {
                                if (values == null) continue;
                                for (int i = 0; i < values.length(); i++) readers.add(values.getString(i));
                            }
                            // Readers are the union of both arrays; for example, [a] and [a,b]
                            // give [a,b].
                            target.put(id, new JSONArray(readers));
                        }
                    }
                }
            }
            next.put(listName, merged);
        }
        for (String listName : java.util.Arrays.asList("removals", "nudgeResets")) {
            JSONObject merged = new JSONObject();
            for (JSONObject user : java.util.Arrays.asList(previous, snapshot)) {
                JSONObject source = user.optJSONObject(listName);
                if (source == null) continue;
                for (String id : keys(source)) {
                    // Snapshot removals overwrite previous ones, while nudge resets keep the
                    // larger number per id.
                    merged.put(id, "nudgeResets".equals(listName)
                        ? Math.max(merged.optLong(id), source.optLong(id)) : source.get(id));
                }
            }
            next.put(listName, merged);
        }
        return next;
    }

    static JSONObject bound(JSONObject snapshot) throws Exception {
        JSONObject bounded = new JSONObject(snapshot.toString());
        JSONObject messages = bounded.optJSONObject("messages");
        // Without messages nothing is trimmed, not even receipts.
        if (messages == null) return bounded;
        JSONObject receipts = bounded.optJSONObject("readReceipts");
        if (receipts != null) {
            java.util.List<String[]> entries = new java.util.ArrayList<>();
            for (String peer : keys(receipts)) for (String id : keys(receipts.optJSONObject(peer))) entries.add(new String[]{peer, id});
            // Entries are removed from the front, so with 2,500 entries the first 500 go and the
            // last 2,000 stay; at 2,000 or fewer the loop does not run.
            for (int i = 0; i < entries.size() - 2_000; i++)
                receipts.getJSONObject(entries.get(i)[0]).remove(entries.get(i)[1]);
        }
        java.util.List<JSONObject> sent = new java.util.ArrayList<>();
        for (String peer : keys(messages)) {
            JSONArray conversation = messages.getJSONArray(peer);
            for (int i = 0; i < conversation.length(); i++) {
                JSONObject item = conversation.getJSONObject(i);
                if (item.optBoolean("sent")) sent.add(new JSONObject().put("peer", peer)
                    .put("id", item.getString("id")).put("at", item.optLong("createdAt")));
            }
        }
        // Oldest sent messages by createdAt come first; unsent messages are never candidates here.
        sent.sort(java.util.Comparator.comparingLong(item -> item.optLong("at")));
        // The running size drops by each removed message's own serialized length, so it is an
        // estimate rather than a re-measured total.
        int bytes = CryptoCore.bytes(bounded.toString()).length;
        for (JSONObject item : sent) {
            if (bytes <= MAX_BYTES) break;
            JSONArray conversation = messages.getJSONArray(item.getString("peer"));
            for (int i = 0; i < conversation.length(); i++) {
                if (item.getString("id").equals(conversation.getJSONObject(i).optString("id"))) {
                    bytes -= CryptoCore.bytes(conversation.getJSONObject(i).toString()).length;
                    conversation.remove(i); break;
                }
            }
        }
        // Each conversation over 100 items loses its earliest sent messages by position; if only
        // unsent ones remain, it can stay above 100.
        for (String peer : keys(messages)) {
            JSONArray conversation = messages.getJSONArray(peer);
            while (conversation.length() > 100) {
                int removable = -1;
                for (int i = 0; i < conversation.length(); i++) {
                    if (conversation.getJSONObject(i).optBoolean("sent")) { removable = i; break; }
                }
                if (removable < 0) break;
                conversation.remove(removable);
            }
        }
        return bounded;
    }

    /**
     * Returns an insertion-ordered key set, empty for null, so callers can iterate without null
     * checks.
     */
    private static Set<String> keys(JSONObject object) {
        Set<String> result = new LinkedHashSet<>();
        if (object != null) object.keys().forEachRemaining(result::add);
        return result;
    }
}
