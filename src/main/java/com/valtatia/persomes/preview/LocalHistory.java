/*
 * Keeps an encrypted local copy of chat messages and transfer jobs in a private SQLite database,
 * one row per owner, peer and message id. Every operation first resolves the owner from the stored
 * binding, so rows of another account are never read or written. archive merges incoming message
 * lists into the table, recent, page and message read them back, and hide and clear only set the
 * hidden flag. markSent loads a stored message, flags it sent and sends it back through archive.
 * All public methods lock the instance, and Java locks are reentrant, so markSent can call message
 * and archive while holding the lock.
 */
package com.valtatia.persomes.preview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalHistory {
    private final SQLiteDatabase db;
    private final SecureState state;

    LocalHistory(Context context) throws Exception {
        state = SecureState.getInstance(context);
        db = context.openOrCreateDatabase("persomes-history.sqlite", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS messages(owner TEXT,peer TEXT,id TEXT,at INTEGER,payload TEXT NOT NULL,hidden INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(owner,peer,id))");
        boolean hasDigest = false;
        try (Cursor columns = db.rawQuery("PRAGMA table_info(messages)", null)) {
            while (columns.moveToNext()) hasDigest |= "digest".equals(columns.getString(1));
        }
        if (!hasDigest) db.execSQL("ALTER TABLE messages ADD COLUMN digest TEXT NOT NULL DEFAULT ''");
        // Matches the owner and peer filters and the at, id ordering used by peers, recent, page
        // and clear.
        db.execSQL("CREATE INDEX IF NOT EXISTS history_person_date ON messages(owner,peer,at,id)");
        db.execSQL("CREATE TABLE IF NOT EXISTS jobs(owner TEXT,id TEXT,payload TEXT NOT NULL,PRIMARY KEY(owner,id))");
    }

    /**
     * Reads accountId from the JSON inside the binding's payload. It must be exactly 24 lowercase
     * hex characters, otherwise a SecurityException is thrown.
     */
    synchronized String owner() throws Exception {
        Object bound = state.get("binding");
        if (!(bound instanceof JSONObject)) throw new SecurityException("Telefon eşleştirilmemiş.");
        String id = new JSONObject(((JSONObject) bound).getString("payload")).getString("accountId");
        if (!id.matches("[a-f0-9]{24}")) throw new SecurityException("Hesap geçersiz.");
        return id;
    }

    /**
     * Peer ids follow the same 24-hex rule as owner ids. Null is rejected too.
     */
    private void requirePeer(String id) {
        if (id == null || !id.matches("[a-f0-9]{24}")) throw new SecurityException("Sohbet geçersiz.");
    }

    /**
     * Mutates the items inside the given cache (hidden flag and merged fields) and returns that
     * same object.
     */
    synchronized JSONObject archive(JSONObject cache) throws Exception {
        String owner = owner();
        // A cache without "me" is compared against an empty id, which can never equal a 24-hex
        // owner, so it is rejected.
        if (!owner.equals(cache.optJSONObject("me") == null ? "" : cache.getJSONObject("me").optString("id")))
            throw new SecurityException("Geçmiş hesabı değişti.");
        JSONObject conversations = cache.optJSONObject("messages");
        if (conversations == null) return cache;
        for (Iterator<String> peers = conversations.keys(); peers.hasNext(); ) {
            String person = peers.next();
            requirePeer(person);
            JSONArray messages = conversations.getJSONArray(person);
            for (int i = 0; i < messages.length(); i++) {
                JSONObject item = messages.getJSONObject(i);
                String id = item.getString("id");
                // Ids over 80 characters are skipped, and so are items authored by anyone other
                // than the owner or this peer.
                if (id.length() > 80 || !Arrays.asList(owner, person).contains(item.optString("authorId"))) continue;
                // Hidden is sticky: once a row is stored hidden, a later copy that says false
                // still stays hidden.
                boolean hidden = item.optBoolean("hidden") || hidden(owner, person, id);
                item.put("hidden", hidden);
                // The digest covers the canonical form, hidden flag included, so an unchanged item
                // is skipped without decrypting the stored payload.
                String digest = CryptoCore.hash(CryptoCore.bytes(NativeBridge.canonical(item)));
                try (Cursor stored = db.rawQuery("SELECT digest,payload FROM messages WHERE owner=? AND peer=? AND id=?", new String[]{owner, person, id})) {
                    if (stored.moveToFirst()) {
                        if (digest.equals(stored.getString(0))) continue;
                        // The label passed to unprotect must be built exactly as it was in protect
                        // below, or decryption of the stored row fails.
                        JSONObject old = new JSONObject(state.unprotect(stored.getString(1), "history:" + owner + ":" + person + ":" + id));
                        if (old.optString("authorId").equals(item.optString("authorId"))) {
                            // Revisions compare as strings. When the stored revision sorts after
                            // the incoming one, the stored body and edit fields win. On a tie the
                            // incoming fields stay.
                            if (old.optString("editRevision").compareTo(item.optString("editRevision")) > 0)
                                for (String field : Arrays.asList("body", "editedAt", "editRevision", "format"))
                                    if (old.has(field)) item.put(field, old.get(field));
                            // Read and sent only move from false to true. A sent message drops any
                            // error text.
                            if (old.optBoolean("read")) item.put("read", true);
                            if (old.optBoolean("sent")) { item.put("sent", true); item.remove("error"); }
                            // Readers from both copies are merged, old ones first and without
                            // duplicates, keeping only the owner and the peer.
                            Set<String> readers = new LinkedHashSet<>();
                            for (JSONObject source : Arrays.asList(old, item)) {
                                JSONArray values = source.optJSONArray("readBy");
                                if (values != null) for (int j = 0; j < values.length(); j++) if (Arrays.asList(owner, person).contains(values.optString(j))) readers.add(values.getString(j));
                            }
                            if (!readers.isEmpty()) item.put("readBy", new JSONArray(readers));
                            // Recomputed after merging so the stored digest matches the payload
                            // actually written.
                            digest = CryptoCore.hash(CryptoCore.bytes(NativeBridge.canonical(item)));
                        } else {
                            // A stored copy from a different author is kept as it is.
                            continue;
                        }
                    }
                }
                ContentValues row = new ContentValues();
                row.put("owner", owner);
                row.put("peer", person);
                row.put("id", id);
                // A missing createdAt stores 0, which sorts the row oldest.
                row.put("at", item.optLong("createdAt"));
                row.put("hidden", hidden ? 1 : 0);
                row.put("digest", digest);
                row.put("payload", state.protect(item.toString(), "history:" + owner + ":" + person + ":" + id));
                // Replaces any row with the same owner, peer and id.
                db.insertWithOnConflict("messages", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        return cache;
    }

    /**
     * Called only from archive, which already holds the lock. An absent row counts as visible.
     */
    private boolean hidden(String owner, String peer, String id) {
        try (Cursor row = db.rawQuery("SELECT hidden FROM messages WHERE owner=? AND peer=? AND id=?", new String[]{owner, peer, id})) {
            return row.moveToFirst() && row.getInt(0) == 1;
        }
    }

    synchronized JSONArray peers() throws Exception {
        String owner = owner();
        JSONArray peers = new JSONArray();
        // Lists up to 100 peers that have at least one visible message, ordered by their newest
        // visible message.
        try (Cursor rows = db.rawQuery("SELECT peer FROM messages WHERE owner=? AND hidden=0 GROUP BY peer ORDER BY MAX(at) DESC LIMIT 100", new String[]{owner})) {
            while (rows.moveToNext()) peers.put(rows.getString(0));
        }
        return peers;
    }

    synchronized JSONObject recent(String peerId) throws Exception { return recent(peerId, Collections.emptySet()); }

    /**
     * Returns up to 100 newest visible messages, reversed so the oldest comes first.
     */
    synchronized JSONObject recent(String peerId, Set<String> pending) throws Exception {
        requirePeer(peerId);
        String owner = owner();
        JSONArray entries = new JSONArray();
        try (Cursor rows = db.rawQuery("SELECT id,payload FROM messages WHERE owner=? AND peer=? AND hidden=0 ORDER BY at DESC,id DESC LIMIT 100", new String[]{owner, peerId})) {
            java.util.ArrayList<JSONObject> newestFirst = new java.util.ArrayList<>();
            while (rows.moveToNext()) newestFirst.add(new JSONObject(state.unprotect(rows.getString(1), "history:" + owner + ":" + peerId + ":" + rows.getString(0))));
            Collections.reverse(newestFirst);
            for (JSONObject item : newestFirst) {
                // An own unsent message counts as unfinished unless its id is in pending or a key
                // in the stored outbox. Only then does it get the error text, which is never
                // written back to the database.
                if (owner.equals(item.optString("authorId")) && !item.optBoolean("sent") && !pending.contains(item.optString("id"))) {
                    Object outbox = state.get("outbox");
                    if (!(outbox instanceof JSONObject) || !((JSONObject) outbox).has(item.optString("id")))
                        item.put("error", "Gönderim yarım kaldı. Yeniden deneyebilirsiniz.");
                }
                entries.put(item);
            }
        }
        return new JSONObject().put("entries", entries);
    }

    synchronized JSONObject page(String peerId, long before, String beforeId) throws Exception {
        requirePeer(peerId);
        String owner = owner();
        JSONArray entries = new JSONArray();
        // Keyset paging: rows strictly older than (before, beforeId), with id breaking ties on
        // equal times. before of 0 or less starts from the newest row. Hidden rows are included
        // and flagged.
        String cursor = before > 0 ? " AND (at<? OR (at=? AND id<?))" : "";
        java.util.ArrayList<String> arguments = new java.util.ArrayList<>(Arrays.asList(owner, peerId));
        if (before > 0) arguments.addAll(Arrays.asList("" + before, "" + before, beforeId));
        // Fetches 51 rows. hasMore is true only when all 51 arrive.
        try (Cursor rows = db.rawQuery("SELECT id,payload,hidden FROM messages WHERE owner=? AND peer=?" + cursor + " ORDER BY at DESC,id DESC LIMIT 51", arguments.toArray(new String[0]))) {
            while (rows.moveToNext()) {
                JSONObject item = new JSONObject(state.unprotect(rows.getString(1), "history:" + owner + ":" + peerId + ":" + rows.getString(0)));
                entries.put(item.put("hidden", rows.getInt(2) == 1));
            }
        }
        return new JSONObject().put("entries", entries).put("hasMore", entries.length() > 50);
    }

    /**
     * Ids in pending are left visible. Ids with no row change nothing.
     */
    synchronized void hide(String peerId, List<String> ids, Set<String> pending) throws Exception {
        requirePeer(peerId);
        String owner = owner();
        for (String id : ids) if (!pending.contains(id)) db.execSQL("UPDATE messages SET hidden=1 WHERE owner=? AND peer=? AND id=?", new Object[]{owner, peerId, id});
    }

    synchronized JSONArray clear(String peerId, Set<String> pending) throws Exception {
        requirePeer(peerId);
        String owner = owner();
        java.util.ArrayList<String> arguments = new java.util.ArrayList<>(Arrays.asList(owner, peerId));
        String retained = "";
        if (!pending.isEmpty()) {
            // One placeholder per pending id, for example two pending ids give " AND id NOT IN
            // (?,?)".
            retained = " AND id NOT IN (" + String.join(",", Collections.nCopies(pending.size(), "?")) + ")";
            arguments.addAll(pending);
        }
        db.execSQL("UPDATE messages SET hidden=1 WHERE owner=? AND peer=?" + retained, arguments.toArray());
        JSONArray ids = new JSONArray();
        // Returns up to 1000 hidden ids, newest first, including rows that were hidden before this
        // call.
        try (Cursor rows = db.rawQuery("SELECT id FROM messages WHERE owner=? AND peer=? AND hidden=1 ORDER BY at DESC,id DESC LIMIT 1000", new String[]{owner, peerId})) {
            while (rows.moveToNext()) ids.put(rows.getString(0));
        }
        return ids;
    }

    /**
     * A missing row throws IOException, which markSent treats as nothing to update.
     */
    synchronized JSONObject message(String peerId, String id) throws Exception {
        requirePeer(peerId);
        String owner = owner();
        try (Cursor rows = db.rawQuery("SELECT payload FROM messages WHERE owner=? AND peer=? AND id=?", new String[]{owner, peerId, id})) {
            if (!rows.moveToFirst()) throw new IOException("Mesaj geçmişte bulunamadı.");
            return new JSONObject(state.unprotect(rows.getString(0), "history:" + owner + ":" + peerId + ":" + id));
        }
    }

    synchronized void markSent(JSONObject event) throws Exception {
        // Only message events authored by the bound owner are handled.
        if (!"message".equals(event.optString("kind")) || !owner().equals(event.optString("authorId"))) return;
        JSONArray members = event.optJSONArray("memberIds");
        if (members == null || members.length() != 2) return;
        String owner = owner();
        String peer = null;
        // The peer is the member other than the owner. If both members are the owner, peer stays
        // null and the event is ignored.
        for (int i = 0; i < members.length(); i++) if (!owner.equals(members.optString(i))) peer = members.getString(i);
        if (peer == null) return;
        JSONObject message;
        try {
            // message also checks the peer format. A SecurityException from that check is not
            // caught here.
            message = message(peer, event.getString("id"));
        } catch (IOException missing) {
            return;
        }
        message.put("sent", true);
        message.remove("error");
        // Going through archive reuses the same merge, digest and encryption path. The sent flag
        // is kept because the merge only ever raises it.
        archive(new JSONObject().put("me", new JSONObject().put("id", owner)).put("messages", new JSONObject().put(peer, new JSONArray().put(message))));
    }

    /**
     * The job's owner must be the bound account and its id 24 hex characters. A job with the same
     * owner and id is replaced.
     */
    synchronized void saveJob(JSONObject job) throws Exception {
        String owner = job.getString("owner");
        String id = job.getString("id");
        if (!id.matches("[a-f0-9]{24}") || !owner.equals(owner()))
            throw new SecurityException("Aktarım hesabı değişti.");
        ContentValues row = new ContentValues();
        row.put("owner", owner); row.put("id", id);
        // The label differs from message labels, so each payload can only be unprotected under its
        // own label.
        row.put("payload", state.protect(job.toString(), "job:" + owner + ":" + id));
        db.insertWithOnConflict("jobs", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns every job of the bound owner, decrypted, in no set order.
     */
    synchronized JSONArray jobs() throws Exception {
        String owner = owner(); JSONArray jobs = new JSONArray();
        try (Cursor rows = db.rawQuery("SELECT id,payload FROM jobs WHERE owner=?", new String[]{owner})) {
            while (rows.moveToNext()) jobs.put(new JSONObject(state.unprotect(rows.getString(1), "job:" + owner + ":" + rows.getString(0))));
        }
        return jobs;
    }

    /**
     * Closes the database. Later calls will fail on the closed database.
     */
    synchronized void close() { db.close(); }
}
