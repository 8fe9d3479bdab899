/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, taking and returning
 * Base64 text. getOrCreateKey picks the key. On API 23+ devices that pass DeviceExclusion, it is
 * an AES key under alias "shpkey" in AndroidKeyStore. Otherwise it is a random 16-byte AES key
 * kept as Base64 in app prefs under "ENCRYPTED_KEY", wrapped with an RSA key pair under the same
 * alias on supported API 18+ devices. createCipher pairs that key with one IV stored in prefs
 * under "iv", so every cipher uses the same IV; encrypt and decrypt return their input when
 * anything fails.
 */
package app.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.telemetry.AppLogger;
import app.telemetry.AppPrefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreCipher {

    /**
     * Returns null on any failure after logging it; encrypt and decrypt then fail at doFinal and
     * return their input.
     */
    public static Cipher createCipher(Context context, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            SecureRandom random = new SecureRandom();
            // The IV length equals the cipher's block size, 16 bytes for AES.
            byte[] iv = new byte[cipher.getBlockSize()];

            SharedPreferences prefs = AppPrefs.getPrefs(context);
            String ivStr = prefs.getString("iv", null);

            IvParameterSpec ivSpec = null;
            // The first call creates and stores the IV; later calls in either mode reuse it, which
            // decryption needs to match encryption. apply writes asynchronously, but the in-memory
            // prefs see the value at once.
            if (ivStr == null) {
                random.nextBytes(iv);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("iv", Base64.encodeToString(iv, Base64.DEFAULT));
                editor.apply();

                ivSpec = new IvParameterSpec(iv);
            } else {
                ivSpec = new IvParameterSpec(Base64.decode(ivStr, Base64.DEFAULT));
            }

            Key key = getOrCreateKey(context);
            cipher.init(mode, key, ivSpec);

            return cipher;
        } catch (Exception e) {
            AppLogger.logInfo(e.getMessage());
            return null;
        }
    }

    public static Key getOrCreateKey(Context context) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException {

        // Use the new KeyStore if we have API > 22 and not running on the excluded device list
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DeviceExclusion.isSupportedDevice()) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Check to see if a key already exists
            if (!keyStore.containsAlias("shpkey")) {

                // Key does not already exist... create one
                KeyGenParameterSpec.Builder keyBuilder = new KeyGenParameterSpec.Builder("shpkey",
                        (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT));

                keyBuilder.setBlockModes(new String[]{KeyProperties.BLOCK_MODE_CBC});
                keyBuilder.setEncryptionPaddings(new String[]{KeyProperties.ENCRYPTION_PADDING_PKCS7});
                // Randomized encryption is turned off because createCipher supplies its own IV,
                // which AndroidKeyStore otherwise rejects for encryption.
                keyBuilder.setRandomizedEncryptionRequired(false);
                keyBuilder.setUserAuthenticationRequired(false);
                KeyGenParameterSpec keyGenParameterSpec = keyBuilder.build();

                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                keyGenerator.init(keyGenParameterSpec);
                keyGenerator.generateKey();
            }

            // Retrieve the key from the keystore
            return keyStore.getKey("shpkey", null);
        } else {
            SharedPreferences prefs = AppPrefs.getPrefs(context);
            String enc = prefs.getString("ENCRYPTED_KEY", null);
            // First run: 16 random bytes give an AES-128 key, which is stored so that later runs
            // decrypt with the same key.
            if (enc == null) {
                SecureRandom random = new SecureRandom();
                byte[] key = new byte[16];
                random.nextBytes(key);

                // On JellyBean MR2 and above, use RSA encrypted key
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && DeviceExclusion.isSupportedDevice()) {
                    key = rsaEncrypt(context, key);
                }

                enc = Base64.encodeToString(key, Base64.DEFAULT);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ENCRYPTED_KEY", enc);
                // commit writes synchronously, so the key is stored before it is used.
                editor.commit();
            }

            byte[] key = Base64.decode(enc, Base64.DEFAULT);

            // This must match the condition used when the key was stored: a wrapped key is
            // RSA-decrypted, and a raw key is used as is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && DeviceExclusion.isSupportedDevice()) {
                return new SecretKeySpec(rsaDecrypt(key), "AES");
            } else {
                return new SecretKeySpec(key, "AES");
            }
        }
    }

    /**
     * Wraps secret with the public key of the "shpkey" RSA pair. If the pair is absent, it is
     * created first with a 30-year certificate, subject CN=shpkey and serial 10.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static byte[] rsaEncrypt(Context context,
                                    byte[] secret) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException {

        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);

        if (!ks.containsAlias("shpkey")) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 30);

            KeyPairGeneratorSpec spec =
                    new KeyPairGeneratorSpec.Builder(context)
                            .setAlias("shpkey").setSubject(
                            new X500Principal("CN=shpkey"))
                            .setSerialNumber(BigInteger.TEN).setStartDate(
                                    start.getTime()).setEndDate(end.getTime())
                            .build();

            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA",
                    "AndroidKeyStore");
            gen.initialize(spec);
            gen.generateKeyPair();
        }

        KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) ks.getEntry("shpkey", null);

        // The public key is taken from the entry's certificate, and encryption uses the
        // AndroidOpenSSL provider with PKCS1 padding.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        c.init(Cipher.ENCRYPT_MODE, pke.getCertificate().getPublicKey());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CipherOutputStream cos = new CipherOutputStream(out, c);
        cos.write(secret);
        // Closing the stream finishes the cipher and flushes its output; without it, out could be
        // empty or incomplete.
        cos.close();

        return out.toByteArray();
    }

    /**
     * Unwraps with the private key of the "shpkey" pair, which must already exist from rsaEncrypt.
     * The decrypted stream is collected byte by byte and then copied into an array.
     */
    public static byte[] rsaDecrypt(byte[] encrypted) throws IOException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException {

        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) ks.getEntry("shpkey", null);

        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        c.init(Cipher.DECRYPT_MODE, pke.getPrivateKey());

        CipherInputStream cis = new CipherInputStream(
                new ByteArrayInputStream(encrypted), c);

        ArrayList<Byte> values = new ArrayList<Byte>();

        int nextByte;

        // read returns -1 at end of stream; every other value is an unsigned byte that is cast
        // back to byte.
        while ((nextByte = cis.read()) != -1) {
            byte b = (byte) nextByte;
            values.add(b);
        }
        byte[] bytes = new byte[values.size()];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }

        return bytes;
    }

    /**
     * The Base64 encode and decode return the bytes of data.getBytes(). encrypt and decrypt both
     * use the platform default charset, so they match on one device.
     */
    public static String encrypt(Context context, String data) {
        byte[] plainBytes = data.getBytes();
        String plainData = Base64.encodeToString(plainBytes, Base64.DEFAULT);

        plainBytes = Base64.decode(plainData, Base64.DEFAULT);

        try {
            Cipher c = createCipher(context, Cipher.ENCRYPT_MODE);
            // A null cipher from createCipher throws here and is caught like any other error.
            byte[] encryptedBytes = c.doFinal(plainBytes);
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (Exception e) {
            AppLogger.logInfo("Exception while encrypting: " + e.toString());
            return data;
        }
    }

    /**
     * On a decoding or cipher failure, as for a value stored in plain text after encrypt failed,
     * the input is returned unchanged.
     */
    public static String decrypt(Context context, String data) {
        try {
            byte[] encryptedBytes = Base64.decode(data, Base64.DEFAULT);
            Cipher c = createCipher(context, Cipher.DECRYPT_MODE);
            byte[] decryptedBytes = c.doFinal(encryptedBytes);
            return new String(decryptedBytes);
        } catch (Exception e) {
            AppLogger.logInfo("Exception while decrypting: " + e.toString());
            return data;
        }
    }

}
