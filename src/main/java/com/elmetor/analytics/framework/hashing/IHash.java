package com.elmetor.analytics.framework.hashing;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * A hashing algorithm for identifying attributes.
 */
public interface IHash {

    /**
     * @param hashedID the configured hashedID, used as salt.
     * @param value    the value to hash.
     * @return the hash of the value.
     */
    String getHashValue(String hashedID, String value) throws UnsupportedEncodingException, NoSuchAlgorithmException;
}
