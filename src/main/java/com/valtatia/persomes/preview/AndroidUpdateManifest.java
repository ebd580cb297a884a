/*
 * Verifies and models one entry of the signed Android update feed. verify bounds the envelope
 * size, checks an RSA SHA-256 signature over the exact payload text, and only then parses that
 * payload. The private constructor enforces the update type, format version, package, channel,
 * version pattern, size and hash formats, a download URL derived from the version, and limits on
 * the notes. After download, validateArchive compares the archive's PackageInfo with the installed
 * app's: package, exact and strictly newer version code, version name, SDK level, and a matching
 * single signing certificate. filename names the cached download after the version code and hash.
 */
package com.valtatia.persomes.preview;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidUpdateManifest {
  static final String FEED =
      "https://updates.persomes.example/downloads/persomes/android/stable.json";
  static final String PACKAGE = "com.valtatia.persomes.preview";
  final String version;
  final int versionCode;
  final long bytes;
  final String sha256;
  final String url;
  final int minSdk;
  final JSONArray notes;

  /**
   * The constructor is private, so an instance comes only from a payload whose signature verify
   * has already checked.
   */
  private AndroidUpdateManifest(JSONObject value) throws Exception {
    if (!"persomes-android-update".equals(value.getString("type")) ||
        value.getInt("formatVersion") != 1 ||
        !PACKAGE.equals(value.getString("applicationId")) ||
        !"preview".equals(value.getString("channel"))) {
      throw new SecurityException("Güncelleme kanalı doğrulanamadı.");
    }
    version = value.getString("version");
    versionCode = value.getInt("versionCode");
    bytes = value.getLong("bytes");
    sha256 = value.getString("sha256");
    url = value.getString("url");
    minSdk = value.getInt("minSdk");
    // For example, "1.4.2-preview" passes. bytes may be at most 134217728, which is 128 MiB, and
    // minSdk must be at least 26.
    if (!version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}-preview") ||
        versionCode < 1 || versionCode > 1000000000 || bytes < 1 ||
        bytes > 134217728 || !sha256.matches("[a-f0-9]{64}") ||
        minSdk < 26) {
      throw new SecurityException("Güncelleme bilgisi geçersiz.");
    }
    // For "1.4.2-preview", release is "1.4.2" and the URL must equal
    // ".../android/1.4.2/PersoMes-Android-Onizleme-1.4.2.apk" exactly, so a signed feed cannot
    // redirect the download elsewhere.
    String release = version.replace("-preview", "");
    String expectedUrl = "https://updates.persomes.example/downloads/persomes/android/" +
        release + "/PersoMes-Android-Onizleme-" + release + ".apk";
    if (!url.equals(expectedUrl)) {
      throw new SecurityException("Güncelleme adresi doğrulanamadı.");
    }
    URI parsed = new URI(url);
    if (parsed.getRawUserInfo() != null || parsed.getRawQuery() != null ||
        parsed.getRawFragment() != null || parsed.getPort() != -1) {
      throw new SecurityException("Güncelleme adresi geçersiz.");
    }
    // When notes is missing or not an array, it becomes empty.
    notes = value.optJSONArray("notes") == null
        ? new JSONArray()
        : value.getJSONArray("notes");
    if (notes.length() > 8) {
      throw new SecurityException("Güncelleme notları çok büyük.");
    }
    for (int index = 0; index < notes.length(); index += 1) {
      if (notes.getString(index).length() > 300) {
        throw new SecurityException("Güncelleme notu çok büyük.");
      }
    }
  }

  static AndroidUpdateManifest verify(String envelope, PublicKey key)
      throws Exception {
    // The size is checked on the UTF-8 bytes before any JSON parsing.
    if (envelope == null ||
        envelope.getBytes(StandardCharsets.UTF_8).length > 65536) {
      throw new SecurityException("Güncelleme bilgisi çok büyük.");
    }
    JSONObject value = new JSONObject(envelope);
    String payload = value.getString("payload");
    byte[] signature = Base64.decode(
        value.getString("signature"), Base64.DEFAULT);
    // This caps the decoded signature at 1024 bytes and refuses any key that is not RSA before
    // verification starts.
    if (signature.length > 1024 || !"RSA".equals(key.getAlgorithm())) {
      throw new SecurityException("Güncelleme imzası geçersiz.");
    }
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(key);
    // The signature covers the raw payload string, and the same string is parsed afterwards, so
    // the fields used cannot differ from what was signed.
    verifier.update(payload.getBytes(StandardCharsets.UTF_8));
    if (!verifier.verify(signature)) {
      throw new SecurityException("Güncelleme imzası doğrulanamadı.");
    }
    return new AndroidUpdateManifest(new JSONObject(payload));
  }

  /**
   * For example, versionCode 42 gives "update-42-<sha256>.apk", so different builds never share a
   * cached file name.
   */
  String filename() {
    return "update-" + versionCode + "-" + sha256 + ".apk";
  }

  /**
   * Uses the long version code on API 28 and later, and the legacy int field below that.
   */
  static long code(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode()
        : info.versionCode;
  }

  /**
   * Uses signingInfo on API 28 and later when it is present, otherwise the legacy signatures. Zero
   * or several signers are rejected.
   */
  static byte[][] certificates(PackageInfo info) {
    android.content.pm.Signature[] values = Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.P && info.signingInfo != null
        ? info.signingInfo.getApkContentsSigners()
        : info.signatures;
    if (values == null || values.length != 1) {
      throw new SecurityException("Uygulama imzalayıcısı doğrulanamadı.");
    }
    return new byte[][] { values[0].toByteArray() };
  }

  void validateArchive(PackageInfo installed, PackageInfo archive)
      throws Exception {
    // The archive must carry exactly the manifest's versionCode, and the installed code must be
    // strictly lower, so a downgrade or a reinstall of the same build fails.
    if (archive == null ||
        !PACKAGE.equals(archive.packageName) ||
        code(archive) != versionCode ||
        code(installed) >= versionCode ||
        !version.equals(archive.versionName) ||
        minSdk > Build.VERSION.SDK_INT) {
      throw new SecurityException(
          "APK sürümü veya uygulama kimliği doğrulanamadı.");
    }
    // This also checks the archive's own declared minSdkVersion, independently of the minSdk in
    // the manifest.
    if (archive.applicationInfo != null &&
        archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
      throw new SecurityException("Bu güncelleme daha yeni Android gerektiriyor.");
    }
    // Compares the sole certificate bytes of both packages with MessageDigest.isEqual, a
    // constant-time equality check.
    if (!MessageDigest.isEqual(certificates(installed)[0],
        certificates(archive)[0])) {
      throw new SecurityException(
          "APK imzalayıcısı mevcut uygulamayla eşleşmiyor.");
    }
  }
}
