/*
 * Stand-in for the update server (the host of AndroidUpdateManifest.FEED) and for the release
 * tooling behind it. An HTTPS server on loopback (port: argument, or system property
 * persomes.update.port, 0 = any free one) serves files from a folder laid out as the feed's
 * directory: <folder>/stable.json and <folder>/A.B.C/PersoMes-Android-Onizleme-A.B.C.apk.
 * release() builds a real APK with Debian's aapt and signs it with Debian's apksigner (scheme
 * v2/v3), then feed() writes the signed feed computed from that APK and the given RSA key.
 * installInto() plays the device's part: the installed package's signer becomes the given
 * certificate, and AppUpdater gets a client whose DNS sends the feed's host to 127.0.0.1, whose
 * sockets go to this server's port and which trusts this server's certificate. Under Robolectric
 * the two shadows below must be configured (robolectric.properties names them) so that Android's own APK
 * signature verifier runs on the JVM: ApkBytes reads the file where Android maps it into memory,
 * and Signers lets SigningInfo return what the verifier found (Robolectric's shadow returns null).
 * Tool: UpdateServerStub feed APK RELEASE VERSIONCODE KEY.pk8 prints the feed for an APK.
 */
package com.valtatia.persomes.preview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class UpdateServerStub implements Closeable {
    static final URI FEED = URI.create(AndroidUpdateManifest.FEED);
    static final String BASE = AndroidUpdateManifest.FEED.substring(0, AndroidUpdateManifest.FEED.lastIndexOf('/') + 1);
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    private final File folder;
    private final HeldCertificate tls = new HeldCertificate.Builder().commonName(FEED.getHost())
            .addSubjectAlternativeName(FEED.getHost()).build();
    private final MockWebServer server = new MockWebServer();

    public UpdateServerStub(File folder) throws IOException { this(folder, Integer.getInteger("persomes.update.port", 0)); }

    public UpdateServerStub(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(tls).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try {
                    String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
                    String prefix = URI.create(BASE).getPath();
                    File file = new File(UpdateServerStub.this.folder, path.startsWith(prefix) ? path.substring(prefix.length()) : "-").getCanonicalFile();
                    if (!"GET".equals(request.getMethod()) || !file.isFile() || !file.getPath().startsWith(UpdateServerStub.this.folder.getPath() + File.separator))
                        return new MockResponse().setResponseCode(404);
                    return new MockResponse().setHeader("Content-Type", file.getName().endsWith(".json") ? "application/json" : UpdateApkProvider.TYPE)
                            .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    public int port() { return server.getPort(); }

    /** What the host's network gives the app: the feed's host is this server, trusted by its certificate. */
    public OkHttpClient client() {
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(tls.certificate()).build();
        int port = port();
        return new OkHttpClient.Builder()
                .dns(host -> {
                    if (!FEED.getHost().equals(host)) throw new UnknownHostException(host);
                    return Collections.singletonList(InetAddress.getLoopbackAddress());
                })
                .socketFactory(new SocketFactory() {
                    @Override public Socket createSocket() {
                        return new Socket() {
                            @Override public void connect(SocketAddress to, int timeout) throws IOException {
                                super.connect(new InetSocketAddress(((InetSocketAddress) to).getAddress(), port), timeout);
                            }
                        };
                    }
                    @Override public Socket createSocket(String host, int ignored) throws IOException { return new Socket(InetAddress.getLoopbackAddress(), port); }
                    @Override public Socket createSocket(String host, int ignored, InetAddress local, int localPort) throws IOException { return new Socket(InetAddress.getLoopbackAddress(), port, local, localPort); }
                    @Override public Socket createSocket(InetAddress host, int ignored) throws IOException { return new Socket(InetAddress.getLoopbackAddress(), port); }
                    @Override public Socket createSocket(InetAddress host, int ignored, InetAddress local, int localPort) throws IOException { return new Socket(InetAddress.getLoopbackAddress(), port, local, localPort); }
                })
                .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager())
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    /**
     * The host's part: the installed package is signed by signer, and AppUpdater's instance talks
     * to this server. Call it before the app first uses AppUpdater.
     */
    public void installInto(Context context, X509Certificate signer) throws Exception {
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.signingInfo = new SigningInfo(3, Collections.singletonList(new Signature(signer.getEncoded())),
                Collections.singletonList(signer.getPublicKey()), null);
        Field instance = AppUpdater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new AppUpdater(context.getApplicationContext(), client()));
    }

    @Override public void close() throws IOException { server.close(); }

    /** Builds and signs the APK of RELEASE (e.g. "0.4.30") into the folder and writes its feed. */
    public static File release(File folder, String release, int versionCode, KeyPair key, X509Certificate cert) throws Exception {
        File apk = apk(folder, release, versionCode, key, cert);
        Files.write(new File(folder, "stable.json").toPath(), feed(apk, release, versionCode, key.getPrivate()).getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    public static File apk(File folder, String release, int versionCode, KeyPair key, X509Certificate cert) throws Exception {
        File work = Files.createTempDirectory("persomes-apk").toFile();
        Files.writeString(new File(work, "AndroidManifest.xml").toPath(),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + AndroidUpdateManifest.PACKAGE + "\"\n"
                + "    android:versionCode=\"" + versionCode + "\" android:versionName=\"" + release + "-preview\">\n"
                + "  <uses-sdk android:minSdkVersion=\"26\" android:targetSdkVersion=\"35\" />\n"
                + "  <application android:label=\"PersoMes\" android:hasCode=\"false\" />\n</manifest>\n");
        Files.write(new File(work, "key.pk8").toPath(), key.getPrivate().getEncoded());
        Files.write(new File(work, "cert.der").toPath(), cert.getEncoded());
        File out = new File(folder, release + "/PersoMes-Android-Onizleme-" + release + ".apk");
        out.getParentFile().mkdirs();
        run(work, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", FRAMEWORK, "-F", "unsigned.apk");
        run(work, "apksigner", "sign", "--key", "key.pk8", "--cert", "cert.der", "--v4-signing-enabled", "false",
                "--out", out.getAbsolutePath(), "unsigned.apk");
        return out;
    }

    private static void run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(command[0] + " failed: " + output);
    }

    /** The signed envelope AndroidUpdateManifest.verify reads, computed from the APK's bytes. */
    public static String feed(File apk, String release, int versionCode, PrivateKey key) throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String payload = new JSONObject()
                .put("type", "persomes-android-update").put("formatVersion", 1)
                .put("applicationId", AndroidUpdateManifest.PACKAGE).put("channel", "preview")
                .put("version", release + "-preview").put("versionCode", versionCode)
                .put("bytes", bytes.length).put("sha256", AppUpdater.hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .put("url", BASE + release + "/PersoMes-Android-Onizleme-" + release + ".apk").put("minSdk", 26)
                .toString();
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("payload", payload).put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
    }

    /** The release key of a folder, made on first use: the installed app and its updates are signed by it. */
    public static HeldCertificate signer(File folder) throws Exception {
        File pem = new File(folder, "release.pem");
        if (pem.isFile()) return HeldCertificate.decode(Files.readString(pem.toPath()));
        HeldCertificate made = new HeldCertificate.Builder().rsa2048().commonName("PersoMes release").build();
        folder.mkdirs();
        Files.writeString(pem.toPath(), made.certificatePem() + made.privateKeyPkcs8Pem());
        return made;
    }

    /**
     * feed APK RELEASE VERSIONCODE KEY.pk8 (PKCS#8 DER RSA key): prints the feed.
     * release FOLDER RELEASE VERSIONCODE: builds, signs and publishes that release in the folder with its release key.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 4 && "release".equals(args[0])) {
            HeldCertificate key = signer(new File(args[1]));
            System.out.println(release(new File(args[1]), args[2], Integer.parseInt(args[3]), key.keyPair(), key.certificate()));
            return;
        }
        if (args.length != 5 || !"feed".equals(args[0])) throw new IllegalArgumentException("feed APK RELEASE VERSIONCODE KEY.pk8 | release FOLDER RELEASE VERSIONCODE");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(args[4]).toPath())));
        System.out.println(feed(new File(args[1]), args[2], Integer.parseInt(args[3]), key));
    }

    /** Android maps APK sections into memory with a DirectByteBuffer the JVM lacks; this reads them. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ApkBytes {
        @RealObject Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
            FileDescriptor fd = (FileDescriptor) field("mFd").get(real);
            long start = (long) field("mFilePosition").get(real) + offset;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            // Not closed: the descriptor belongs to the verifier.
            FileChannel channel = new FileInputStream(fd).getChannel();
            while (buffer.hasRemaining())
                if (channel.read(buffer, start + buffer.position()) < 0) throw new EOFException();
            buffer.flip();
            Method consume = Class.forName("android.util.apk.DataDigester", false, real.getClass().getClassLoader())
                    .getDeclaredMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            try {
                consume.invoke(digester, buffer);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }

        private Field field(String name) throws Exception {
            Field field = real.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
    }

    /** Replaces Robolectric's SigningInfo shadow, so SigningInfo's own code answers. */
    @Implements(SigningInfo.class)
    public static class Signers {
    }
}
