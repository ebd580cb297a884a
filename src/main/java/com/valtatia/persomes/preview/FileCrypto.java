/*
 * Validates a file descriptor, then encrypts or decrypts its fixed-size chunks, binding each chunk
 * to its file and position. validate() runs on every size lookup, so a descriptor that no longer
 * passes is rejected before any chunk is processed. Each chunk's nonce and associated data come
 * from the file id, index, size and chunk count.
 */
package com.valtatia.persomes.preview;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class FileCrypto {
    static final int CHUNK = 65536;

    static JSONObject validate(JSONObject file) throws Exception {
        long size = file.getLong("size");
        if (!"persomes-mobile-file".equals(file.optString("type")) || file.optInt("version") != 1 || !file.optString("id").matches("[a-f0-9]{24}")
                || file.optInt("chunkBytes") != CHUNK || size < 0 || size > 34_359_738_368L
                || file.getLong("chunks") != Math.max(1, (size + CHUNK - 1) / CHUNK) || !file.optString("sha256").matches("[a-f0-9]{64}")
                || file.optString("name").isEmpty() || file.getString("name").length() > 240
                || file.getString("name").matches("(?s).*[\\\\/\\x00-\\x1f].*") || file.optString("mime").length() > 100
                || CryptoCore.un64(file.getString("secret")).length != 32)
            throw new SecurityException("Dosya aktarım bilgisi geçersiz.");
        return file;
    }

    static int expected(JSONObject file, int index) throws Exception {
        validate(file); if (index < 0 || index >= file.getInt("chunks")) throw new SecurityException("Dosya parçası geçersiz.");
        // Every chunk holds CHUNK bytes except the last, which holds the remainder. For 150000
        // bytes, chunk 2 is 150000 - 2*65536 = 18928 bytes; an empty file's chunk 0 is 0 bytes.
        return index == file.getInt("chunks") - 1 ? (int) (file.getLong("size") - (long) index * CHUNK) : CHUNK;
    }

    private static byte[] nonce(JSONObject file, int index) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(CryptoCore.un64(file.getString("secret")), "HmacSHA256"));
        // The 12-byte nonce is the first 4 bytes of an HMAC of the file id under the file secret,
        // followed by the index as a big-endian long. Nonces therefore differ for every chunk of a
        // file.
        byte[] nonce = new byte[12];
        System.arraycopy(hmac.doFinal(CryptoCore.bytes("persomes-mobile-file-v1:" + file.getString("id"))), 0, nonce, 0, 4);
        ByteBuffer.wrap(nonce).putLong(4, index);
        return nonce;
    }

    private static String aad(JSONObject file, int index) throws Exception {
        return "{\"fileId\":\"" + file.getString("id") + "\",\"index\":" + index + ",\"size\":" + file.getLong("size") + ",\"chunks\":" + file.getInt("chunks") + "}";
    }

    static byte[] encrypt(JSONObject file, int index, byte[] plain) throws Exception {
        if (plain.length != expected(file, index)) throw new SecurityException("Dosya parçasının boyutu farklı.");
        return CryptoCore.encrypt(plain, CryptoCore.un64(file.getString("secret")), nonce(file, index), aad(file, index));
    }

    static byte[] decrypt(JSONObject file, int index, byte[] cipher) throws Exception {
        // A ciphertext must be exactly 16 bytes longer than the chunk it decrypts to.
        if (cipher.length != expected(file, index) + 16) throw new SecurityException("Şifreli dosya parçası eksik.");
        return CryptoCore.decrypt(cipher, CryptoCore.un64(file.getString("secret")), nonce(file, index), aad(file, index));
    }
}
