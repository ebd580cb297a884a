/*
 * Drives the app's update flow through bridge commands against an UpdateServerStub that serves
 * files from a temporary folder. The RELEASE certificate is installed as the key the app trusts,
 * and OTHER signs feeds or APKs that must be refused. `settle` starts a command and polls
 * updateStatus until the job leaves its busy state. One test follows check, download and install
 * to the installer intent; the other breaks one piece at a time: the feed signature, the feed URL,
 * the APK bytes, and the APK signer.
 */
package com.valtatia.persomes.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpdateJobTest extends AppCase {
    /**
     * Generated once per test class; serve() installs its certificate into the app as the trusted
     * release key.
     */
    static final HeldCertificate RELEASE = new HeldCertificate.Builder().rsa2048().commonName("PersoMes release").build();
    static final HeldCertificate OTHER = new HeldCertificate.Builder().rsa2048().commonName("Someone else").build();
    File updates;
    UpdateServerStub server;

    @Before public void serve() throws Exception {
        updates = folder.newFolder("updates");
        server = new UpdateServerStub(updates);
        server.installInto(host.activity, RELEASE.certificate());
        // Allows package installs so that updateInstall can start the installer.
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After public void stop() throws Exception {
        // Closes the app's updater and then the server after each test.
        AppUpdater.get(host.activity).close();
        server.close();
    }

    /** Runs the command, then polls updateStatus while the state is busy, as the page does. */
    JSONObject settle(String command, String busy) throws Exception {
        // `force` makes each command run regardless of any earlier result; the loop polls at most
        // 300 times at 20 ms each, about six seconds, and returns whatever state it has by then.
        JSONObject status = (JSONObject) ok(command, "{\"force\":true}");
        for (int i = 0; i < 300 && busy.equals(status.getString("state")); i++) {
            Thread.sleep(20);
            status = (JSONObject) ok("updateStatus", "{}");
        }
        return status;
    }

    @Test public void checksDownloadsAndInstalls() throws Exception {
        File apk = UpdateServerStub.release(updates, "0.4.30", 37, RELEASE.keyPair(), RELEASE.certificate());
        JSONObject status = settle("updateCheck", "checking");
        assertEquals(status.toString(), "available", status.getString("state"));
        assertEquals("0.4.30-preview", status.getString("latestVersion"));
        status = settle("updateDownload", "downloading");
        assertEquals(status.toString(), "ready", status.getString("state"));
        // `received` must equal the whole APK size.
        assertEquals(apk.length(), status.getLong("received"));

        // Drains activities started earlier, so the next started activity is the installer.
        while (shadowOf(host.activity).getNextStartedActivity() != null) { }
        ok("updateInstall", "{}");
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(UpdateApkProvider.TYPE, intent.getType());
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // The content URI names the version code and the hash of the APK bytes.
        assertEquals("content://com.valtatia.persomes.preview.updates/apk/update-37-"
                + CryptoCore.hash(bytes) + ".apk", intent.getData().toString());
        // The installer reads the verified APK through UpdateApkProvider.
        try (InputStream in = host.activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test public void refusesWhatDoesNotVerify() throws Exception {
        File apk = UpdateServerStub.apk(updates, "0.4.30", 37, RELEASE.keyPair(), RELEASE.certificate());
        File feed = new File(updates, "stable.json");
        // The feed is signed with OTHER's key, so the signature check fails even though the APK
        // itself is sound.
        Files.writeString(feed.toPath(), UpdateServerStub.feed(apk, "0.4.30", 37, OTHER.keyPair().getPrivate()));
        JSONObject status = settle("updateCheck", "checking");
        assertEquals("error", status.getString("state"));
        assertEquals("Güncelleme imzası doğrulanamadı.", status.getString("error"));

        // Signed by the release key, but naming the APK somewhere else.
        JSONObject payload = new JSONObject(new JSONObject(UpdateServerStub.feed(apk, "0.4.30", 37, RELEASE.keyPair().getPrivate())).getString("payload"))
                .put("url", "https://elsewhere.example/PersoMes-Android-Onizleme-0.4.30.apk");
        // Signs the edited payload string with the release key by hand, so only the changed URL
        // can cause the refusal.
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
        signer.initSign(RELEASE.keyPair().getPrivate());
        signer.update(CryptoCore.bytes(payload.toString()));
        Files.writeString(feed.toPath(), new JSONObject().put("payload", payload.toString()).put("signature", CryptoCore.b64(signer.sign())).toString());
        assertEquals("Güncelleme adresi doğrulanamadı.", settle("updateCheck", "checking").getString("error"));

        Files.writeString(feed.toPath(), UpdateServerStub.feed(apk, "0.4.30", 37, RELEASE.keyPair().getPrivate()));
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // Flips one bit after the feed was written: the check still succeeds, but the download
        // fails verification and the state falls back to available with an error.
        bytes[bytes.length / 2] ^= 1;
        Files.write(apk.toPath(), bytes);
        assertEquals("available", settle("updateCheck", "checking").getString("state"));
        status = settle("updateDownload", "downloading");
        assertEquals("available", status.getString("state"));
        assertEquals("Güncelleme dosyası doğrulanamadı. Yeniden indirebilirsin.", status.getString("error"));

        // The APK is signed by OTHER while the feed is signed by the release key, so only the APK
        // signer check can refuse it.
        apk = UpdateServerStub.apk(updates, "0.4.30", 37, OTHER.keyPair(), OTHER.certificate());
        Files.writeString(feed.toPath(), UpdateServerStub.feed(apk, "0.4.30", 37, RELEASE.keyPair().getPrivate()));
        assertEquals("available", settle("updateCheck", "checking").getString("state"));
        status = settle("updateDownload", "downloading");
        assertEquals("available", status.getString("state"));
        assertEquals("APK imzalayıcısı mevcut uygulamayla eşleşmiyor.", status.getString("error"));
    }
}
