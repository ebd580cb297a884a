/*
 * Robolectric tests for sending files and photos, saving received files and media previews, run
 * through bridge commands, with the picker results supplied by host.answer, which returns the
 * request code the app used (2201 to 2205). ended() polls filesStatus until enough transfers in
 * one direction have ended, and sendFile builds on it, so callers pass a running count of sends.
 * held() calls the bridge directly and reads the reply from the scripts RecordingWebView recorded,
 * so a job can be inspected before the transfer service starts. preview() asks mediaPreview again
 * while it answers "loading". Picked files are written under the rule folder's "picked" directory,
 * and saved or picked copies land in HostDocuments.root.
 */
package com.valtatia.persomes.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 (send files and photos), 9 (save received files) and 10 (media previews), and the rules they rest on. */
public class FileJobsTest extends AppCase {
    /**
     * Clears the static service reference so each test starts with no transfer service recorded.
     */
    @Before public void noTransferService() { FileTransferService.current = null; }

    /**
     * Writes a file under picked/, creating the directory first, and returns it for the picker
     * answer.
     */
    private File write(String name, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), "picked/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so equal sizes give equal bytes in every run.
        new Random(size).nextBytes(data);
        return data;
    }

    private File image(String name, String format) throws Exception {
        // A 24 by 16 gradient, RGB x * 9000 + y * 40 (9040 at x = 1, y = 1), so each format has
        // real pixels to encode.
        BufferedImage picture = new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 24; x++) for (int y = 0; y < 16; y++) picture.setRGB(x, y, x * 9000 + y * 40);
        // The empty write creates the picked directory; ImageIO then overwrites the file in the
        // given format.
        File file = write(name, new byte[0]);
        ImageIO.write(picture, format, file);
        return file;
    }

    private static JSONObject peer(String peer) throws Exception { return new JSONObject().put("peer", peer); }

    /** The transfers of this direction once `count` of them have ended, in the order they began. */
    private List<JSONObject> ended(String direction, int count) throws Exception {
        // Polls every 0.1 s for up to 60 s, re-reading the whole status list on each pass.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; host.waitFor(0.1)) {
            JSONArray status = (JSONArray) ok("filesStatus", "{}");
            List<JSONObject> done = new ArrayList<>();
            for (int i = 0; i < status.length(); i++) {
                JSONObject job = status.getJSONObject(i);
                // A transfer counts as ended once it is completed, error or cancelled.
                if (direction.equals(job.getString("direction")) && Arrays.asList("completed", "error", "cancelled").contains(job.getString("status"))) done.add(job);
            }
            // Returns once at least `count` have ended, so a caller can wait for the n-th transfer
            // and index into the list.
            if (done.size() >= count) return done;
        }
        throw new AssertionError("transfers did not end: " + ok("filesStatus", "{}"));
    }

    /** Sends a file to the peer as the page and the document picker do; the finished job. */
    private JSONObject sendFile(String peer, File source, int sent) throws Exception {
        // filePick returns true once the document picker has been launched for the peer.
        assertEquals(true, ok("filePick", peer(peer)));
        assertEquals(2201, host.answer(source.getPath()));
        // `sent` is the 1-based number of this send in the test, so the n-th ended send job is
        // this one.
        JSONObject job = ended("send", sent).get(sent - 1);
        assertEquals(job.toString(), "completed", job.getString("status"));
        new File(HostDocuments.root, source.getName()).delete(); // the picker's copy
        return job;
    }

    /** A bridge call answered while the services the app started wait (Host.call would start them). */
    private Object held(String command, Object input) throws Exception {
        // Reply scripts look like window.__persomesNativeResult({"id":"held-<command>",...}); the
        // id is unique per command so this reply is told apart from others.
        String prefix = "window.__persomesNativeResult(", id = "held-" + command;
        host.bridge.invoke(id, command, input.toString());
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Idles the main looper on each pass so work the bridge posted there runs.
            shadowOf(Looper.getMainLooper()).idle();
            // Holds the list's lock while iterating over the recorded scripts.
            synchronized (RecordingWebView.SCRIPTS) {
                // Cuts the call prefix and the closing parenthesis to parse the reply object, then
                // returns its "value".
                for (String script : RecordingWebView.SCRIPTS) if (script.startsWith(prefix + "{\"id\":\"" + id + "\"")) return new JSONObject(script.substring(prefix.length(), script.length() - 1)).get("value");
            }
        }
        throw new AssertionError("no reply to " + command);
    }

    /** The media preview the page asks for, asked again while it is loading (up to 30 s). */
    private JSONObject preview(JSONObject ask) throws Exception {
        // Returns the last answer once it leaves "loading", or after 30 s even if it is still
        // loading.
        JSONObject answer = (JSONObject) ok("mediaPreview", ask);
        for (long end = System.currentTimeMillis() + 30_000; "loading".equals(answer.getString("status")) && System.currentTimeMillis() < end; answer = (JSONObject) ok("mediaPreview", ask)) host.waitFor(0.1);
        return answer;
    }

    /** A file message from the peer in this history, as the page archives received ones. */
    private void archive(String peer, String id, JSONObject file) throws Exception {
        // Builds a one-message snapshot in the page's shape, owned by this account, with an empty
        // body and the given file metadata.
        ok("archiveMessages", new JSONObject().put("value", new JSONObject().put("me", new JSONObject().put("id", me())).put("messages", new JSONObject()
            .put(peer, new JSONArray().put(new JSONObject().put("id", id).put("authorId", peer).put("body", "").put("createdAt", System.currentTimeMillis()).put("file", file))))));
    }


    @Test public void filePickSendsEncryptedChunksAndTheFileMessage() throws Exception {
        pair();
        String peer = colleague();
        // 70,000 bytes make two chunks at 65,536 bytes each: a full one and a 4,464-byte one.
        byte[] data = bytes(70_000);
        JSONObject job = sendFile(peer, write("rapor.pdf", data), 1), file = job.getJSONObject("file");
        // Name, size, chunk count and the plain-file hash are checked together in one string.
        assertEquals("rapor.pdf 70000 2 " + CryptoCore.hash(data), file.getString("name") + " " + file.getLong("size") + " " + file.getInt("chunks") + " " + file.getString("sha256"));
        String id = file.getString("id");
        // The log must show the bundles lookup, the file record, both chunk uploads and the
        // message post.
        assertTrue(gateway.requests().toString(), gateway.requests().containsAll(Arrays.asList("POST /v1/bundles", "POST /v1/files", "POST /v1/files/" + id + "/chunks/0", "POST /v1/files/" + id + "/chunks/1", "POST /v1/messages")));
        // Reads the stored second chunk back from the gateway as base64.
        byte[] sealed = CryptoCore.un64(((JSONObject) request("GET", "/v1/files/" + id + "/chunks/1", null)).getString("data"));
        // 4,464 plain bytes plus 16 bytes added by sealing give 4,480.
        assertEquals(70_000 - 65_536 + 16, sealed.length);
        // The chunk decrypts with the file metadata and its index back to bytes 65,536 to 69,999
        // of the source.
        assertArrayEquals(Arrays.copyOfRange(data, 65_536, 70_000), FileCrypto.decrypt(file, 1, sealed));
        JSONObject got = gateway.received().get(0);
        assertEquals(job.getString("messageId"), got.getString("id"));
        assertEquals(id, got.getJSONObject("file").getString("id"));
        // The page was told about the files through a script mentioning persomes-files.
        assertTrue(scripts().contains("persomes-files"));
        // The sent file message is kept in history, marked sent and carrying the file id.
        JSONObject kept = ((JSONObject) ok("historyRestore", peer(peer))).getJSONArray("entries").getJSONObject(0);
        assertTrue(kept.getBoolean("sent"));
        assertEquals(id, kept.getJSONObject("file").getString("id"));

        // For peer "x" no picker opens, and a toast says it could not be opened.
        ok("filePick", peer("x"));
        assertEquals("Dosya seçici açılamadı.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void galleryAndCameraSendPhotos() throws Exception {
        pair();
        String peer = colleague();
        File first = image("deniz.png", "png"), second = image("dag.png", "png");
        // With "original" set, the two paths answered together become a two-item album.
        ok("galleryPick", peer(peer).put("original", true));
        assertEquals(2203, host.answer(first.getPath() + " " + second.getPath()));
        List<JSONObject> album = ended("send", 2);
        for (int i = 0; i < 2; i++) {
            JSONObject job = album.get(i);
            assertEquals("completed", job.getString("status"));
            assertEquals("image/png", job.getJSONObject("file").getString("mime"));
            // Each album item keeps its index (0, 1) and the album count (2).
            assertEquals(i, job.getJSONObject("album").getInt("index"));
            assertEquals(2, job.getJSONObject("album").getInt("count"));
        }
        ok("cameraCapture", peer(peer));
        // Request code 2205 is the camera; the captured JPEG is sent like a picked file.
        assertEquals(2205, host.answer(image("kamera.jpg", "jpg").getPath()));
        JSONObject photo = ended("send", 3).get(2);
        assertEquals("completed image/jpeg", photo.getString("status") + " " + photo.getJSONObject("file").getString("mime"));
        // Two gallery photos plus one camera photo make three file messages at the gateway.
        assertEquals(3, gateway.received().size());
        assertEquals(photo.getJSONObject("file").getString("sha256"), gateway.received().get(2).getJSONObject("file").getString("sha256"));

        // For peer "x" the gallery does not open and a toast points to the files option.
        ok("galleryPick", peer("x"));
        assertEquals("Galeri açılamadı. Dosyalar seçeneğini kullanabilirsiniz.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aGalleryItemWhoseTransferCannotStartLeavesTheOthersRunning() throws Exception {
        pair();
        String peer = colleague();
        // Android refuses the second item's transfer service, as it does while the app is in the background.
        Constructor<FileTransfers> make = FileTransfers.class.getDeclaredConstructor(Context.class);
        // The private constructor is opened so a FileTransfers can be built on the wrapping
        // context below and stored in its static "instance" field.
        make.setAccessible(true);
        set(FileTransfers.class, "instance", make.newInstance(new ContextWrapper(host.activity.getApplicationContext()) {
            int starts;
            @Override public ComponentName startForegroundService(Intent service) {
                // Only the second call throws, so the first and third items start normally.
                if (++starts == 2) throw new ForegroundServiceStartNotAllowedException("background");
                return super.startForegroundService(service);
            }
        }));
        ok("galleryPick", peer(peer).put("original", true));
        host.answer(image("bir.png", "png").getPath() + " " + image("iki.png", "png").getPath() + " " + image("uc.png", "png").getPath());
        List<JSONObject> album = ended("send", 3);
        // Only the item whose service start failed ends in error; the items before and after it
        // still complete.
        assertEquals("completed error completed", album.get(0).getString("status") + " " + album.get(1).getString("status") + " " + album.get(2).getString("status"));
    }

    @Test public void fileCancelStopsATransferAndItCannotBeHiddenMeanwhile() throws Exception {
        pair();
        String peer = colleague();
        ok("filePick", peer(peer));
        // 200,000 bytes, so the job lives long enough to be listed and cancelled.
        host.answer(write("iptal.bin", bytes(200_000)).getPath());
        // Before Android starts the transfer service, the page lists the job and cancels it.
        JSONObject pending = ((JSONArray) held("filesStatus", "{}")).getJSONObject(0);
        // The job is still preparing, as the transfer service has not started.
        assertEquals("preparing", pending.getString("status"));
        // Hiding a message whose transfer is still running is refused, and the reason comes back
        // as the value.
        assertEquals("Aktarımı devam eden dosya kaldırılamaz.", held("chatHide", peer(peer).put("messageId", pending.getString("messageId"))));
        assertEquals(true, held("fileCancel", new JSONObject().put("id", pending.getString("id"))));
        JSONObject job = ended("send", 1).get(0);
        // The cancelled job records its own status and message, and nothing reached the gateway:
        // no file record and no message.
        assertEquals("cancelled Aktarım iptal edildi.", job.getString("status") + " " + job.getString("error"));
        assertFalse(gateway.requests().contains("POST /v1/files"));
        assertTrue(gateway.received().isEmpty());
    }

    @Test public void fileSaveAndAlbumSaveWriteTheCheckedBytes() throws Exception {
        pair();
        String peer = colleague();
        byte[] data = bytes(100_000), other = bytes(3_000);
        JSONObject first = sendFile(peer, write("tablo.xlsx", data), 1), second = sendFile(peer, write("not.txt", other), 2);
        ok("fileSave", peer(peer).put("messageId", first.getString("messageId")));
        // Request code 2202 is the save picker, answered with the name "save".
        assertEquals(2202, host.answer("save"));
        JSONObject saved = ended("receive", 1).get(0);
        assertEquals("completed", saved.getString("status"));
        // The receive job fetched, checked and wrote the file, which must match the sent bytes.
        assertTrue(saved.getBoolean("hasSaved"));
        assertArrayEquals(data, Files.readAllBytes(new File(HostDocuments.root, "tablo.xlsx").toPath()));
        // fileOpen starts a chooser that wraps a VIEW intent for the saved file.
        ok("fileOpen", new JSONObject().put("id", saved.getString("id")));
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_VIEW, chooser.getAction() + " " + view.getAction());
        assertTrue(view.getData().toString().endsWith("tablo.xlsx"));

        ok("albumSave", peer(peer).put("messageIds", new JSONArray().put(first.getString("messageId")).put(second.getString("messageId"))));
        // Request code 2204 is the folder picker; "Album" becomes the folder name under
        // HostDocuments.root.
        assertEquals(2204, host.answer("Album"));
        // The first receive job is the earlier fileSave, so the album's two jobs are entries 1 and
        // 2 of three.
        List<JSONObject> album = ended("receive", 3);
        assertEquals("completed completed", album.get(1).getString("status") + " " + album.get(2).getString("status"));
        assertArrayEquals(data, Files.readAllBytes(new File(HostDocuments.root, "Album/tablo.xlsx").toPath()));
        assertArrayEquals(other, Files.readAllBytes(new File(HostDocuments.root, "Album/not.txt").toPath()));

        // An unknown message id and an empty id list are each refused with their own message.
        assertEquals("Mesaj geçmişte bulunamadı.", refused("fileSave", peer(peer).put("messageId", "yok")));
        assertEquals("Albüm geçersiz.", refused("albumSave", peer(peer).put("messageIds", new JSONArray())));
    }

    @Test public void mediaPreviewCachesTheVerifiedFileAndServesRanges() throws Exception {
        pair();
        String peer = colleague();
        File source = image("foto.png", "png");
        byte[] data = Files.readAllBytes(source.toPath());
        JSONObject sent = sendFile(peer, source, 1);
        JSONObject ask = peer(peer).put("messageId", sent.getString("messageId")).put("full", true);
        // The first ask only starts loading; preview() then waits for "ready".
        assertEquals("loading", ((JSONObject) ok("mediaPreview", ask)).getString("status"));
        JSONObject ready = preview(ask);
        String url = "https://appassets.androidplatform.net/media/" + me() + "/" + sent.getJSONObject("file").getString("id") + "/content";
        assertEquals("ready " + url, ready.getString("status") + " " + ready.getString("url"));
        assertTrue(scripts().contains("persomes-media"));

        WebViewClient client = shadowOf(host.web).getWebViewClient();
        // The WebView client answers the URL itself: the whole file with 200 and the image type.
        WebResourceResponse whole = client.shouldInterceptRequest(host.web, page(url, Map.of()));
        assertEquals("200 image/png", whole.getStatusCode() + " " + whole.getMimeType());
        assertArrayEquals(data, whole.getData().readAllBytes());
        // Ranges are inclusive, so bytes=8-15 yields eight bytes, copyOfRange(data, 8, 16), with a
        // 206 status and a Content-Range header.
        WebResourceResponse part = client.shouldInterceptRequest(host.web, page(url, Map.of("Range", "bytes=8-15")));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 8-15/" + data.length, part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 8, 16), part.getData().readAllBytes());
        // A range starting at the file length lies past its end and is answered with 416.
        assertEquals(416, client.shouldInterceptRequest(host.web, page(url, Map.of("Range", "bytes=" + data.length + "-"))).getStatusCode());

        // Over the cache's limit, loading another item evicts older files, but not the descriptor
        // this item got when it was first viewed.
        File cache = new File(host.activity.getCacheDir(), "media/" + me()), big = new File(cache, "0123456789abcdef01234567.data");
        // The viewed item's meta is made the oldest (1,000 ms), yet it must survive the eviction.
        new File(cache, sent.getJSONObject("file").getString("id") + ".meta").setLastModified(1_000);
        // 300L << 20 is 314,572,800 bytes, a 300 MiB file that puts the cache over its limit.
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) { file.setLength(300L << 20); }
        big.setLastModified(2_000);
        // The same file under a new id, so previewing it loads a new cache entry and triggers
        // eviction.
        archive(peer, "yeni", new JSONObject(sent.getJSONObject("file").toString()).put("id", "fedcba9876543210fedcba98"));
        preview(peer(peer).put("messageId", "yeni").put("full", true));
        assertFalse(big.exists());
        // The first item is still served after eviction, through the descriptor it got when first
        // viewed.
        assertEquals("image/png", client.shouldInterceptRequest(host.web, page(url, Map.of())).getMimeType());

        // A PDF is not previewed, and the refusal tells the user to save and open it.
        archive(peer, "belge", new JSONObject(sent.getJSONObject("file").toString()).put("mime", "application/pdf"));
        assertEquals("Bu dosyayı kaydedip açabilirsiniz.", refused("mediaPreview", peer(peer).put("messageId", "belge")));
    }

    @Test public void aFileWhoseBytesDoNotMatchItsHashIsRefused() throws Exception {
        pair();
        String peer = colleague();
        JSONObject sent = sendFile(peer, image("resim.png", "png"), 1);
        // A received message naming the stored chunks with another hash.
        JSONObject forged = new JSONObject(sent.getJSONObject("file").toString()).put("sha256", CryptoCore.hash(new byte[1]));
        archive(peer, "forged", forged);
        ok("fileSave", peer(peer).put("messageId", "forged"));
        assertEquals(2202, host.answer("save"));
        JSONObject job = ended("receive", 1).get(0);
        // Saving checks the hash before writing, so the job fails and no file is left in the
        // documents folder.
        assertEquals("error Dosyanın bütünlüğü doğrulanamadı.", job.getString("status") + " " + job.getString("error"));
        assertFalse(new File(HostDocuments.root, "resim.png").exists());

        JSONObject ask = peer(peer).put("messageId", "forged").put("full", true);
        // The preview of the same message ends in error instead of ready.
        assertEquals("error", preview(ask).getString("status"));
    }
}
