/*
 * Robolectric tests for sending, sealing, flushing and opening messages, and for the history and
 * view cache commands, all run through bridge commands on a paired device. The helpers build
 * payloads, cached items and page snapshots, read device records from the gateway's /v1/bundles
 * and read the outbox from stored state. History is kept per account and outlasts hiding, clearing
 * and the limits on the cached view; the tests check these rules through historyRestore,
 * historyPage and historyPeers.
 */
package com.valtatia.persomes.preview;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 5 (send), 6 (read) and 7 (history and view cache), and the rules they rest on. */
public class MessagingJobsTest extends AppCase {
    /**
     * The error an archived message carries while it has not been sent.
     */
    private static final String UNFINISHED = "Gönderim yarım kaldı. Yeniden deneyebilirsiniz.";

    /** The devices of these accounts, as the page takes them from /v1/bundles. */
    private JSONArray recipients(String... accounts) throws Exception {
        // Each bundle holds its device record as a JSON string in "payload", which is parsed into
        // an object.
        JSONArray bundles = (JSONArray) request("POST", "/v1/bundles", new JSONObject().put("accountIds", new JSONArray(accounts))), out = new JSONArray();
        for (int i = 0; i < bundles.length(); i++) out.put(new JSONObject(bundles.getJSONObject(i).getString("payload")));
        return out;
    }

    private JSONObject payload(String kind, String id, String body, String peer) throws Exception {
        // A payload in the page's shape, written by this account and addressed to both members.
        return new JSONObject().put("kind", kind).put("id", id).put("authorId", me()).put("body", body).put("createdAt", System.currentTimeMillis())
            .put("memberIds", new JSONArray().put(me()).put(peer));
    }

    private static JSONObject item(String id, String author, long at, boolean sent) throws Exception {
        // A cached item whose body is "text " plus its id.
        return new JSONObject().put("id", id).put("authorId", author).put("body", "text " + id).put("createdAt", at).put("sent", sent);
    }

    /** A view snapshot as the page caches it: one conversation with these items. */
    private JSONObject snapshot(String peer, JSONArray items) throws Exception {
        return new JSONObject().put("me", new JSONObject().put("id", me())).put("messages", new JSONObject().put(peer, items));
    }

    private JSONObject send(String kind, String id, String body, JSONArray to) throws Exception {
        // The payload is always addressed to colleague(), whatever the recipients list holds.
        return (JSONObject) ok("sendMessage", new JSONObject().put("payload", payload(kind, id, body, colleague())).put("recipients", to));
    }

    private JSONObject outbox() throws Exception { return (JSONObject) state().get("outbox"); }

    private JSONArray entries(String command, JSONObject input) throws Exception { return ((JSONObject) ok(command, input)).getJSONArray("entries"); }

    private static JSONObject peer(String peer) throws Exception { return new JSONObject().put("peer", peer); }

    @Test public void sendMessageSealsQueuesPostsAndMarksSent() throws Exception {
        pair();
        String peer = colleague();
        JSONArray to = recipients(me(), peer);
        // An archived message that was never sent comes back from history with the unfinished
        // error.
        ok("archiveMessages", new JSONObject().put("value", snapshot(peer, new JSONArray().put(payload("message", "m1", "Merhaba", peer)))));
        assertEquals(UNFINISHED, entries("historyRestore", peer(peer)).getJSONObject(0).getString("error"));

        // After sending, m1 is listed as sent, the outbox is empty and its history entry is sent
        // with no error.
        assertEquals("[\"m1\"]", send("message", "m1", "Merhaba", to).getJSONArray("sent").toString());
        assertEquals(0, outbox().length());
        JSONObject restored = entries("historyRestore", peer(peer)).getJSONObject(0);
        assertTrue(restored.getBoolean("sent"));
        assertFalse(restored.has("error"));
        // Edits, removals and read receipts go through the same path, here with empty bodies and
        // ids equal to their kind.
        for (String kind : new String[]{"message-edit", "message-remove", "message-read"}) send(kind, kind, "", to);
        StringBuilder kinds = new StringBuilder();
        // The gateway got all four messages in sending order.
        for (JSONObject got : gateway.received()) kinds.append(got.getString("kind")).append(' ').append(got.getString("body")).append(';');
        assertEquals("message Merhaba;message-edit ;message-remove ;message-read ;", kinds.toString());

        // seal: an envelope the page posts itself, signed and keyed per device, not queued.
        JSONObject envelope = (JSONObject) ok("seal", new JSONObject().put("payload", payload("message-edit", "e2", "Düzeltme", peer)).put("recipients", to));
        assertEquals(0, outbox().length());
        assertEquals(4, gateway.received().size());
        assertEquals("message-edit", envelope.getString("purpose"));
        // One key per recipient device, keyed by deviceId.
        for (int i = 0; i < to.length(); i++) assertTrue(envelope.getJSONObject("keys").has(to.getJSONObject(i).getString("deviceId")));
        // flushMessages: an envelope left in the outbox by an earlier run goes out.
        state().put("outbox", new JSONObject().put("e2", new JSONObject().put("payload", payload("message-edit", "e2", "Düzeltme", peer)).put("envelope", envelope)));
        // The queued envelope is posted as it is, and e2 is reported sent.
        assertEquals("[\"e2\"]", ((JSONObject) ok("flushMessages", "{}")).getJSONArray("sent").toString());
        assertEquals(0, outbox().length());
        assertEquals("Düzeltme", gateway.received().get(4).getString("body"));

        // An id with a space and a "!" is refused before anything is queued.
        assertEquals("Mesaj kimliği geçersiz.", refused("sendMessage", new JSONObject().put("payload", payload("message", "bad id!", "x", peer)).put("recipients", to)));
    }

    @Test public void anOutboxEntryKeepsItsPayloadUntilItIsPosted() throws Exception {
        pair();
        String peer = colleague();
        // A device the gateway does not know makes the POST fail, so the entry stays queued.
        JSONArray to = recipients(peer);
        // A copy of the first recipient under a device id the gateway does not know.
        to.put(new JSONObject(to.getJSONObject(0).toString()).put("deviceId", "0123456789abcdef01234567"));
        JSONObject first = new JSONObject().put("payload", payload("message", "m1", "Bir", peer)).put("recipients", to);
        // The post fails, yet the entry stays in the outbox under m1.
        assertEquals("Envelope names an unknown device.", refused("sendMessage", first));
        JSONObject queued = outbox().getJSONObject("m1");
        assertEquals("Envelope names an unknown device.", refused("sendMessage", first));
        // A retry with the same payload leaves the queued entry as it was.
        assertEquals(queued.toString(), outbox().getJSONObject("m1").toString());
        // A retry with the same id but another body is refused.
        assertEquals("Bekleyen mesajın içeriği değişmiş.", refused("sendMessage", new JSONObject(first.toString()).put("payload", first.getJSONObject("payload").put("body", "İki"))));
        // flushMessages hits the same failing post, and nothing reaches the gateway.
        assertEquals("Envelope names an unknown device.", refused("flushMessages", "{}"));
        assertTrue(gateway.received().isEmpty());
    }

    @Test public void openReadsTheColleaguesMessageOnThisDevicesKeys() throws Exception {
        pair();
        String peer = colleague();
        gateway.send("Günaydın");
        // The first item polled after cursor 0 is the colleague's message.
        JSONObject envelope = ((JSONObject) request("GET", "/v1/poll?after=0", null)).getJSONArray("items").getJSONObject(0).getJSONObject("envelope");
        // The envelope opens on this device's keys and names the colleague's account in its
        // binding.
        JSONObject opened = (JSONObject) ok("open", new JSONObject().put("envelope", envelope));
        assertEquals("Günaydın", opened.getJSONObject("payload").getString("body"));
        assertEquals(peer, opened.getJSONObject("binding").getString("accountId"));

        // Changing createdAt by 1 ms breaks the signature.
        JSONObject tampered = new JSONObject(envelope.toString()).put("createdAt", envelope.getLong("createdAt") + 1);
        assertEquals("Mesaj imzası geçersiz.", refused("open", new JSONObject().put("envelope", tampered)));
        // Signed by this phone but keyed only for the colleague's devices: nothing here opens it.
        JSONObject foreign = (JSONObject) ok("seal", new JSONObject().put("payload", payload("message", "f1", "x", peer)).put("recipients", recipients(peer)));
        // Only a generic failure is reported.
        assertEquals("İşlem tamamlanamadı. Tekrar deneyebilirsin.", refused("open", new JSONObject().put("envelope", foreign)));
    }

    @Test public void historyKeepsConversationsThatThePageHidesAndClears() throws Exception {
        pair();
        String peer = colleague();
        long at = System.currentTimeMillis();
        // The view is stored with cursor 7 and given back with both items.
        JSONObject bounded = (JSONObject) ok("cache", new JSONObject().put("value", snapshot(peer, new JSONArray().put(item("a", peer, at, false)).put(item("b", me(), at + 1, false))).put("cursor", 7)));
        assertEquals(2, bounded.getJSONObject("messages").getJSONArray(peer).length());
        assertEquals(7, ((JSONObject) ok("info", "{}")).getJSONObject("cache").getLong("cursor"));
        // archiveMessages adds to the same history; a later cache merges into the stored view.
        ok("archiveMessages", new JSONObject().put("value", snapshot(peer, new JSONArray().put(item("c", peer, at + 2, false)))));
        // A later cache with cursor 3 does not move the stored cursor back from 7; b now arrives
        // marked sent.
        JSONObject merged = (JSONObject) ok("cache", new JSONObject().put("value", snapshot(peer, new JSONArray().put(item("b", me(), at + 1, true))).put("cursor", 3)));
        assertEquals(7, merged.getLong("cursor"));
        // The view holds a and b; c was only archived, so it is in history but not in the view.
        assertEquals(2, merged.getJSONObject("messages").getJSONArray(peer).length());

        assertEquals("[\"" + peer + "\"]", ok("historyPeers", "{}").toString());
        JSONArray restored = entries("historyRestore", peer(peer));
        // History merges all three in time order, with b taking the sent flag from the later
        // cache.
        assertEquals("a b c", restored.getJSONObject(0).getString("id") + " " + restored.getJSONObject(1).getString("id") + " " + restored.getJSONObject(2).getString("id"));
        assertTrue(restored.getJSONObject(1).getBoolean("sent"));
        ok("chatHide", peer(peer).put("messageId", "a"));
        assertEquals(2, entries("historyRestore", peer(peer)).length());
        // historyPage lists newest first and still includes the hidden entry, marked hidden, at
        // index 2.
        JSONObject page = (JSONObject) ok("historyPage", peer(peer));
        assertFalse(page.getBoolean("hasMore"));
        assertTrue(page.getJSONArray("entries").getJSONObject(2).getBoolean("hidden"));
        // A copy from the page cannot unhide what was hidden here.
        ok("archiveMessages", new JSONObject().put("value", snapshot(peer, new JSONArray().put(item("a", peer, at, false).put("body", "edited")))));
        assertEquals(2, entries("historyRestore", peer(peer)).length());
        // chatClear returns three entries, after which no conversation is listed.
        assertEquals(3, ((JSONArray) ok("chatClear", peer(peer))).length());
        assertEquals(0, ((JSONArray) ok("historyPeers", "{}")).length());

        // A cache value that is not an object, and an unknown peer, are each refused.
        assertEquals("Önbellek geçersiz.", refused("cache", new JSONObject().put("value", new JSONArray())));
        assertEquals("Sohbet geçersiz.", refused("historyRestore", peer("x")));
    }

    @Test public void historyPagesBackwardsWithoutRepeating() throws Exception {
        pair();
        String peer = colleague();
        JSONArray items = new JSONArray();
        // createdAt is 1000 + i / 2, so items share timestamps in pairs (m00 and m01 at 1000),
        // which is why paging also passes beforeId.
        for (int i = 0; i < 60; i++) items.put(item(String.format("m%02d", i), i % 2 == 0 ? peer : me(), 1000 + i / 2, true));
        ok("archiveMessages", new JSONObject().put("value", snapshot(peer, items)));
        JSONObject first = (JSONObject) ok("historyPage", peer(peer));
        assertTrue(first.getBoolean("hasMore"));
        JSONObject last = first.getJSONArray("entries").getJSONObject(first.getJSONArray("entries").length() - 1);
        // The next page starts strictly before the last entry by time and id.
        JSONObject rest = (JSONObject) ok("historyPage", peer(peer).put("before", last.getLong("createdAt")).put("beforeId", last.getString("id")));
        assertFalse(rest.getBoolean("hasMore"));
        // Together the two pages hold all 60 items, none twice, and the oldest, m00, comes last.
        assertEquals(60, first.getJSONArray("entries").length() + rest.getJSONArray("entries").length());
        assertEquals("m00", rest.getJSONArray("entries").getJSONObject(rest.getJSONArray("entries").length() - 1).getString("id"));
    }

    @Test public void viewStateIsBoundedWhileHistoryKeepsEverything() throws Exception {
        pair();
        String peer = colleague();
        JSONArray items = new JSONArray();
        // 110 sent items s0 to s109 at 1000 to 1109, then 10 unsent items u0 to u9 at 2000 to
        // 2009.
        for (int i = 0; i < 110; i++) items.put(item("s" + i, me(), 1000 + i, true));
        for (int i = 0; i < 10; i++) items.put(item("u" + i, me(), 2000 + i, false));
        JSONArray kept = ((JSONObject) ok("cache", new JSONObject().put("value", snapshot(peer, items)))).getJSONObject("messages").getJSONArray(peer);
        // 120 items are cut to 100 by dropping the 20 oldest sent ones, so the view runs from s20
        // to u9.
        assertEquals(100, kept.length());
        assertEquals("s20", kept.getJSONObject(0).getString("id"));
        assertEquals("u9", kept.getJSONObject(99).getString("id"));
        // The whole merge is archived: what left the view is still in history.
        assertEquals(20, entries("historyPage", peer(peer).put("before", 1020).put("beforeId", "s20")).length());

        // Over a million bytes: the oldest sent messages leave the view, unsent ones stay.
        String big = new String(new char[45_000]).replace('\0', 'x');
        JSONArray large = new JSONArray();
        // Only b0 is unsent.
        for (int i = 0; i < 25; i++) large.put(item("b" + i, me(), 3000 + i, i > 0).put("body", big));
        JSONArray view = ((JSONObject) ok("cache", new JSONObject().put("value", snapshot(peer, large)))).getJSONObject("messages").getJSONArray(peer);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < view.length(); i++) ids.append(view.getJSONObject(i).getString("id")).append(' ');
        // The stored view is merged with these, then the oldest sent items leave first: every s
        // item and b1 to b3 go, while the unsent u0 to u9 and b0 stay.
        assertEquals("u0 u1 u2 u3 u4 u5 u6 u7 u8 u9 b0 b4 b5", ids.substring(0, 38));
        // 10 u items, b0 and b4 to b24 make 32; keeping b3 as well would add 45,000 more
        // characters and pass the limit.
        assertEquals(32, view.length());
    }

    @Test public void historyBelongsToTheAccountItWasWrittenFor() throws Exception {
        pair();
        String first = me(), peer = colleague();
        // History written under the first account.
        ok("cache", new JSONObject().put("value", snapshot(peer, new JSONArray().put(item("a", peer, 1000, false)))));
        GatewayStub firstGateway = gateway;
        try {
            ok("unlink", "{}");
            // A new gateway for the second account.
            gateway = GatewayStub.start(0);
            pair();
            assertNotEquals(first, me());
            assertEquals(0, ((JSONArray) ok("historyPeers", "{}")).length());
            assertEquals(0, entries("historyRestore", peer(peer)).length());
            assertEquals(0, entries("historyPage", peer(peer)).length());
            // Writing a snapshot that names the first account's id is refused while the second is
            // paired.
            assertEquals("Önbellek hesabı değişti.", refused("cache", new JSONObject().put("value", new JSONObject().put("me", new JSONObject().put("id", first)))));
            assertEquals("Geçmiş hesabı değişti.", refused("archiveMessages", new JSONObject().put("value", new JSONObject().put("me", new JSONObject().put("id", first)))));
            // Back on the first account, its history is still there.
            ok("unlink", "{}");
            gateway.close();
            gateway = firstGateway;
            // Pairing the first account again with its first gateway brings its history back.
            pair();
            assertEquals("[\"" + peer + "\"]", ok("historyPeers", "{}").toString());
        } finally {
            // If the test failed before switching back, the first gateway is still open and is
            // closed here.
            if (gateway != firstGateway) firstGateway.close();
        }
    }
}
