/*
 * Runs encrypted file transfers between the signed-in account and one peer, keeping each transfer
 * as a JSON job that is persisted in LocalHistory and mirrored in an in-memory map. Callers create
 * jobs through upload, uploadMedia, download or downloadMany. start saves each job and asks
 * FileTransferService to run it, and run then executes send or receive on a two-thread pool.
 * Status, progress and errors flow back through save, which also broadcasts a "files" event so
 * screens can re-read status(). Cancellation is cooperative: cancel only marks an id, and check
 * aborts the worker at its next step or chunk.
 */
package com.valtatia.persomes.preview;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class FileTransfers {
    private static FileTransfers instance;
    /**
     * Lazily creates one shared instance per process; it keeps the application context so the
     * singleton does not hold on to an Activity.
     */
    static synchronized FileTransfers get(Context context) throws Exception { if (instance == null) instance = new FileTransfers(context.getApplicationContext()); return instance; }
    /**
     * False before the first get() as well as when no worker is executing.
     */
    static boolean running() { return instance != null && !instance.running.isEmpty(); }
    private final Context context; private final LocalHistory history; private final SecureState state;
    /**
     * jobs keeps insertion order, so status() lists transfers in the order they were loaded or
     * created; it is read and written under this object's monitor.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2); private final Map<String, JSONObject> jobs = new LinkedHashMap<>();
    /**
     * lastProgress holds, per job id, the elapsedRealtime of the last progress update that was
     * saved, and is used for throttling; running holds the ids currently owned by a worker.
     */
    private final Map<String, Long> lastProgress = new ConcurrentHashMap<>(); private final Set<String> running = ConcurrentHashMap.newKeySet();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * A new instance starts with an empty worker pool, so a persisted job still in an active
     * status cannot be running any more; it is marked as an error and its temporary files and
     * captured source are discarded before every job is loaded into the map.
     */
    private FileTransfers(Context context) throws Exception { this.context = context; history = new LocalHistory(context); state = SecureState.getInstance(context); try { JSONArray persisted = history.jobs(); for (int i = 0; i < persisted.length(); i++) { JSONObject job = persisted.getJSONObject(i); if (active(job)) { job.put("status", "error").put("error", "Aktarım kesildi. Yeniden deneyebilirsiniz."); history.saveJob(job); local(job, ".part").delete(); local(job, ".source").delete();
local(job, ".photo").delete(); CaptureProvider.discard(context, Uri.parse(job.optString("sourceUri"))); } jobs.put(job.getString("id"), job); } } catch (SecurityException ignored) {} }
    /**
     * save persists the job and, for a send job that already has file metadata, archives a
     * matching outgoing chat message whose sent flag turns true only once the job is completed.
     * The map receives a copy, so a worker's later edits become visible only through another save.
     */
    LocalHistory history() { return history; } private boolean active(JSONObject job) { return Arrays.asList("preparing", "uploading", "downloading", "verifying", "saving", "publishing").contains(job.optString("status")); } synchronized Set<String> activeMessageIds() { Set<String> out = new HashSet<>(); for (JSONObject job : jobs.values()) if (active(job)) out.add(job.optString("messageId")); return out; } private synchronized void save(JSONObject job) throws Exception { history.saveJob(job); if ("send".equals(job.optString("direction")) && job.optJSONObject("file") != null) history.archive(new JSONObject().put("me", new JSONObject().put("id", job.getString("owner"))).put("messages", new JSONObject().put(job.getString("peer"), new JSONArray().put(new JSONObject().put("id", job.getString("messageId")).put("authorId", job.getString("owner")).put("body", "").put("createdAt", job.getLong("createdAt")).put("sent", "completed".equals(job.optString("status"))).put("file", job.getJSONObject("file")))))); jobs.put(job.getString("id"), new JSONObject(job.toString())); context.sendBroadcast(new Intent("com.example.persomes.preview.CONNECTION").setPackage(context.getPackageName()).putExtra("event", "files")); }
    /**
     * Returns only the current owner's jobs, projected to a fixed set of fields; hasSaved is true
     * only for a completed job that has a destination.
     */
    synchronized JSONArray status() throws Exception { String owner = history.owner(); JSONArray out = new JSONArray(); for (JSONObject job : jobs.values()) if (owner.equals(job.optString("owner"))) out.put(new JSONObject().put("id", job.getString("id")).put("peer", job.optString("peer")).put("messageId", job.optString("messageId")).put("direction", job.optString("direction")).put("status", job.optString("status")).put("loaded", job.optLong("loaded")).put("total", job.optLong("total")).put("error", job.optString("error")).put("name", job.optString("name", "Dosya hazırlanıyor…")).put("createdAt", job.optLong("createdAt")).put("file", job.optJSONObject("file")).put("album", job.optJSONObject("album")).put("mime", job.optString("mime")).put("hasSaved", job.has("savedUri") && "completed".equals(job.optString("status")))); return out; }
    /**
     * The peer must be exactly 24 lowercase hex characters; the job id is 12 random bytes
     * hex-encoded, which is also 24 characters and so passes the check in local().
     */
    private JSONObject make(String peer, String direction, String messageId) throws Exception { if (!peer.matches("[a-f0-9]{24}")) throw new SecurityException("Personel geçersiz."); return new JSONObject().put("id", CryptoCore.hex(CryptoCore.random(12))).put("owner", history.owner()).put("peer", peer).put("direction", direction).put("messageId", messageId).put("createdAt", System.currentTimeMillis()).put("status", "preparing").put("loaded", 0).put("total", 0); }
    /**
     * The job is saved before the service is asked to start, so it is listed even if starting
     * fails; in that case it is marked as an error, saved again and the failure is rethrown.
     */
    private void start(JSONObject job) throws Exception { save(job);
        try { context.startForegroundService(new Intent(context, FileTransferService.class).putExtra("job", job.getString("id"))); }
        catch (Exception error) { job.put("status", "error").put("error", "Aktarım başlatılamadı. Uygulama açıkken yeniden deneyebilirsiniz."); save(job); throw error; } }
    /**
     * The block check and the peer check in make() both run before the URI scheme is checked, and
     * each upload gets a fresh UUID as its message id.
     */
    void upload(Uri uri, String peer) throws Exception { if (AccountBlocks.blocked(context, peer)) throw new SecurityException("Bu personeli engellediniz."); JSONObject job = make(peer, "send", UUID.randomUUID().toString()); if (!"content".equals(uri.getScheme())) throw new SecurityException("Android dosya seçicisini kullanın.");
        job.put("sourceUri", uri.toString()); start(job); }

    void uploadMedia(List<Uri> uris, String peer) throws Exception { uploadMedia(uris, peer, true); }
    void uploadMedia(List<Uri> uris, String peer, boolean original) throws Exception {
        if (AccountBlocks.blocked(context, peer)) throw new SecurityException("Bu personeli engellediniz.");
        if (uris.isEmpty()) return;
        // Batches above 100 items are rejected outright, and an empty list returns without
        // creating anything.
        if (uris.size() > 100) throw new IOException("Bir defada en fazla 100 öğe seçebilirsiniz.");
        for (Uri uri : uris) {
            // Every item is checked before any job is saved, so one unsupported item rejects the
            // whole batch.
            if (!"content".equals(uri.getScheme()) || !MediaCache.supported(context.getContentResolver().getType(uri)))
                throw new IOException("Galeriden fotoğraf veya video seçebilirsiniz.");
        }
        // An album id is created only for two or more items, and every job in the batch shares it
        // together with its own index and the count.
        String album = uris.size() > 1 ? CryptoCore.hex(CryptoCore.random(12)) : null;
        List<JSONObject> jobs = new ArrayList<>();
        // Each job gets createdAt = base + i, so items stay ordered; three items at base 5000 get
        // 5000, 5001 and 5002.
        long base = System.currentTimeMillis();
        for (int i = 0; i < uris.size(); i++) {
            JSONObject job = make(peer, "send", UUID.randomUUID().toString()).put("sourceUri", uris.get(i).toString()).put("photoOriginal", original).put("mime", context.getContentResolver().getType(uris.get(i))).put("createdAt", base + i);
            if (album != null) job.put("album", new JSONObject().put("id", album).put("index", i).put("count", uris.size()));
            save(job);
            jobs.add(job);
        }
        // Every job is saved before any of them starts, so the whole album is listed before the
        // first upload begins. A job that cannot start is recorded as an error by start(), the
        // others still start, and the first failure reaches the caller.
        Exception failure = null;
        for (JSONObject job : jobs) try { start(job); } catch (Exception error) { if (failure == null) failure = error; }
        if (failure != null) throw failure;
    }

    void downloadMany(String peer, List<String> ids, Uri directory) throws Exception {
        // The destination must be a document tree URI and the request must name between 1 and 100
        // ids.
        if (!DocumentsContract.isTreeUri(directory) || ids.isEmpty() || ids.size() > 100) throw new SecurityException("Kayıt klasörü geçersiz.");
        // The LinkedHashSet drops repeated ids while keeping their first order.
        for (String id : new LinkedHashSet<>(ids)) {
            JSONObject file = FileCrypto.validate(history.message(peer, id).getJSONObject("file"));
            // A message that already has an active job for the same peer is skipped instead of
            // being downloaded twice.
            boolean duplicate = false; synchronized (this) { for (JSONObject job : jobs.values()) if (peer.equals(job.optString("peer")) && id.equals(job.optString("messageId")) && active(job)) duplicate = true; }
            if (duplicate) continue;
            Uri created = null;
            try {
                // The new document is created at the root of the chosen tree, using the mime type
                // and name from the validated file metadata.
                created = DocumentsContract.createDocument(context.getContentResolver(), DocumentsContract.buildDocumentUriUsingTree(directory, DocumentsContract.getTreeDocumentId(directory)), file.getString("mime"), file.getString("name"));
                if (created == null) throw new IOException();
                download(peer, id, created);
            } catch (Exception error) {
                // Removes the empty document that was just created; download() has then already
                // recorded its failed start. A document that could not be created gets a failed
                // entry here. Either way the remaining items still proceed.
                if (created != null) try { DocumentsContract.deleteDocument(context.getContentResolver(), created); } catch (Exception ignored) {}
                else { JSONObject failed = make(peer, "receive", id).put("file", file).put("name", file.getString("name")).put("total", file.getLong("size")).put("status", "error").put("error", "Bu öğe klasöre kaydedilemedi. Farklı kayıt yeri seçebilirsiniz.");
                save(failed); }
            }
        }
    }
    /**
     * The metadata is validated before the destination is checked, and total comes from the size
     * declared in that metadata.
     */
    void download(String peer, String messageId, Uri destination) throws Exception { JSONObject file = FileCrypto.validate(history.message(peer, messageId).getJSONObject("file")); if (!"content".equals(destination.getScheme())) throw new SecurityException("Android kayıt yerini seçin."); JSONObject job = make(peer, "receive", messageId).put("file", file).put("name", file.getString("name")).put("savedUri", destination.toString()).put("total", file.getLong("size")); start(job); }
    /**
     * Only marks the id; the worker stops the next time it calls check.
     */
    synchronized void cancel(String id) { cancelled.add(id); }
    /**
     * Marks only jobs that a worker is currently running, so jobs that have not started yet are
     * left alone.
     */
    synchronized void cancelAll() { cancelled.addAll(running); }
    /**
     * Also aborts when the signed-in owner has changed since the job was created, and this is
     * reported the same way as a cancellation.
     */
    private void check(JSONObject job) throws Exception { if (cancelled.contains(job.getString("id")) || !job.getString("owner").equals(history.owner())) throw new InterruptedIOException("Aktarım iptal edildi."); }
    /**
     * The id must be 24 lowercase hex characters, so the suffix-based file name always stays
     * inside the transfers directory.
     */
    private File local(JSONObject job, String suffix) throws Exception { String id = job.getString("id"); if (!id.matches("[a-f0-9]{24}")) throw new SecurityException("Aktarım geçersiz.");
        // The isDirectory check keeps a directory that another thread created at the same moment
        // from being treated as a failure.
        File directory = new File(context.getFilesDir(), "transfers"); if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory()) throw new IOException("Dosya alanı açılamadı."); return new File(directory, id + suffix); }
    /**
     * An update is skipped when the status is unchanged and still active, the transfer is
     * unfinished and less than 250 ms have passed since the last saved update. For example,
     * uploading updates at 1000, 1100 and 1260 ms save at 1000 and 1260 only, while a status
     * change or loaded reaching total is always saved.
     */
    private void progress(JSONObject job, String status, long loaded, long total) throws Exception { long now = SystemClock.elapsedRealtime(); if (status.equals(job.optString("status")) && active(job) && loaded < total && now - lastProgress.getOrDefault(job.optString("id"), 0L) < 250) return; lastProgress.put(job.getString("id"), now); job.put("status", status).put("loaded", loaded).put("total", total).put("error", ""); save(job); FileTransferService.progress(loaded, total); }

    /**
     * Unknown ids and ids already running are ignored; the worker operates on a copy of the stored
     * job.
     */
    void run(String id) throws Exception { JSONObject job; synchronized (this) { JSONObject stored = jobs.get(id); if (stored == null || !running.add(id)) return; job = new JSONObject(stored.toString()); }
        // InterruptedIOException is a subclass of IOException, so it is tested first and becomes
        // "cancelled"; other IO or security failures keep their message and everything else gets a
        // generic text. A failed receive also deletes the destination document. The finally block
        // removes temporary files, releases the worker slot and tells the service it may go idle.
        workers.execute(() -> { NativeBridge bridge = null; try { check(job); bridge = new NativeBridge(null, context); if ("send".equals(job.getString("direction"))) send(job, bridge); else receive(job, bridge); progress(job, "completed", job.optLong("total"), job.optLong("total")); } catch (Exception error) { try { job.put("status", error instanceof InterruptedIOException ? "cancelled" : "error").put("error", error instanceof InterruptedIOException ? "Aktarım iptal edildi." : (error instanceof IOException || error instanceof SecurityException ? String.valueOf(error.getMessage()) : "Dosya aktarımı tamamlanamadı. Yeniden deneyebilirsiniz.")); save(job); if ("receive".equals(job.optString("direction")) && job.has("savedUri")) DocumentsContract.deleteDocument(context.getContentResolver(), Uri.parse(job.getString("savedUri"))); } catch (Exception ignored) {} } finally { if (bridge != null) bridge.close(); try { local(job, ".part").delete(); local(job, ".source").delete(); local(job, ".photo").delete(); CaptureProvider.discard(context, Uri.parse(job.optString("sourceUri"))); } catch (Exception ignored) {} running.remove(id); FileTransferService.idle(); } });
    }

    private void send(JSONObject job, NativeBridge bridge) throws Exception { Uri uri = Uri.parse(job.getString("sourceUri")); String name = "Dosya"; String mime = context.getContentResolver().getType(uri);
        String displayName = null; try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) displayName = cursor.getString(0); }
        // Slashes, backslashes and control characters become underscores, an empty result falls
        // back to the default name, and names are cut to 240 characters.
        name = displayName == null ? "Dosya" : displayName.replaceAll("[\\\\/\\x00-\\x1f]", "_"); if (name.isEmpty()) name = "Dosya"; if (name.length() > 240) name = name.substring(0, 240);
        job.put("name", name); progress(job, "preparing", 0, 0);
        File temporary = local(job, ".source"); MessageDigest digest = MessageDigest.getInstance("SHA-256"); long size = 0;
        // The source is copied into private storage while being hashed, with a cap of 32 GiB
        // (34,359,738,368 bytes) and a cancellation check after each 64 KiB read.
        try (InputStream input = context.getContentResolver().openInputStream(uri); OutputStream output = new FileOutputStream(temporary)) { if (input == null) throw new IOException("Seçilen dosya açılamadı."); for (byte[] buffer = new byte[65536]; ;) { int read = input.read(buffer); if (read == -1) break; check(job); size += read; if (size > 32L * 1024 * 1024 * 1024) throw new IOException("Dosya çok büyük."); output.write(buffer, 0, read); digest.update(buffer, 0, read); } }
        finally { try { context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {} } check(job);
        File preparedSource = temporary;
        File optimized = local(job, ".photo");
        // When PhotoPreparation writes a re-encoded JPEG, that file is sent instead; "IMG.heic"
        // becomes "IMG.jpg", while ".hidden", whose only dot is at index 0, becomes ".hidden.jpg".
        if (PhotoPreparation.prepare(temporary, optimized, mime, job.optBoolean("photoOriginal", true))) {
            check(job);
            preparedSource = optimized;
            mime = "image/jpeg";
            int dot = name.lastIndexOf('.');
            name = (dot > 0 ? name.substring(0, dot) : name) + ".jpg";
            job.put("name", name);
            // Size and digest are recomputed from the prepared file so that the metadata describes
            // the bytes that are actually uploaded.
            size = preparedSource.length(); digest.reset();
            try (InputStream input = new FileInputStream(preparedSource)) {
                for (byte[] buffer = new byte[65536]; ;) { int read = input.read(buffer); if (read == -1) break; check(job); digest.update(buffer, 0, read); }
            }
        }
        // chunks is the size divided by FileCrypto.CHUNK and rounded up, with a minimum of 1, so
        // an empty file still has one chunk and a file of 2 × CHUNK + 1 bytes has 3; secret is 32
        // random bytes in base64.
        JSONObject file = new JSONObject().put("type", "persomes-mobile-file").put("version", 1).put("id", job.getString("id")).put("name", name).put("mime", mime == null ? "application/octet-stream" : mime)
                .put("size", size).put("sha256", CryptoCore.hex(digest.digest())).put("chunkBytes", FileCrypto.CHUNK).put("chunks", Math.max(1L, (size + FileCrypto.CHUNK - 1L) / FileCrypto.CHUNK)).put("secret", CryptoCore.b64(CryptoCore.random(32)));
        FileCrypto.validate(file);
        // The album and preview are added after validation, so validate only sees the core fields.
        if (job.optJSONObject("album") != null) file.put("album", job.getJSONObject("album"));
        // A thumbnail is optional, and any failure to build one leaves the file without a preview.
        try { JSONObject preview = MediaCache.thumbnail(preparedSource, file.getString("mime")); if (preview != null) file.put("preview", preview); } catch (Exception ignored) {}
        job.put("file", file); progress(job, "uploading", 0, size);
        JSONArray accountIds = new JSONArray().put(job.getString("owner")).put(job.getString("peer"));
        JSONArray bindings = (JSONArray) bridge.perform("POST", "/v1/bundles", NativeBridge.canonical(new JSONObject().put("accountIds", accountIds).put("feature", "files")));
        JSONArray deviceIds = new JSONArray(); JSONArray recipients = new JSONArray(); boolean peerSigned = false;
        // Device bindings are fetched for both accounts, so the sender's own devices are included
        // as targets; a binding for any other account aborts the send.
        for (int i = 0; i < bindings.length(); i++) { JSONObject binding = new JSONObject(bindings.getJSONObject(i).getString("payload")); String owner = binding.getString("accountId"); if (!owner.equals(job.getString("owner")) && !owner.equals(job.getString("peer"))) throw new SecurityException("Dosya alıcısı farklı hesaba ait."); deviceIds.put(binding.getString("deviceId")); recipients.put(binding); if (owner.equals(job.getString("peer"))) peerSigned = true; }
        // At least one peer device must be present, otherwise the file could not be delivered to
        // the peer.
        if (!peerSigned) throw new IOException("Personelin dosya aktarımı destekleyen güncel cihazı bulunamadı.");
        // The file is registered with its size, chunk count and target devices before any chunk is
        // uploaded.
        bridge.perform("POST", "/v1/files", NativeBridge.canonical(new JSONObject().put("id", file.getString("id")).put("size", size).put("chunks", file.getInt("chunks")).put("targets", deviceIds)));
        long total = size;
        try (RandomAccessFile input = new RandomAccessFile(preparedSource, "r")) { ChunkPipeline.upload(file, input, bridge, () -> check(job), loaded -> progress(job, "uploading", loaded, total)); }
        // Both ids are ordered before hashing, so both sides derive the same 24-character
        // conversation id; for owner "b…" and peer "a…" the input is "a…:b…".
        check(job); progress(job, "publishing", size, size); String conversation = CryptoCore.hash(CryptoCore.bytes(job.getString("owner").compareTo(job.getString("peer")) < 0 ? job.getString("owner") + ":" + job.getString("peer") : job.getString("peer") + ":" + job.getString("owner"))).substring(0, 24);
        JSONObject payload = new JSONObject().put("kind", "message").put("id", job.getString("messageId")).put("authorId", job.getString("owner")).put("body", "").put("createdAt", job.getLong("createdAt")).put("memberIds", accountIds).put("conversationId", conversation).put("file", file);
        bridge.runCommand("sendMessage", new JSONObject().put("recipients", recipients).put("payload", payload)); }

    private void receive(JSONObject job, NativeBridge bridge) throws Exception { JSONObject file = FileCrypto.validate(job.getJSONObject("file")); File part = local(job, ".part"); MessageDigest digest = MessageDigest.getInstance("SHA-256"); progress(job, "downloading", 0, file.getLong("size"));
        // Decrypted chunks are written to the private .part file and hashed as they arrive.
        try (OutputStream output = new FileOutputStream(part)) { ChunkPipeline.download(file, bridge, () -> check(job), plain -> { output.write(plain); digest.update(plain); }, loaded -> progress(job, "downloading", loaded, file.getLong("size"))); }
        // The size and SHA-256 are checked against the metadata before anything reaches the user's
        // destination; a mismatch ends the job as an error, and run then deletes that destination.
        long size = part.length(); check(job); progress(job, "verifying", size, size); if (size != file.getLong("size") || !CryptoCore.hex(digest.digest()).equals(file.getString("sha256"))) throw new SecurityException("Dosyanın bütünlüğü doğrulanamadı."); progress(job, "saving", size, size);
        // Opening the destination in mode "w" replaces whatever the document held before.
        try (InputStream input = new FileInputStream(part); OutputStream output = context.getContentResolver().openOutputStream(Uri.parse(job.getString("savedUri")), "w")) { if (output == null) throw new IOException("Kayıt yeri açılamadı."); for (byte[] buffer = new byte[65536]; ;) { int read = input.read(buffer); if (read == -1) break; check(job); output.write(buffer, 0, read); } } }
    /**
     * Only a completed job of the current owner that has a saved destination can be opened; the
     * chooser passes read permission on that URI to the app the user picks.
     */
    synchronized void open(MainActivity activity, String id) throws Exception { JSONObject job = jobs.get(id); if (job == null || !history.owner().equals(job.optString("owner")) || !"completed".equals(job.optString("status")) || !job.has("savedUri")) throw new IOException("Önce dosyayı kaydedebilirsiniz."); Uri uri = Uri.parse(job.getString("savedUri")); activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, job.getJSONObject("file").optString("mime", "application/octet-stream")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Dosyayı aç")); }
}
