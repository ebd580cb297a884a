/*
 * Checks for, downloads, verifies and hands off app updates described by a signed release
 * manifest. One process-wide instance holds the update state ("current", "checking", "available",
 * "downloading", "ready", "error") behind its monitor. check and download set the working flag,
 * then run network and file work on one background thread, which writes results back under the
 * same lock; callers poll status() for progress. The verified manifest and the last check time are
 * kept in private shared preferences, so a new instance can resume as "available", or as "ready"
 * if an earlier APK still matches. Every APK must pass size, SHA-256 and archive validation
 * against the installed package before it is marked ready or handed to the installer.
 */
package com.valtatia.persomes.preview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdater implements AutoCloseable {
    /**
     * Request code used when install opens the unknown-app-sources settings screen for this
     * package.
     */
    static final int INSTALL_PERMISSION = 2217;
    /**
     * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms. An unforced check this soon after the last
     * successful check only returns status.
     */
    static final long CHECK_INTERVAL = 6L * 60L * 60L * 1000L;
    /**
     * Fifteen minutes (900,000 ms) after any attempt, failed or not, during which unforced checks
     * are skipped, so a failing server is not hit on every call.
     */
    static final long FAILURE_INTERVAL = 15L * 60L * 1000L;
    private static AppUpdater instance;
    /**
     * A single thread, so a check and a download never run at the same time; the working flag also
     * stops a second job from being queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Context context;
    private final OkHttpClient client;
    private final PackageInfo current;
    private final PublicKey authority;
    /**
     * Maps an APK file to its PackageInfo for verifyArchive. The default reads the archive with
     * the same signing flags used for the installed package.
     */
    private final Function<File, PackageInfo> archives;
    private final SharedPreferences prefs;
    /**
     * Verified manifest of a newer release, or null when none is known; "available" and "ready"
     * are only ever set together with a non-null release.
     */
    private AndroidUpdateManifest release;
    private String state = "current";
    private String error = "";
    /**
     * Bytes downloaded so far; equals release.bytes once the APK is ready.
     */
    private long received = 0;
    private long checkedAt = 0;
    private long lastAttempt = 0;
    /**
     * True while a background check or download is queued or running; only that job's finally
     * block clears it.
     */
    private boolean working = false;
    /**
     * Volatile because the download loop reads it without holding the lock.
     */
    private volatile boolean cancelled = false;
    /**
     * The in-flight download call, kept so cancel and close can abort a blocking read from another
     * thread.
     */
    private volatile Call transfer;

    /**
     * Built lazily on the application context, so no activity is retained. If construction throws,
     * instance stays null and the next call tries again.
     */
    static synchronized AppUpdater get(Context context) throws Exception {
        if (instance == null) instance = new AppUpdater(context.getApplicationContext());
        return instance;
    }

    AppUpdater(Context context) throws Exception {
        // Redirects are not followed, so a redirect from the manifest or APK URL arrives as a
        // non-200 response and is rejected.
        this(context, new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build());
    }

    AppUpdater(Context context, OkHttpClient client) throws Exception {
        // The manifest authority is the public key of the installed package's first signing
        // certificate.
        this(context, client, installed(context), installedKey(context),
                file -> context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags()));
    }

    AppUpdater(Context context, OkHttpClient client, PackageInfo current, PublicKey authority,
               Function<File, PackageInfo> archives) throws Exception {
        this.context = context;
        this.client = client;
        this.current = current;
        this.authority = authority;
        this.archives = archives;
        prefs = context.getSharedPreferences("persomes-updates", Context.MODE_PRIVATE);
        checkedAt = prefs.getLong("checkedAt", 0);
        String saved = prefs.getString("manifest", null);
        if (saved != null) {
            try {
                // The cached manifest is verified again on every start. Any failure discards it
                // and resets checkedAt to 0, so the next check is not held back by CHECK_INTERVAL.
                AndroidUpdateManifest value = AndroidUpdateManifest.verify(saved, authority);
                // Only a release newer than the installed code and supported by this device's SDK
                // is restored; otherwise the state stays "current".
                if (value.versionCode > AndroidUpdateManifest.code(current) && value.minSdk <= Build.VERSION.SDK_INT) {
                    release = value;
                    state = "available";
                    File file = apk(value);
                    if (file.isFile()) {
                        try {
                            // A leftover APK that still passes full verification restores "ready".
                            // A mismatching one leaves "available" with an error, and its file
                            // stays until a new download replaces it.
                            verifyApk(file, value);
                            state = "ready";
                            received = value.bytes;
                        } catch (Exception invalidDownload) {
                            error = "Önceki indirme doğrulanamadı. Yeniden indirebilirsin.";
                        }
                    }
                }
            } catch (Exception cached) {
                release = null;
                state = "current";
                checkedAt = 0;
            }
        }
    }

    private static PackageInfo installed(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags());
    }

    private static PublicKey installedKey(Context context) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return factory.generateCertificate(new ByteArrayInputStream(AndroidUpdateManifest.certificates(installed(context))[0])).getPublicKey();
    }

    /**
     * API 28 and later use GET_SIGNING_CERTIFICATES; older devices fall back to GET_SIGNATURES.
     */
    private static int flags() { return Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES; }

    private File apk(AndroidUpdateManifest value) throws IOException {
        // download, the constructor, check and install all derive the same path from the manifest,
        // so an APK saved by one run is found by the next.
        return new File(UpdateApkProvider.directory(context), value.filename());
    }

    /**
     * "available" is recomputed from the version codes. "dismissed" holds only while the current
     * release's code equals dismissedCode and remindAt is still in the future.
     */
    synchronized JSONObject status() throws JSONException {
        return new JSONObject()
                .put("state", state)
                .put("currentVersion", "0.4.29-preview")
                .put("currentCode", AndroidUpdateManifest.code(current))
                .put("checkedAt", checkedAt)
                .put("error", error)
                .put("received", received)
                .put("bytes", release == null ? 0 : release.bytes)
                .put("latestVersion", release == null ? "" : release.version)
                .put("latestCode", release == null ? 0 : release.versionCode)
                .put("notes", release == null ? new JSONArray() : release.notes)
                .put("available", release != null && release.versionCode > AndroidUpdateManifest.code(current))
                .put("canInstall", context.getPackageManager().canRequestPackageInstalls())
                .put("dismissed", release != null && prefs.getInt("dismissedCode", 0) == release.versionCode
                        && prefs.getLong("remindAt", 0) > System.currentTimeMillis());
    }

    synchronized JSONObject check(boolean force) throws Exception {
        // Both interval tests require now to be no earlier than the stored time. With checkedAt
        // 1,000,000 and now 900,000 (clock moved back), the first guard fails and the check
        // proceeds.
        long now = System.currentTimeMillis();
        // Unless forced, skip while a recent check or a recent failed attempt is still within its interval.
        if (working || !force && (now >= checkedAt && now - checkedAt < CHECK_INTERVAL)
                || !force && (now >= lastAttempt && now - lastAttempt < FAILURE_INTERVAL)) return status();
        // Remembered so that a failed check after a finished download falls back to "ready"
        // instead of losing it.
        boolean hadReady = "ready".equals(state);
        working = true;
        // Set before the request, so a failure also starts FAILURE_INTERVAL. It is not persisted,
        // so a new instance may retry at once.
        lastAttempt = now;
        state = "checking";
        error = "";
        // The caller gets "checking" right away and must poll status for the result.
        worker.execute(() -> {
            try {
                String envelope;
                try (Response response = client.newCall(new Request.Builder()
                        .url(AndroidUpdateManifest.FEED)
                        .header("Cache-Control", "no-cache")
                        .build()).execute()) {
                    if (response.code() != 200 || response.body() == null) throw new IOException("Güncelleme bilgisi alınamadı. Daha sonra yeniden deneyebilirsin.");
                    // The manifest body is capped at 64 KiB (65,536 bytes) before it is decoded as
                    // UTF-8.
                    envelope = new String(readBounded(response.body().byteStream(), 64 * 1024), StandardCharsets.UTF_8);
                }
                // Any exception from verification or from the SDK test below goes to the catch
                // block, which leaves release unchanged.
                AndroidUpdateManifest value = AndroidUpdateManifest.verify(envelope, authority);
                if (value.minSdk > Build.VERSION.SDK_INT) throw new IOException("Yeni sürüm daha güncel Android gerektiriyor.");
                boolean newer = value.versionCode > AndroidUpdateManifest.code(current);
                boolean ready = false;
                if (newer) {
                    File file = apk(value);
                    if (file.isFile()) { verifyApk(file, value); ready = true; }
                }
                // All results are applied in one locked step, so status never sees a half update.
                // The raw envelope is stored, not the parsed value, so the constructor verifies it
                // again.
                synchronized (this) {
                    release = newer ? value : null;
                    state = newer ? (ready ? "ready" : "available") : "current";
                    received = ready ? value.bytes : 0;
                    checkedAt = System.currentTimeMillis();
                    prefs.edit().putLong("checkedAt", checkedAt).putString("manifest", envelope).apply();
                }
            } catch (Exception exception) {
                synchronized (this) {
                    error = message(exception);
                    // With no known release the state becomes "error"; otherwise the previous
                    // offer is kept. For example, a check that fails after a download keeps
                    // "ready".
                    state = release == null ? "error" : (hadReady ? "ready" : "available");
                }
            } finally {
                // Cleared last, so a new check or download can start only after the state above is
                // settled.
                synchronized (this) { working = false; }
            }
        });
        return status();
    }

    synchronized JSONObject download() throws Exception {
        // While a check or download is running, this returns the current status instead of
        // queueing more work.
        if (working) return status();
        if (release == null || release.versionCode <= AndroidUpdateManifest.code(current)) throw new IOException("İndirilecek yeni sürüm bulunamadı.");
        // Captured so the worker keeps using this manifest even if a later check replaces release.
        AndroidUpdateManifest target = release;
        working = true;
        // Reset here because an earlier cancel leaves it true.
        cancelled = false;
        received = 0;
        state = "downloading";
        error = "";
        worker.execute(() -> {
            File partial = null;
            try {
                File dir = UpdateApkProvider.directory(context);
                // Needs space for the APK plus a 20 MiB margin; a 50 MiB APK needs 70 MiB usable.
                if (dir.getUsableSpace() < target.bytes + 20L * 1024 * 1024) throw new IOException("Güncelleme için telefonda yeterli boş alan yok.");
                File output = apk(target);
                // Bytes go to a ".part" file that is renamed only after verification, so the final
                // name never holds incomplete data.
                partial = new File(dir, target.filename() + ".part");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                transfer = client.newCall(new Request.Builder()
                        .url(target.url)
                        .header("Accept-Encoding", "identity")
                        .build());
                try (Response response = transfer.execute()) {
                    // An unknown length (-1) is allowed here; the size is then enforced chunk by
                    // chunk in the loop.
                    if (response.code() != 200 || response.body() == null || response.body().contentLength() != -1 && response.body().contentLength() != target.bytes)
                        throw new IOException("Güncelleme dosyası tamamlanamadı.");
                    try (InputStream input = response.body().byteStream();
                         FileOutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // cancel sets this flag and also cancels the call; the flag is checked
                            // once per chunk.
                            if (cancelled) throw new IOException("İndirme iptal edildi.");
                            total += read;
                            // Stops as soon as the stream passes the declared size, so an
                            // oversized response cannot keep filling storage.
                            if (total > target.bytes) throw new SecurityException("Güncelleme boyutu doğrulanamadı.");
                            digest.update(buffer, 0, read);
                            out.write(buffer, 0, read);
                            // Progress is published under the lock so status reads a consistent
                            // value.
                            synchronized (this) { received = total; }
                        }
                        // Forces the data to storage before the final checks and the rename.
                        out.getFD().sync();
                    }
                }
                // Catches a cancel that arrives after the last chunk was read.
                if (cancelled) throw new IOException("İndirme iptal edildi.");
                // The hash was taken over exactly the bytes written, so the file need not be read
                // again before archive validation.
                if (total != target.bytes || !hex(digest.digest()).equals(target.sha256)) throw new SecurityException("Güncelleme dosyası doğrulanamadı. Yeniden indirebilirsin.");
                verifyArchive(partial, target);
                // The old APK is removed first because how renameTo treats an existing target
                // depends on the platform.
                if (output.exists() && !output.delete()) throw new IOException("Önceki güncelleme değiştirilemedi.");
                if (!partial.renameTo(output)) throw new IOException("Güncelleme dosyası kaydedilemedi.");
                synchronized (this) { state = "ready"; received = target.bytes; }
            } catch (Exception exception) {
                // Any failure goes back to "available" so the user can retry. If cancel was
                // requested, its message wins over whatever exception the aborted call raised.
                synchronized (this) { state = "available"; error = cancelled ? "İndirme iptal edildi." : message(exception); received = 0; }
            } finally {
                transfer = null;
                // Runs on every exit; after a successful rename the part file no longer exists, so
                // nothing is deleted.
                if (partial != null && partial.isFile()) partial.delete();
                synchronized (this) { working = false; }
            }
        });
        return status();
    }

    /**
     * Only signals the download; the worker turns it into "available" with the cancel message. If
     * no download is running, the next download resets the flag.
     */
    synchronized JSONObject cancel() throws JSONException {
        cancelled = true;
        Call active = transfer;
        if (active != null) active.cancel();
        return status();
    }

    synchronized JSONObject dismiss() throws JSONException {
        // Hides the offer for this version code for 24 hours (86,400,000 ms). A release with a
        // different code is not hidden, because status compares dismissedCode to it.
        if (release != null) prefs.edit().putInt("dismissedCode", release.versionCode)
                .putLong("remindAt", System.currentTimeMillis() + 24L * 60L * 60L * 1000L).apply();
        return status();
    }

    /**
     * Never throws; failures are stored in error and reported through status.
     */
    void install(Activity activity) {
        try {
            AndroidUpdateManifest target;
            synchronized (this) {
                target = release;
                // Readiness is checked under the lock, but hashing below runs outside it, so
                // status is not blocked during verification.
                if (!"ready".equals(state) || target == null || working) throw new IOException("Güncelleme henüz hazır değil.");
            }
            File file = apk(target);
            try {
                // Verified again right before install because the file may have changed since the
                // download. A failure drops the state to "available", so a fresh download is
                // needed.
                verifyApk(file, target);
            } catch (Exception invalidFile) {
                synchronized (this) { state = "available"; received = 0; }
                throw invalidFile;
            }
            // Without install permission this only opens the settings screen; permissionResult
            // later repeats the whole install, including verification.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName())), INSTALL_PERMISSION);
                return;
            }
            Intent intent = installIntent(context, file);
            activity.startActivity(intent);
        } catch (Exception exception) {
            synchronized (this) { error = message(exception); }
        }
    }

    static Intent installIntent(Context context, File file) throws IOException {
        Uri uri = UpdateApkProvider.uri(context, file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI is also set as ClipData so the read grant applies through the clip as well as
        // the data field.
        intent.setClipData(ClipData.newRawUri("PersoMes", uri));
        return intent;
    }

    void permissionResult(Activity activity) {
        // Calls install again rather than launching the saved intent, so the APK is verified once
        // more before installing.
        if (activity.getPackageManager().canRequestPackageInstalls()) install(activity);
        else synchronized (this) { error = "Kurulum izni verilmedi. Hazır güncellemeyi daha sonra kurabilirsin."; }
    }

    private void verifyApk(File file, AndroidUpdateManifest target) throws Exception {
        // Size is compared first as a cheap rejection before the whole file is hashed.
        if (file.length() != target.bytes) throw new SecurityException("APK boyutu doğrulanamadı.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equals(target.sha256)) throw new SecurityException("APK bütünlüğü doğrulanamadı.");
        // The archive is checked against the installed package only after the hash matches.
        verifyArchive(file, target);
    }

    private void verifyArchive(File file, AndroidUpdateManifest target) throws Exception {
        // Any exception from the archive mapping or from validation propagates to the caller.
        target.validateArchive(current, archives.apply(file));
    }

    static byte[] readBounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked before writing. With a maximum of 65,536, 63,000 bytes held and 4,096 read,
            // 67,096 exceeds the cap and throws.
            if (out.size() + read > maximum) throw new IOException("Güncelleme bilgisi çok büyük.");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Lowercase two-digit hex per byte; & 0xff keeps negative bytes at two digits, so (byte)
        // -1 gives "ff". The manifest's sha256 must therefore be lowercase to match.
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    private static String message(Exception error) {
        // Messages of IOException and SecurityException pass through as user text; any other
        // exception becomes a generic retry message.
        return error instanceof SecurityException || error instanceof IOException ? error.getMessage() : "Güncelleme tamamlanamadı. Yeniden deneyebilirsin.";
    }

    /**
     * Stops any download and shuts the worker down, dropping queued jobs.
     */
    @Override public void close() { cancelled = true; Call active = transfer; if (active != null) active.cancel(); worker.shutdownNow(); }
}
