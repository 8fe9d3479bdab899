package com.elmetor.analytics.framework.cryptography;

import com.elmetor.analytics.framework.exception.InitializationException;

/**
 * Decrypts an encrypted configuration.
 */
public interface IDecryption {

    /**
     * @param value the encrypted text.
     * @return the plain text.
     * @throws InitializationException if the text cannot be decrypted.
     */
    String decrypt(String value) throws InitializationException;
}
