/*
 * Sends signed chunk requests to one configured endpoint over TLS that accepts only a server
 * certificate whose hash equals the configured fingerprint. The constructor builds that pinned
 * trust manager and an OkHttp client with redirects and automatic retries turned off. request()
 * checks the path, attaches a signed proof header, reads a size-capped JSON reply and maps
 * failures to exceptions. close() cancels running calls, evicts pooled connections and shuts down
 * the dispatcher's executor.
 */
package com.valtatia.persomes.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Certificate-pinned transport for file chunks. */
final class FileChunkClient implements AutoCloseable {
    private final URI uri; private final OkHttpClient client; private final SecureState state; final String configuration;

    FileChunkClient(JSONObject values, SecureState state) throws Exception {
        this.state = state; uri = new URI(values.getString("endpoint")); String expected = values.getString("fingerprint");
        // Joins the endpoint and the fingerprint, so two clients built from the same values
        // produce equal strings.
        configuration = uri.toString() + "\n" + expected;
        X509TrustManager trust = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException { throw new CertificateException("Client not supported"); }
            // Only the leaf certificate is inspected: its encoded bytes are hashed and compared
            // with the fingerprint, and then its validity dates are checked. Any other failure is
            // rethrown as a CertificateException, so the handshake aborts.
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                try { if (chain.length == 0 || !CryptoCore.hash(chain[0].getEncoded()).equals(expected)) throw new CertificateException("Geçidin sertifikası değişmiş."); chain[0].checkValidity(); }
                catch (CertificateException error) { throw error; } catch (Exception error) { throw new CertificateException(error); }
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(null, new TrustManager[] { trust }, null);
        client = new OkHttpClient.Builder().sslSocketFactory(tls.getSocketFactory(), trust)
                .hostnameVerifier((host, session) -> host.equalsIgnoreCase(uri.getHost())).followRedirects(false).followSslRedirects(false)
                .retryOnConnectionFailure(false).connectTimeout(12, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).callTimeout(25, TimeUnit.SECONDS).build();
    }

    Object request(String method, String path, String body, long now) throws Exception {
        // Only chunk paths with a 24-hex file id and an index of at most seven digits are ever
        // sent.
        if (!path.matches("/v1/files/[a-f0-9]{24}/chunks/[0-9]{1,7}")) throw new SecurityException("Dosya isteği geçersiz.");
        // The proof binds the device, method, path, body hash, caller-supplied time and a random
        // 16-byte nonce. The signature is computed over the canonical form before it is added, so
        // it does not cover itself.
        JSONObject proof = new JSONObject().put("deviceId", state.identity().getString("deviceId")).put("method", method)
                .put("path", path).put("bodyHash", CryptoCore.hash(CryptoCore.bytes(body))).put("at", now)
                .put("nonce", CryptoCore.hex(CryptoCore.random(16)));
        proof.put("signature", state.sign(NativeBridge.canonical(proof)));
        // Keeps the endpoint's scheme and authority, but any path in the endpoint is replaced by
        // the checked chunk path.
        Request.Builder request = new Request.Builder().url(uri.getScheme() + "://" + uri.getRawAuthority() + path)
                .header("Accept", "application/json").header("X-Persomes-Proof", CryptoCore.b64(CryptoCore.bytes(proof.toString())));
        if ("POST".equals(method)) request.post(RequestBody.create(CryptoCore.bytes(body), MediaType.get("application/json; charset=utf-8"))); else request.get();
        try (Response response = client.newCall(request.build()).execute()) {
            int status = response.code(); if (status >= 300 && status < 400) throw new SecurityException("Geçit başka bir adrese yönlendiremez."); if (response.body() == null) throw new IOException("Geçit yanıt vermedi.");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = response.body().byteStream()) {
                // Copies the body in 8 KB reads and gives up as soon as it exceeds 1,500,000
                // bytes.
                byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) { bytes.write(buffer, 0, count); if (bytes.size() > 1_500_000) throw new IOException("Geçit yanıtı çok büyük."); }
            }
            // The reply is parsed before the status is checked so that an error response can
            // supply its own error text. A body that cannot be parsed fails even on success.
            Object result; try { result = new JSONTokener(bytes.toString("UTF-8")).nextValue(); } catch (Exception error) { throw new IOException("Dosya yanıtı okunamadı."); }
            if (status >= 400) throw new IOException(result instanceof JSONObject ? ((JSONObject) result).optString("error", "Dosya aktarımı tamamlanamadı.") : "Dosya aktarımı tamamlanamadı.");
            return result;
        }
    }

    @Override public void close() { client.dispatcher().cancelAll(); client.connectionPool().evictAll(); client.dispatcher().executorService().shutdown(); }
}
