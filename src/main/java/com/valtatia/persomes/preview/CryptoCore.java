/*
 * Static crypto helpers shared by the bridge, the state vault, history and file transfers:
 * encodings, SHA-256, AES-GCM with string AAD, P-256 key pairs in PEM, ECDSA signatures and the
 * ECDH key that wraps a message's content key for one device.
 */
package com.valtatia.persomes.preview;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CryptoCore {
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoCore() {}

    static byte[] bytes(String value) { return value.getBytes(StandardCharsets.UTF_8); }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte b : value) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return out.toString();
    }

    static byte[] random(int length) { byte[] out = new byte[length]; RANDOM.nextBytes(out); return out; }

    static String hash(byte[] value) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(value)); }

    static String b64(byte[] value) { return Base64.getEncoder().encodeToString(value); }

    static byte[] un64(String value) { return Base64.getDecoder().decode(value); }

    /** AES-GCM with a 12-byte IV and the 128-bit tag appended; the AAD is the string's UTF-8. */
    static byte[] encrypt(byte[] plain, byte[] key, byte[] iv, String aad) throws Exception { return gcm(Cipher.ENCRYPT_MODE, plain, key, iv, aad); }

    static byte[] decrypt(byte[] cipher, byte[] key, byte[] iv, String aad) throws Exception { return gcm(Cipher.DECRYPT_MODE, cipher, key, iv, aad); }

    private static byte[] gcm(int mode, byte[] input, byte[] key, byte[] iv, String aad) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(bytes(aad));
        return cipher.doFinal(input);
    }

    /** A software P-256 key pair. */
    static KeyPair generate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        return generator.generateKeyPair();
    }

    static String pem(PublicKey key) {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(key.getEncoded()) + "\n-----END PUBLIC KEY-----";
    }

    static PublicKey publicKey(String pem) throws Exception {
        String body = pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(un64(body)));
    }

    static byte[] sign(PrivateKey key, String message) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(bytes(message));
        return signature.sign();
    }

    static boolean verify(PublicKey key, String message, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(bytes(message));
            return verifier.verify(un64(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * ECDH of own private key and the peer's public key, bound to the context by HMAC-SHA256, so
     * both sides of the agreement derive the same 32-byte key for the same context.
     */
    static byte[] wrapKey(PrivateKey own, String peer, String context) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(publicKey(peer), true);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(agreement.generateSecret(), "HmacSHA256"));
        return mac.doFinal(bytes(context));
    }
}
