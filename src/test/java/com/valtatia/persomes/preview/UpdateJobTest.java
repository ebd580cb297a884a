package com.valtatia.persomes.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;

import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    static final HeldCertificate RELEASE = new HeldCertificate.Builder().rsa2048().commonName("PersoMes release").build();
    static final HeldCertificate OTHER = new HeldCertificate.Builder().rsa2048().commonName("Someone else").build();
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    UpdateServerStub server;
    MainActivity activity;
    WebView web;
    NativeBridge bridge;
    int calls;

    void open() throws Exception {
        server = new UpdateServerStub(folder.getRoot());
        server.installInto(RuntimeEnvironment.getApplication(), RELEASE.certificate());
        AndroidKeyStoreStub.install();
        Robolectric.buildContentProvider(androidx.startup.InitializationProvider.class).create("com.valtatia.persomes.preview.androidx-startup");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = SmokeTest.find(activity.getWindow().getDecorView());
        bridge = (NativeBridge) shadowOf(web).getJavascriptInterface("PersoMesNative");
    }

    @After public void close() throws Exception {
        Field instance = AppUpdater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((AppUpdater) instance.get(null)).close();
        instance.set(null, null);
        if (server != null) server.close();
    }

    /** Invokes a command as the page does and returns the value of its reply. */
    JSONObject call(String command, String json) throws Exception {
        String id = "update-" + ++calls;
        bridge.invoke(id, command, json);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"id\":\"" + id + "\"")) {
                JSONObject reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                assertTrue(reply.toString(), reply.getBoolean("ok"));
                return reply.getJSONObject("value");
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + command);
    }

    /** Runs command, then polls updateStatus while the state is busy. */
    JSONObject settle(String command, String json, String busy) throws Exception {
        JSONObject status = call(command, json);
        for (int i = 0; i < 300 && busy.equals(status.getString("state")); i++) {
            Thread.sleep(20);
            status = call("updateStatus", "{}");
        }
        return status;
    }

    @Test public void checksDownloadsAndInstalls() throws Exception {
        File apk = UpdateServerStub.release(folder.getRoot(), "0.4.30", 37, RELEASE.keyPair(), RELEASE.certificate());
        open();
        JSONObject status = settle("updateCheck", "{\"force\":true}", "checking");
        assertEquals(status.toString(), "available", status.getString("state"));
        assertEquals("0.4.30-preview", status.getString("latestVersion"));
        status = settle("updateDownload", "{}", "downloading");
        assertEquals(status.toString(), "ready", status.getString("state"));
        assertEquals(apk.length(), status.getLong("received"));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        call("updateInstall", "{}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(UpdateApkProvider.TYPE, intent.getType());
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        assertEquals("content://com.valtatia.persomes.preview.updates/apk/update-37-"
                + AppUpdater.hex(MessageDigest.getInstance("SHA-256").digest(bytes)) + ".apk", intent.getData().toString());
        // The installer reads the verified APK through UpdateApkProvider.
        Robolectric.setupContentProvider(UpdateApkProvider.class, "com.valtatia.persomes.preview.updates");
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test public void refusesFeedSignedWithAnotherKey() throws Exception {
        File apk = UpdateServerStub.apk(folder.getRoot(), "0.4.30", 37, RELEASE.keyPair(), RELEASE.certificate());
        Files.writeString(new File(folder.getRoot(), "stable.json").toPath(), UpdateServerStub.feed(apk, "0.4.30", 37, OTHER.keyPair().getPrivate()));
        open();
        JSONObject status = settle("updateCheck", "{\"force\":true}", "checking");
        assertEquals("error", status.getString("state"));
        assertEquals("Güncelleme imzası doğrulanamadı.", status.getString("error"));
    }

    @Test public void refusesApkWithWrongHash() throws Exception {
        File apk = UpdateServerStub.release(folder.getRoot(), "0.4.30", 37, RELEASE.keyPair(), RELEASE.certificate());
        byte[] bytes = Files.readAllBytes(apk.toPath());
        bytes[bytes.length / 2] ^= 1;
        Files.write(apk.toPath(), bytes);
        open();
        assertEquals("available", settle("updateCheck", "{\"force\":true}", "checking").getString("state"));
        JSONObject status = settle("updateDownload", "{}", "downloading");
        assertEquals("available", status.getString("state"));
        assertEquals("Güncelleme dosyası doğrulanamadı. Yeniden indirebilirsin.", status.getString("error"));
    }

    @Test public void refusesApkOfAnotherSigner() throws Exception {
        File apk = UpdateServerStub.apk(folder.getRoot(), "0.4.30", 37, OTHER.keyPair(), OTHER.certificate());
        Files.writeString(new File(folder.getRoot(), "stable.json").toPath(), UpdateServerStub.feed(apk, "0.4.30", 37, RELEASE.keyPair().getPrivate()));
        open();
        assertEquals("available", settle("updateCheck", "{\"force\":true}", "checking").getString("state"));
        JSONObject status = settle("updateDownload", "{}", "downloading");
        assertEquals("available", status.getString("state"));
        assertEquals("APK imzalayıcısı mevcut uygulamayla eşleşmiyor.", status.getString("error"));
    }
}
