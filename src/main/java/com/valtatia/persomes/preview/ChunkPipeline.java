/*
 * Moves one file's encrypted chunks between storage and the gateway, keeping at most WINDOW chunk
 * requests in flight on a static pool of four daemon threads shared by every transfer. Upload
 * reads plaintext on the caller's thread, then encrypts and posts it on the pool, counting
 * progress as chunks finish in any order. Download decrypts chunks on the pool but hands them to
 * the sink strictly in index order. Both loops check the guard between steps and inside each task,
 * and both cancel outstanding futures when they exit, whether normally or by exception.
 */
package com.valtatia.persomes.preview;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/** Runs up to WINDOW chunk transfers in parallel; downloaded chunks are written in order. */
final class ChunkPipeline {
    interface Guard { void check() throws Exception; }
    interface Sink { void write(byte[] bytes) throws Exception; }
    interface Progress { void update(long bytes) throws Exception; }
    static final int WINDOW = 4;
    private static final ExecutorService NETWORK = Executors.newFixedThreadPool(WINDOW, r -> { Thread t = new Thread(r, "PersoMes-file-chunk"); t.setDaemon(true); return t; });

    /**
     * Waits in 150 ms slices rather than blocking, so the guard is rechecked while a chunk is
     * still in flight. A task's Exception is rethrown unwrapped; an Error cause is wrapped in an
     * IOException.
     */
    private static <T> T await(Future<T> future, Guard guard) throws Exception {
        while (true) {
            guard.check();
            try { return future.get(150, TimeUnit.MILLISECONDS); }
            catch (TimeoutException ignored) {}
            catch (ExecutionException error) { Throwable cause = error.getCause();
                if (cause instanceof Exception) throw (Exception) cause;
                throw new IOException("Dosya parçası işlenemedi.", cause); }
        }
    }

    static void upload(JSONObject file, RandomAccessFile input, NativeBridge bridge, Guard guard, Progress progress) throws Exception {
        CompletionService<Integer> ready = new ExecutorCompletionService<>(NETWORK); Set<Future<Integer>> pending = new HashSet<>();
        int next = 0; long loaded = 0;
        try {
            while (next < file.getInt("chunks") || !pending.isEmpty()) {
                guard.check();
            while (next < file.getInt("chunks") && pending.size() < WINDOW) {
                // Reading here rather than inside the task keeps the file pointer advancing in
                // index order. expected() sizes each buffer, so a 150000-byte file is read as
                // 65536, 65536 and 18928 bytes.
                int index = next++; byte[] plain = new byte[FileCrypto.expected(file, index)]; input.readFully(plain);
                pending.add(ready.submit(() -> { guard.check();
                    bridge.perform("POST", "/v1/files/" + file.getString("id") + "/chunks/" + index,
                        NativeBridge.canonical(new JSONObject().put("data", CryptoCore.b64(FileCrypto.encrypt(file, index, plain)))));
                    return plain.length; }));
            }
            // A null poll only means no chunk finished within 150 ms. Continuing returns to the
            // guard check and refills the window.
            Future<Integer> done = ready.poll(150, TimeUnit.MILLISECONDS); if (done == null) continue; pending.remove(done);
                loaded += await(done, guard); progress.update(loaded);
            }
        } finally { for (Future<?> future : pending) future.cancel(true); }
    }

    static void download(JSONObject file, NativeBridge bridge, Guard guard, Sink sink, Progress progress) throws Exception {
        ArrayDeque<Future<byte[]>> pending = new ArrayDeque<>(); long loaded = 0; int next = 0;
        try {
            while (next < file.getInt("chunks") || !pending.isEmpty()) {
                guard.check();
                while (next < file.getInt("chunks") && pending.size() < WINDOW) { int index = next++; pending.add(NETWORK.submit(() -> { guard.check();
                    return FileCrypto.decrypt(file, index, CryptoCore.un64(((JSONObject) bridge.perform("GET", "/v1/files/" + file.getString("id") + "/chunks/" + index, "")).getString("data"))); })); }
                // Always waiting on the head of the queue keeps writes in order even when later
                // chunks finish first. The second guard check stops a cancelled transfer before
                // its bytes reach the sink.
                Future<byte[]> first = pending.peek(); byte[] bytes = await(first, guard); pending.remove(); guard.check();
                sink.write(bytes); loaded += bytes.length; progress.update(loaded);
            }
        } finally { for (Future<?> future : pending) future.cancel(true); }
    }
}
