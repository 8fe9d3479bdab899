package com.elmetor.analytics.crypto.helper;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DecryptionHelper {
    public static final String TAG = DecryptionHelper.class.getName();
    public static final String source = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz.-";
    /**
     * The character at position p here maps back to the character at position p in source.
     */
    public static final String target = "jQa9lAb8ZWmS7XcEnDoCy6RzdFpVqT5eGrBu.Y4fHsNtU3Jv2iMgI1KhO0kLxPw-";
    // XOR pad; xorSecretBytes walks it in steps of three
    public static final byte[] RAINBOW = {
            (byte) 0x00
    };

    /**
     * Returns null when any fragment is null or the concatenation fails.
     */
    public static String decyptedSecrets(byte[] secretBytes1, byte[] secretBytes2, byte[] secretBytes3) throws UnsupportedEncodingException {
        if (secretBytes1 == null || secretBytes2 == null || secretBytes3 == null) {
            return null;
        } else {
            boolean hasError = false;
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                // OutputStream.write(byte[]) declares IOException, which is why the writes need
                // the catch even though this stream writes only to memory.
                out.write(secretBytes1);
                out.write(secretBytes2);
                out.write(secretBytes3);
            } catch (IOException e) {

                hasError = true;
            }

            if (hasError) {
                return null;
            } else {
                String obfuscatedBase64 = new String(out.toByteArray(), "UTF-8");
                byte[] xored = Base64.decode(obfuscatedBase64, 3);
                String obfuscated = new String(xorSecretBytes(xored, xored.length), "UTF-8");
                return unobfuscate(obfuscated);
            }
        }
    }

    public static String unobfuscate(String value) {
        if (value == null) {
            return null;
        } else {
            char[] obfChars = new char[value.length()];

            for (int i = 0; i < value.length(); ++i) {
                char c = value.charAt(i);
                // The character's index in the target table picks the character at the same index
                // in the source table; a character absent from target gives index -1, and charAt
                // then throws StringIndexOutOfBoundsException.
                obfChars[i] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz.-".charAt("jQa9lAb8ZWmS7XcEnDoCy6RzdFpVqT5eGrBu.Y4fHsNtU3Jv2iMgI1KhO0kLxPw-".indexOf(c));
            }

            return new String(obfChars);
        }
    }

    public static byte[] xorSecretBytes(byte[] inputBytes, int length) {
        // The offset advances by three per byte and wraps to 0 once it reaches the pad length;
        // with a 7-byte pad the offsets run 0, 3, 6, 0, 3, and so on.
        int rainbowOffset = 0;
        int rainbowLength = RAINBOW.length;
        // The output is sized to the whole input, but only the first length bytes are XORed, and
        // any later bytes stay zero.
        byte[] output = new byte[inputBytes.length];

        for (int i = 0; i < length; ++i) {
            if (rainbowOffset >= rainbowLength) {
                rainbowOffset = 0;
            }

            output[i] = (byte) (inputBytes[i] ^ RAINBOW[rainbowOffset]);
            rainbowOffset += 3;
        }

        return output;
    }
}
