/*
 * Encrypts a plain configuration text with AES in CBC mode with PKCS5 padding and returns it as
 * Base64, filling its key and IV buffers the way the comment inside encrypt says
 * AES256Decryption.decrypt does. Buffer sizes come from a fresh AES256Decryption's key and iv
 * arrays, and their contents from its KEY field and from DecryptionHelper.decyptedSecrets over its
 * IV_ONE, IV_TWO and IV_THREE fields. main only reads args[0] and writes the result to args[1],
 * creating or overwriting that file.
 */
package com.elmetor.analytics.crypto;

import com.elmetor.analytics.crypto.helper.DecryptionHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Build-side step (not shipped): encrypts a plain analytics configuration the way AES256Decryption
 * reads it back, under the key and IV that AES256Decryption's own fields and DecryptionHelper give.
 * usage: ConfigEncryptor plain.json out.txt
 *   src/test/resources/analytics/sdk_analytics_config.json -> src/main/assets/sdk_analytics_config.json
 *   src/test/resources/analytics/custom_policy_analytics.json -> seed.json custom_policies
 */
public class ConfigEncryptor {

    public static String encrypt(String plain) throws Exception {
        AES256Decryption derivation = new AES256Decryption();
        // The same buffers, filled the same way, as AES256Decryption.decrypt does.
        byte[] key = new byte[derivation.key.length];
        byte[] iv = new byte[derivation.iv.length];
        byte[] k = derivation.KEY.getBytes("UTF-8");
        byte[] i = DecryptionHelper.decyptedSecrets(derivation.IV_ONE, derivation.IV_TWO, derivation.IV_THREE).getBytes("UTF-8");
        // Copying at most the buffer's length cuts longer input short and leaves the tail of a
        // shorter one zero: with a 16-byte buffer, 20 bytes keep their first 16, and 10 bytes are
        // followed by six zeros.
        System.arraycopy(k, 0, key, 0, Math.min(k.length, key.length));
        System.arraycopy(i, 0, iv, 0, Math.min(i.length, iv.length));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static void main(String[] args) throws Exception {
        String plain = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Files.write(Paths.get(args[1]), encrypt(plain).getBytes(StandardCharsets.UTF_8));
    }
}
