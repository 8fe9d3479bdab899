/*
 * Decrypts Base64-encoded AES/CBC/PKCS5Padding ciphertext into a UTF-8 string for the IDecryption
 * contract. The constructor creates the cipher and derives the key string from the ONE/TWO/THREE
 * fragments through DecryptionHelper. Each public decrypt call derives the IV string from the IV
 * fragments the same way and passes both strings to the private decrypt. That method copies them
 * into fixed 32- and 16-byte buffers before initializing the shared cipher. Every checked crypto
 * or encoding failure surfaces as an InitializationException.
 */
package com.elmetor.analytics.crypto;

import android.util.Base64;

import com.elmetor.analytics.crypto.helper.DecryptionHelper;
import com.elmetor.analytics.framework.cryptography.IDecryption;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Decryption implements IDecryption {
    /**
     * A single Cipher instance serves every call and is re-initialized before each doFinal.
     */
    public Cipher cx;
    /**
     * A 32-byte buffer, the AES-256 key size; decrypt overwrites its leading bytes with the key
     * string's UTF-8 bytes.
     */
    public byte[] key;
    /**
     * A 16-byte buffer, the AES block size, filled the same way from the IV string.
     */
    public byte[] iv;
    // Fragments of the obfuscated key and IV, joined and decoded by DecryptionHelper
    public byte ONE[] = {};
    public byte TWO[] = {};
    public byte THREE[] = {};
    public byte IV_ONE[] = {};
    public byte IV_TWO[] = {};
    public byte IV_THREE[] = {};
    /**
     * Stays null if the helper returns null, and then decrypt(String) returns null without
     * attempting decryption.
     */
    public String KEY = null;

    public AES256Decryption() throws InitializationException {
        try {
            // Both lookup failures map to the same InitializationException message.
            this.cx = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            throw new InitializationException("The Config supplied cannot be parsed.");
        } catch (NoSuchPaddingException e) {
            throw new InitializationException("The Config supplied cannot be parsed.");
        }
        this.key = new byte[32];
        this.iv = new byte[16];
        try {
            // Field initializers have already run at this point, so the fragment arrays are set
            // when they are joined here.
            KEY = DecryptionHelper.decyptedSecrets(this.ONE, this.TWO, this.THREE);
        } catch (UnsupportedEncodingException e) {
            throw new InitializationException("The Key supplied cannot be parsed.");
        }
    }

    private String decrypt(String value, String key, String iv) throws
            UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // The key length is capped at the buffer size: a 40-byte UTF-8 key copies only its first
        // 32 bytes, while a 20-byte key fills bytes 0–19 and leaves the rest as they were (zero on
        // first use).
        int keyLength = key.getBytes("UTF-8").length;
        if (key.getBytes("UTF-8").length > this.key.length) {
            keyLength = this.key.length;
        }

        // The same cap applies to the IV, so at most 16 bytes are copied.
        int ivLength = iv.getBytes("UTF-8").length;
        if (iv.getBytes("UTF-8").length > this.iv.length) {
            ivLength = this.iv.length;
        }

        System.arraycopy(key.getBytes("UTF-8"), 0, this.key, 0, keyLength);
        System.arraycopy(iv.getBytes("UTF-8"), 0, this.iv, 0, ivLength);

        SecretKeySpec secretKey = new SecretKeySpec(this.key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
        // Re-initializing binds the cipher to this key and IV, so a previous call's state does not
        // carry over.
        cx.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        // Malformed Base64 makes android.util.Base64 throw an unchecked IllegalArgumentException,
        // which is not among the caught exceptions.
        byte[] decodedValue = Base64.decode(value.getBytes("UTF-8"), Base64.DEFAULT);
        // doFinal strips the PKCS5 padding; a wrong key or IV usually appears as
        // BadPaddingException.
        byte[] decryptedVal = cx.doFinal(decodedValue);

        return new String(decryptedVal, "UTF-8");
    }

    @Override
    public String decrypt(String value) throws InitializationException {
        try {
            // A null value or a null KEY yields null; the IV string is re-derived on every call
            // rather than stored.
            return value == null || KEY == null ? null : this.decrypt(value, KEY, DecryptionHelper.decyptedSecrets(IV_ONE, IV_TWO, IV_THREE));
        } catch (UnsupportedEncodingException e) {
            // Every caught exception maps to the same message, and the original cause is not
            // attached.
            throw new InitializationException("The Config supplied cannot be parsed.");
        } catch (InvalidKeyException e) {
            throw new InitializationException("The Config supplied cannot be parsed.");
        } catch (InvalidAlgorithmParameterException e) {
            throw new InitializationException("The Config supplied cannot be parsed.");
        } catch (IllegalBlockSizeException e) {
            throw new InitializationException("The Config supplied cannot be parsed.");
        } catch (BadPaddingException e) {
            throw new InitializationException("The Config supplied cannot be parsed.");
        }
    }
}
