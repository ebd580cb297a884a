/*
 * Keeps the app's private state as one JSON object. It is encrypted with an AES-GCM key held in
 * the Android keystore and stored base64 in private shared preferences. There is also a keystore
 * EC signing key and a software EC encryption key pair kept inside that state. One instance per
 * process is built by getInstance; its constructor creates any missing keys and loads the state,
 * and every change re-encrypts and commits the whole object. The public methods are synchronized
 * on the instance, so reads and writes of the cached state never interleave.
 */
package com.valtatia.persomes.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SecureState {
    private static SecureState instance;
    private final KeyStore keys;
    private final SharedPreferences prefs;
    private final String vaultAlias = "persomes.preview.vault.v1";
    private final String signAlias = "persomes.preview.sign.v1";
    private JSONObject state;

    /**
     * A constructor that throws leaves instance null, so the next call tries again; the
     * application context is kept so no activity is held.
     */
    static synchronized SecureState getInstance(Context context) throws Exception {
        if (instance == null) instance = new SecureState(context.getApplicationContext());
        return instance;
    }

    private SecureState(Context context) throws Exception {
        keys = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before aliases or keys can be read.
        keys.load(null);
        prefs = context.getSharedPreferences("persomes-private", Context.MODE_PRIVATE);
        if (!keys.containsAlias(vaultAlias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(vaultAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        if (!keys.containsAlias(signAlias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(signAlias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKeyPair();
        }
        // Keys are created before this load because decrypting the stored state needs the vault
        // key.
        state = load();
        // First run only: the pair is generated and its private half is stored in the encoding
        // that encryptionPrivate later reads back as PKCS8.
        if (!state.has("encryptionPrivate")) {
            KeyPair pair = CryptoCore.generate();
            state.put("encryptionPrivate", CryptoCore.b64(pair.getPrivate().getEncoded()));
            state.put("encryptionPublic", CryptoCore.pem(pair.getPublic()));
            save();
        }
    }

    private JSONObject load() throws Exception {
        String raw = prefs.getString("state", null);
        if (raw == null) return new JSONObject();
        byte[] data = CryptoCore.un64(raw);
        // Stored layout is a 12-byte IV, then the ciphertext with its 16-byte tag; anything under
        // 29 bytes cannot hold IV, tag and any JSON text.
        if (data.length < 29) throw new SecurityException("Güvenli kayıt bozuk");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getKey(vaultAlias, null),
                new GCMParameterSpec(128, Arrays.copyOfRange(data, 0, 12)));
        return new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(data, 12, data.length)), StandardCharsets.UTF_8));
    }

    private void save() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the keystore picks a fresh one, which getIV reads back and which is
        // stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, keys.getKey(vaultAlias, null));
        byte[] encrypted = cipher.doFinal(CryptoCore.bytes(state.toString()));
        byte[] output = new byte[12 + encrypted.length];
        System.arraycopy(cipher.getIV(), 0, output, 0, 12);
        System.arraycopy(encrypted, 0, output, 12, encrypted.length);
        // commit writes synchronously and reports failure, which is turned into an exception.
        if (!prefs.edit().putString("state", CryptoCore.b64(output)).commit()) {
            throw new IOException("Güvenli kayıt yazılamadı");
        }
    }

    synchronized Object get(String key) {
        Object value = state.opt(key);
        try {
            // Nested objects and arrays are returned as parsed copies, so callers cannot change
            // the cached state without put or putAll.
            if (value instanceof JSONObject) return new JSONObject(value.toString());
            if (value instanceof JSONArray) return new JSONArray(value.toString());
        } catch (JSONException ignored) {
        }
        return value;
    }

    synchronized void put(String key, Object value) throws Exception {
        // A null value is stored as JSONObject.NULL so the key stays present rather than being
        // removed.
        state.put(key, value == null ? JSONObject.NULL : value);
        save();
    }

    synchronized void putAll(JSONObject values) throws Exception {
        Iterator<String> names = values.keys();
        while (names.hasNext()) {
            String key = names.next();
            // Existing keys are overwritten one by one, and the whole object is saved once after
            // the loop.
            state.put(key, values.get(key));
        }
        save();
    }

    synchronized String protect(String plain, String aad) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getKey(vaultAlias, null));
        // The aad is authenticated but not encrypted; unprotect must receive the same string, or
        // doFinal fails its tag check.
        cipher.updateAAD(CryptoCore.bytes(aad));
        byte[] encrypted = cipher.doFinal(CryptoCore.bytes(plain));
        byte[] output = new byte[12 + encrypted.length];
        System.arraycopy(cipher.getIV(), 0, output, 0, 12);
        System.arraycopy(encrypted, 0, output, 12, encrypted.length);
        return CryptoCore.b64(output);
    }

    synchronized String unprotect(String value, String aad) throws Exception {
        byte[] data = CryptoCore.un64(value);
        // 28 bytes is the 12-byte IV plus the 16-byte tag, the size of an empty plaintext.
        if (data.length < 28) throw new SecurityException("Yerel kayıt eksik.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getKey(vaultAlias, null),
                new GCMParameterSpec(128, Arrays.copyOfRange(data, 0, 12)));
        cipher.updateAAD(CryptoCore.bytes(aad));
        return new String(cipher.doFinal(Arrays.copyOfRange(data, 12, data.length)), StandardCharsets.UTF_8);
    }

    synchronized JSONObject identity() throws Exception {
        String signing = CryptoCore.pem(keys.getCertificate(signAlias).getPublicKey());
        String encryption = state.getString("encryptionPublic");
        // deviceId is the first 24 characters of the hash of both public keys joined by a newline,
        // so replacing either key changes it.
        return new JSONObject().put("deviceId", CryptoCore.hash(CryptoCore.bytes(signing + "\n" + encryption)).substring(0, 24))
                .put("signingKey", signing).put("encryptionKey", encryption);
    }

    synchronized void preparePairingIdentity() throws Exception {
        // Runs at most once and never after a binding exists; it replaces the encryption key pair,
        // which also changes deviceId.
        if (state.opt("binding") instanceof JSONObject
                || Boolean.TRUE.equals(state.opt("pairIdentityPrepared"))) return;
        KeyPair pair = CryptoCore.generate();
        state.put("encryptionPrivate", CryptoCore.b64(pair.getPrivate().getEncoded()));
        state.put("encryptionPublic", CryptoCore.pem(pair.getPublic()));
        state.put("pairIdentityPrepared", true);
        save();
    }

    synchronized String sign(String message) throws Exception {
        // Only a keystore handle to the signing private key is passed to CryptoCore.sign.
        return CryptoCore.b64(CryptoCore.sign((PrivateKey) keys.getKey(signAlias, null), message));
    }

    synchronized PrivateKey encryptionPrivate() throws Exception {
        // Rebuilds the software private key from the PKCS8 bytes in state on each call.
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                CryptoCore.un64(state.getString("encryptionPrivate"))));
    }
}
