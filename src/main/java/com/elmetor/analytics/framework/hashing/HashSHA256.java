/*
 * Delegates to SecurityUtils.digest with SHA-256 over the salt joined to the value.
 */
package com.elmetor.analytics.framework.hashing;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import app.security.request.SecurityUtils;

/**
 * SHA-256 of the value salted with the hashedID, as lower-case hex.
 */
public class HashSHA256 implements IHash {

    /**
     * The hashedID is put before the value, so the same value hashes differently under another
     * hashedID.
     */
    @Override
    public String getHashValue(String hashedID, String value) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Plain concatenation, so only the joined text matters: hashedID "ab" with value "c" gives
        // the same hash as "a" with "bc".
        return SecurityUtils.digest("SHA-256", hashedID + value, true);
    }
}
